/*
 * A ListItem holding only a title and a subtitle, so a text-only row can share a list with other
 * item types.
 */
package com.brisatix.objects;

public class EmptyVIewListItem implements ListItem {

    public String title;
    public String subtitle;

    public EmptyVIewListItem() {
    }

    public EmptyVIewListItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
