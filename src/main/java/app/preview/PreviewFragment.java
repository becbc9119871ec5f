/*
 * Shows one media file as a page. newInstance stores the file path and type in the arguments,
 * onCreateView inflates an image layout for type 2 or a video layout for type 1, and onViewCreated
 * then calls loadPreview to fill the views just found. For video, a still frame and a play button
 * cover the VideoView until the first tap. playState, shared by onClick, onCompletion and
 * resetPlayback, tracks stopped, playing and paused. Calls on the video views assume type 1 and a
 * created view.
 */
package app.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.IOException;

import app.core.common.log.LogUtil;
import qmcx.com.trackercamera.R;

/**文件预览fragment*/
@SuppressLint("ValidFragment")
public class PreviewFragment extends Fragment implements MediaPlayer.OnCompletionListener, View.OnClickListener {

    public int mediaType;/**文件类型: 1:video,2:image**/
    /**
     * Filled by loadPreview from the arguments; resetPlayback reloads the video from it.
     */
    public String path;/**文件路径*/
    public ImageView imageView;
    public VideoView videoView;
    public ImageView previewImage;
    public ImageButton playButton;
    public Context context;
    public int playState = 0;/**0:stopped,1:playing,2:paused,其他:停止状态*/

    /**
     * The fragment manager recreates the fragment through this one; onCreateView then takes the
     * type back from the arguments that newInstance filled.
     */
    public PreviewFragment(){
    }

    /**
     * newInstance also keeps the type in the arguments. onCreateView inflates the image layout for
     * 2 and the video layout for 1, and returns null for any other value.
     */
    public PreviewFragment(int type){

        mediaType = type;
    }

    /**
     * The path and type go into the arguments so they survive the fragment being recreated through
     * the empty constructor.
     */
    public static PreviewFragment newInstance(MediaItem item){

        int type = item.getType();
        Bundle bundle = new Bundle();
        bundle.putString("path", item.getPath());
        bundle.putInt("type", type);
        PreviewFragment fragment = new PreviewFragment(type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;//父容器
        if(getArguments() != null){
            // The stored type wins over the field, which is used only when the key is missing.
            mediaType = getArguments().getInt("type", mediaType);
        }
        if(mediaType == 2){
            rootView = inflater.inflate(R.layout.fragment_preview, container, false);
            imageView = rootView.findViewById(R.id.preview_iv);



        }else if(mediaType == 1){
            rootView = inflater.inflate(R.layout.view_video, container, false);
            videoView = rootView.findViewById(R.id.video_player);//videoView
            // Taps on the video and on the button both go to onClick, so either one toggles
            // playback.
            videoView.setOnClickListener(this);
            videoView.setOnCompletionListener(this);
            previewImage = rootView.findViewById(R.id.video_preview);//视频预览图
            playButton = rootView.findViewById(R.id.video_button);//视频播放控制按钮
            playButton.setOnClickListener(this);
        }

        return rootView;
    }

    // releases the video player
    @Override
    public void onDestroyView() {
        if(mediaType == 1 && videoView != null){
            videoView.suspend();
        }
        super.onDestroyView();
    }

    public String getPath() {
        return path;
    }

    @SuppressLint("SetTextI18n")
    public final void loadPreview(){
        Bundle data = getArguments();
        // Without arguments or a path there is nothing to load, and the views stay empty.
        if(data == null){
            return;
        }
        String path = data.getString("path");
        LogUtil.log("path=" + path);
        if(path == null){
            return;
        }
        this.path = path;
        if(mediaType == 2){
            // decodeFile gives null when the file cannot be decoded; the ImageView is then left
            // blank.
            Bitmap media = BitmapFactory.decodeFile(path, null);
            if(media != null){
                imageView.setImageBitmap(media);
            }
        }
        else if(mediaType == 1){
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            //使用MediaMetadataRetriever类获取视频文件信息
            LogUtil.log("8888888888888888888888888888+"+this.path);
            retriever.setDataSource(this.path);

            Bitmap media = retriever.getFrameAtTime();
            try {
                // The retriever is released right after the frame is taken, before the frame is
                // shown.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            previewImage.setImageBitmap(media);
            // The video source is only set here; playback starts on the first onClick.
            videoView.setVideoPath(this.path);
        }

    }

    public void resetPlayback(){
        if(mediaType == 1){
            // Stopping, suspending and setting the path again puts the player back at the start,
            // and the cover frame and play icon return, so the next tap plays from the beginning
            // as it does after onCompletion. Nothing happens when the state is already 0.
            if(playState != 0){
                videoView.stopPlayback();
                videoView.suspend();
                videoView.setVideoPath(this.path);
                previewImage.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.mipmap.ic_video_play);
                playButton.setVisibility(View.VISIBLE);
                playState = 0;
            }
        }

    }

    // pauses a playing video
    @Override
    public void onPause() {
        if(mediaType == 1){
            if(videoView.isPlaying()){
                videoView.pause();

            }
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if(mediaType == 1){
            // Worked through: from 0 the cover frame is hidden and the code falls through to
            // start; from 1 it pauses, moves to 2, shows the button and returns; from 2 it skips
            // the frame, resumes and moves to 1.
            if(playState == 0){
                previewImage.setVisibility(View.GONE);
            }else if(playState == 1){
                videoView.pause();
                playState = 2;
                playButton.setImageResource(R.mipmap.ic_video_pause);
                playButton.setVisibility(View.VISIBLE);
                return;
            }
            playButton.setVisibility(View.GONE);
            videoView.start();
            playState = 1;
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(mediaType == 1){
            LogUtil.log("video completion!");
            previewImage.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.mipmap.ic_video_play);
            playButton.setVisibility(View.VISIBLE);
            // Back to state 0, so the next tap hides the frame and starts again.
            playState = 0;
        }
    }

    // resumes the video player while it is playing
    @Override
    public void onResume() {
        if(mediaType == 1){
            if(videoView.isPlaying()){
                videoView.resume();

            }
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View parentView, Bundle savedInstanceState) {

        super.onViewCreated(parentView, savedInstanceState);
        // loadPreview needs the views found in onCreateView, so it runs here rather than earlier.
        loadPreview();
    }
}
