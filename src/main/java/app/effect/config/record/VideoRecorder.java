/*
 * Writes the items' tracks into one MPEG-4 file. Calls go in order: create the recorder, create
 * its items (each adds itself to items), call start to prepare every encoder, run to start them,
 * and stop to end them one by one. Tracks and samples arrive from the items' drain calls, which
 * can run on different threads, so the muxer methods are synchronized. The muxer starts with the
 * last track added and is released when the last item stops.
 */
package app.effect.config.record;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.storage.FileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Muxes the tracks of its items (a RecorderOutput and an AudioRecorder) into one MPEG-4 file under
 * DCIM/Camera. The items add themselves when they are made.
 */
public class VideoRecorder {
    public final String outputPath;
    public final MediaMuxer muxer;
    public final ArrayList<RecordItem> items = new ArrayList<>();
    public int addedTracks = 0;
    public int stoppedItems = 0;
    public boolean muxerStarted = false;

    public VideoRecorder(String extension) throws IOException {
        outputPath = FileUtils.createCameraFilePath(extension);
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void start() throws IOException {
        for (RecordItem item : items)
            item.prepare();
    }

    public void run() {
        for (RecordItem item : items)
            item.start();
    }

    /**
     * Returns when every item has stopped and the file is complete.
     */
    public void stop() {
        for (RecordItem item : items)
            item.stop();
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * The muxer starts once every item has added its track; samples before that are dropped.
     */
    public synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        // items.size() is read on every call, so all items must exist before the first track
        // arrives.
        if (++addedTracks == items.size()) {
            muxer.start();
            muxerStarted = true;
        }
        return track;
    }

    public synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (muxerStarted)
            muxer.writeSampleData(track, data, info);
    }

    /**
     * The muxer is stopped and released when the last item has stopped.
     */
    public synchronized void itemStopped() {
        if (++stoppedItems < items.size())
            return;
        if (muxerStarted)
            muxer.stop();
        muxer.release();
    }
}
