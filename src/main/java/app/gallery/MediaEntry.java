/*
 * Holds one media item for the gallery: its id, kind, file path, title, duration, time added,
 * display name, and whether it is selected. The seven-argument constructor is for entries without
 * a duration and stores -1 in that field. getDisplayName and getPath return empty strings in place
 * of null.
 */
package app.gallery;

/**
 * 本地媒体信息
 */
public class MediaEntry {

    public int id;
    public int type;
    public String path;
    public String title;
    public long duration; // ms
    /**
     * Milliseconds, as MediaLoader multiplies the MediaStore seconds by 1000.
     */
    public long dateAdded;
    public String displayName;
    public boolean selected;

    public long getDateAdded() {
        return dateAdded;
    }

    /**
     * Never returns null. A null name or path becomes "".
     */
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public long getDuration() {
        return duration;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path == null ? "" : path;
    }

    public int getType() {
        return type;
    }

    //type:1,视频;2,图片
    public MediaEntry(int id, int type, String path, String title, long duration, long dateAdded, String displayName, boolean selected) {
        this.id = id;
        this.type = type;
        this.path = path;
        this.title = title;
        this.duration = duration;
        this.dateAdded = dateAdded;
        this.displayName = displayName;
        this.selected = selected;
    }

    //type:1,视频;2,图片
    public MediaEntry(int id, int type, String path, String title, long dateAdded, String displayName, boolean selected) {
        this.id = id;
        this.type = type;
        this.path = path;
        this.title = title;
        this.dateAdded = dateAdded;
        this.displayName = displayName;
        this.selected = selected;
        // -1 marks a duration that was not supplied, as for images.
        duration = -1;
    }

    /**
     * Every field keeps its default (0, null or false); the getters still return "" for the null
     * strings.
     */
    public MediaEntry() {

    }

}
