/*
 * Records the microphone into an AAC track for a VideoRecorder. prepare builds the encoder and the
 * AudioRecord. start begins capture, sets recording through RecordItem.start and launches a thread
 * whose run loop alternates feed and drain until stop clears recording. That thread then queues
 * the end of stream, drains the remaining output, frees the AudioRecord and calls finish. stop
 * returns only after it has joined the thread.
 */
package app.effect.config.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The sound track: the microphone (44.1 kHz mono, 16 bit) encoded to AAC on a thread of its own.
 */
public class AudioRecorder extends RecordItem implements Runnable {
    public static final int SAMPLE_RATE = 44100;
    public AudioRecord audioRecord;
    public Thread thread;

    public AudioRecorder(VideoRecorder recorder, FullListener listener) {
        super(recorder, listener);
    }

    @Override
    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
    }

    @Override
    public void start() {
        audioRecord.startRecording();
        // super.start must set recording before the thread starts; otherwise run would skip its
        // loop and end at once.
        super.start();
        thread = new Thread(this, "AudioRecorder");
        thread.start();
    }

    @Override
    public void stop() {
        recording = false;
        try {
            // Joining means the encoder has been released and the listener told before stop
            // returns.
            thread.join();
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
    }

    @Override
    public void run() {
        // 2048 bytes are about 23 ms of sound.
        byte[] pcm = new byte[2048];
        // Each pass takes one block of 1024 16-bit samples and then moves any ready output to the
        // muxer.
        while (recording) {
            feed(pcm, false);
            drain(false);
        }
        // After the loop, an empty end-of-stream buffer is queued, and drain(true) waits for the
        // encoder's last output.
        feed(pcm, true);
        drain(true);
        audioRecord.stop();
        audioRecord.release();
        finish();
    }

    /**
     * Reads one block from the microphone into the encoder, or marks the end of the stream.
     * Timestamps are System.nanoTime in microseconds, the clock of the camera's frame timestamps.
     */
    public final void feed(byte[] pcm, boolean endOfStream) {
        // Waits up to 10 ms for an input buffer. If none frees, this block is skipped and the
        // sound stays in the AudioRecord for the next call.
        int index = encoder.dequeueInputBuffer(10000);
        if (index < 0)
            return;

        ByteBuffer input = encoder.getInputBuffer(index);
        input.clear();
        // The read is capped by the input buffer's free room; at the end of the stream nothing is
        // read.
        int read = endOfStream ? 0 : audioRecord.read(pcm, 0, Math.min(pcm.length, input.remaining()));
        if (read > 0)
            input.put(pcm, 0, read);
        // A negative read, which is an AudioRecord error code, queues an empty buffer. The
        // timestamp is taken after the read.
        encoder.queueInputBuffer(index, 0, Math.max(read, 0), System.nanoTime() / 1000,
                endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }
}
