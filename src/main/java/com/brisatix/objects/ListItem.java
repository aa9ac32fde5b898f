package com.brisatix.objects;

/**
 * Marker interface for rows in a mixed-type list; type checks decide how each row is drawn.
 */
public interface ListItem {

    /**
     * Helpful object class for ListItem to be easier used - making one list with different type of objects
     */
}
