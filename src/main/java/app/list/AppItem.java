/*
 * Plain holder pairing a label with icon and name resource ids.
 */
package app.list;

public class AppItem {

    public String label;

    public int iconResId;

    public int nameResId;

}
