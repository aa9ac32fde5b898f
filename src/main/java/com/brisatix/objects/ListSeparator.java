/*
 * A ListItem carrying one int, a text resource id, so a separator row can sit in a mixed list.
 */
package com.brisatix.objects;

public class ListSeparator implements ListItem {

    public int separatorTextResourceId;

    public ListSeparator(int separatorTextResourceId) {
        this.separatorTextResourceId = separatorTextResourceId;
    }

}
