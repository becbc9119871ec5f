/*
 * Plain data for one shape choice; the adapter reads iconRes and label.
 */
package app.beauty;

public class ShapeItem {
    public String shapeKey;
    public String shapeTitle;
    public String shapeDesc;
    public int    iconRes;
    public String label;
}
