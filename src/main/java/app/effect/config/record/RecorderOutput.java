/*
 * Records the rendered frames as the H.264 track. prepare makes the encoder and its input Surface,
 * and setupEgl hands over the GL thread's shared context and the texture to copy. Each renderFrame
 * on the GL thread creates an EGL window surface on that Surface (once), draws the texture into
 * it, stamps and swaps it, restores the caller's EGL state and drains the encoder. stop is
 * synchronized with renderFrame, so it cannot run in the middle of a frame. It signals the end of
 * input, drains the rest, destroys the EGL surface and finishes.
 */
package app.effect.config.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import app.storage.GlUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The video track: an H.264 encoder fed from its input surface, into which renderFrame draws the
 * texture given to setupEgl. setupEgl and renderFrame run on the GL thread.
 */
public class RecorderOutput extends RecordItem {
    public final int width;
    public final int height;
    public Surface inputSurface;
    public EGLContext sharedContext;
    public int textureId;
    public EGLDisplay eglDisplay;
    public EGLSurface eglSurface;
    public int program = -1;
    public FloatBuffer vertexBuffer;
    public FloatBuffer textureCoordBuffer;

    public RecorderOutput(VideoRecorder recorder, FullListener listener, int width, int height) {
        super(recorder, listener);
        this.width = width;
        this.height = height;
    }

    @Override
    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Four bits per pixel per second: 1280x720 gives 3,686,400 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType("video/avc");
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created between configure and start.
        inputSurface = encoder.createInputSurface();
        encoder.start();
    }

    /**
     * context shares its textures with the GL thread's. The encoder's EGL surface is made on the
     * first renderFrame, with the context given last.
     */
    public synchronized void setupEgl(EGLContext context, int textureId) {
        sharedContext = context;
        this.textureId = textureId;
    }

    /**
     * Draws the texture into the encoder's surface stamped with timestampNs, puts back the EGL
     * state that was current, and moves the encoded output to the muxer.
     */
    public synchronized void renderFrame(long timestampNs) {
        if (!recording)
            return;

        // The caller's current EGL state is saved here and restored after the swap, so the GL
        // thread carries on drawing to its own surface.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();
        if (eglSurface == null) {
            // The surface takes the shared context's own config, so the two fit together.
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] configId = new int[1];
            EGL14.eglQueryContext(eglDisplay, sharedContext, EGL14.EGL_CONFIG_ID, configId, 0);
            EGLConfig[] configs = new EGLConfig[1];
            EGL14.eglChooseConfig(eglDisplay, new int[]{EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE}, 0,
                    configs, 0, 1, new int[1], 0);
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
        }
        // sharedContext becomes current on the encoder's surface, so the program created below
        // belongs to that context.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, sharedContext);

        if (program < 0) {
            program = GlUtil.createTextureProgram();
            vertexBuffer = ByteBuffer.allocateDirect(GlUtil.VERTEX_COORDS.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(GlUtil.VERTEX_COORDS).position(0);
            // TEXTURE_COORDS draw the texture as it is, with no turn and no mirror.
            textureCoordBuffer = ByteBuffer.allocateDirect(GlUtil.TEXTURE_COORDS.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            textureCoordBuffer.put(GlUtil.TEXTURE_COORDS).position(0);
        }
        // The viewport is the encoder's size, and the texture is stretched to fill it.
        GLES20.glViewport(0, 0, width, height);
        GlUtil.drawTexture(program, textureId, vertexBuffer, textureCoordBuffer);
        GlUtil.checkGlError("renderFrame");

        // Sets the encoded frame's time from timestampNs; the swap then passes the frame to the
        // encoder.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestampNs);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
        // Output is drained after every frame without waiting, so the encoder's output keeps
        // moving to the muxer.
        drain(false);
    }

    @Override
    public synchronized void stop() {
        // Cleared first so that any renderFrame after stop returns at once.
        recording = false;
        // A surface-fed encoder gets its end of stream from this call rather than from a queued
        // buffer.
        encoder.signalEndOfInputStream();
        drain(true);
        // The EGL surface exists only if renderFrame has run at least once.
        if (eglSurface != null)
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        eglSurface = null;
        inputSurface.release();
        finish();
    }
}
