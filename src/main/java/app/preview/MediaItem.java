/*
 * Plain holder for one media file's path, name, start time, type, duration and rotation, filled
 * through setters and read through getters such as getType and getPath.
 */
package app.preview;

public class MediaItem {

    public String path;        /**文件路径*/
    public String name;        /**文件名*/
    public long startTime;     /**创建时间*/
    /**
     * PreviewFragment.newInstance passes this value on, and the fragment builds no view for values
     * other than 1 and 2.
     */
    public int type;           /**1:video,2:image*/
    public long duration;      /**视频时长*/
    public int orientation;    /**图像旋转角度*/

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration){this.duration=duration;}

    public void setPath(String path){this.path=path;}

    public void setName(String name){this.name=name;}

    public void setType(int type){this.type=type;}

    public void setOrientation(int orientation){this.orientation=orientation;}

    public void setStartTime(long startTime){this.startTime=startTime;}

}
