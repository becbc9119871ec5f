package app.preview;

/**
 * Plain holder for one media file. Type 1 means video and 2 means image, and PreviewFragment
 * chooses its layout from that value.
 */
public class MediaItem {

    public String path;        /**文件路径*/
    public String name;        /**文件名*/
    public long startTime;     /**创建时间*/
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

    public void setDuration(long param){duration=param;}

    public void setPath(String param){path=param;}

    public void setName(String param){name=param;}

    public void setType(int param){type=param;}

    public void setOrientation(int param){orientation=param;}

    public void setStartTime(long param){startTime=param;}

}
