/*
 * Base class for the tracks a VideoRecorder muxes. The constructor registers the item with the
 * recorder; prepare makes the encoder; start sets recording and tells the listener; and stop must
 * end with finish, which frees the encoder and counts the item as stopped. drain is the shared
 * path from encoder to muxer: the encoder's format change adds the track, and later buffers are
 * written under that trackIndex.
 */
package app.effect.config.record;

import android.media.MediaCodec;

import java.io.IOException;

/**
 * One encoded track of a VideoRecorder: its encoder, its muxer track, and the listener told when
 * it starts and stops. Subclasses feed the encoder.
 */
public abstract class RecordItem {
    public interface FullListener {
        void onRecordStart(RecordItem recordItem);

        void onRecordStop(RecordItem recordItem);
    }

    public final VideoRecorder recorder;
    public final FullListener listener;
    public MediaCodec encoder;
    /**
     * Stays -1 until the encoder reports its output format.
     */
    public int trackIndex = -1;
    /**
     * volatile because stop clears it on one thread while a recording loop on another thread reads
     * it.
     */
    public volatile boolean recording = false;
    /**
     * Reused by every drain call, so one item's drain must never run on two threads at once.
     */
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public RecordItem(VideoRecorder recorder, FullListener listener) {
        this.recorder = recorder;
        this.listener = listener;
        recorder.items.add(this);
    }

    /**
     * Creates and starts the encoder.
     */
    public abstract void prepare() throws IOException;

    public void start() {
        recording = true;
        listener.onRecordStart(this);
    }

    /**
     * Ends the stream; the item has called finish when this returns.
     */
    public abstract void stop();

    /**
     * Moves the encoder's output to the muxer. At the end of the stream it waits for the last
     * buffer, giving up after about 1 s without output.
     */
    public final void drain(boolean endOfStream) {
        int waits = 0;
        while (true) {
            // Without end of stream this only polls. At the end, each dequeue waits up to 10 ms.
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? 10000 : 0);
            // Any other negative code falls through every branch, and the loop polls again.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++waits > 100)
                    break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = recorder.addTrack(encoder.getOutputFormat());
            } else if (index >= 0) {
                // The codec config is already in the output format the track was added with.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0)
                    recorder.writeSampleData(trackIndex, encoder.getOutputBuffer(index), bufferInfo);
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    break;
            }
        }
    }

    /**
     * Releases the encoder, then tells the recorder and the listener that this item has stopped.
     */
    public void finish() {
        // The encoder is released before the recorder counts this item, so the muxer stops only
        // after every item's encoder is gone.
        encoder.stop();
        encoder.release();
        recorder.itemStopped();
        listener.onRecordStop(this);
    }
}
