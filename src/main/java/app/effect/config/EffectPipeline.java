/*
 * Runs a full-size photo through its own copy of the preview's effect chain and saves the result.
 * The caller sets the size with setImageSize and repeats the preview's addEffect and removeEffect
 * calls. It then calls processStill on the GL thread, which leaves the result in pixels together
 * with outputWidth and outputHeight; savePhoto writes those out, so it must follow a processStill.
 * Both the upright pass and the read-back use renderer's first framebuffer. program and
 * vertexBuffer are made once and kept until release.
 */
package app.effect.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES20;

import com.meicam.effect.sdk.NvsEffect;
import com.meicam.effect.sdk.NvsEffectSdkContext;

import app.storage.GlUtil;
import app.tracking.ImageUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import qmcx.com.trackercamera.R;

/**
 * Applies the preview's effects to a full camera photo ("high pixel"). The effects are kept in an
 * EffectRenderer of its own, so adding and removing match the preview's renderer exactly.
 * processStill and release run on the GL thread, in the preview's context.
 */
public class EffectPipeline {
    public EffectRenderer renderer = new EffectRenderer(NvsEffectSdkContext.getInstance());
    public int imageWidth;
    public int imageHeight;
    /**
     * -1 means not yet made; processStill creates it and release resets it.
     */
    public int program = -1;
    public FloatBuffer vertexBuffer;
    // The processed photo as glReadPixels returns it (RGBA, bottom row first) and its size.
    public ByteBuffer pixels;
    public int outputWidth;
    public int outputHeight;

    public void addEffect(NvsEffect effect) {
        renderer.addEffect(effect);
    }

    public void removeEffect(String name) {
        renderer.removeEffect(name);
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    /**
     * Draws the photo upright into a texture with the coordinates preProcessFrame uses for the
     * preview (sides swapped for a camera rotation of 90 or 270), runs the effects on it with the
     * photo's pixels as the AR scene's RGB frame, and reads the result into pixels.
     */
    public void processStill(Bitmap bitmap, long timestamp, int sensorOrientation, int cameraRotation, boolean flip,
                             int deviceRotation) {
        // The array holds exactly imageWidth*imageHeight*4 bytes, so setImageSize must match a
        // 4-bytes-per-pixel bitmap, or copyPixelsToBuffer throws. A 4000x3000 photo takes
        // 48,000,000 bytes.
        byte[] rgba = new byte[imageWidth * imageHeight * 4];
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(rgba));
        renderer.setRgbFrame(rgba);

        int[] sourceTexture = new int[1];
        GLES20.glGenTextures(1, sourceTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The photo is uploaded as it is; the turn happens later, in the draw into uprightTexture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, imageWidth, imageHeight, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgba));

        outputWidth = imageWidth;
        outputHeight = imageHeight;
        // A quarter-turned camera swaps the sides: a 4000x3000 photo with cameraRotation 90 gives
        // a 3000x4000 output.
        if (cameraRotation == 90 || cameraRotation == 270) {
            outputWidth = imageHeight;
            outputHeight = imageWidth;
        }

        if (program < 0) {
            program = GlUtil.createTextureProgram();
            vertexBuffer = ByteBuffer.allocateDirect(GlUtil.VERTEX_COORDS.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(GlUtil.VERTEX_COORDS).position(0);
        }
        // The texture corners are turned by the sensor orientation, always mirrored in s, and
        // mirrored in t when flip is set.
        float[] coords = GlUtil.getTextureCoords(sensorOrientation, true, flip);
        FloatBuffer textureCoordBuffer = ByteBuffer.allocateDirect(coords.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureCoordBuffer.put(coords).position(0);

        int uprightTexture = renderer.createTexture(outputWidth, outputHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderer.framebuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                uprightTexture, 0);
        // The viewport matches the output size, not the source size, so the turned photo fills the
        // whole texture.
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        GlUtil.drawTexture(program, sourceTexture[0], vertexBuffer, textureCoordBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtil.checkGlError("processStill upright");

        // Returns the id of the texture holding the effects' result; it is attached below for the
        // read-back.
        int result = renderer.processFrame(uprightTexture, false, outputWidth, outputHeight, timestamp,
                sensorOrientation, cameraRotation, flip, deviceRotation, false);

        // A new direct buffer is made on every call, replacing the previous photo's pixels.
        pixels = ByteBuffer.allocateDirect(outputWidth * outputHeight * 4);
        // The same framebuffer is reused, now with the result texture attached, so glReadPixels
        // reads what the effects produced.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderer.framebuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                result, 0);
        GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtil.checkGlError("processStill read");

        // The two textures made in this call are freed once the pixels have been read.
        renderer.deleteTexture(uprightTexture);
        renderer.deleteTexture(sourceTexture[0]);
    }

    /**
     * Saves the processed photo as a JPEG under DCIM/Camera the way the screen-grab path saves the
     * screen, with the ic_520 mark and the time when isValentine. Returns its path.
     */
    public String savePhoto(int cameraFacing, boolean isValentine, Context context) {
        // pixels, outputWidth and outputHeight come from the last processStill and go to
        // ImageUtils.saveBitmap as they are, bottom row first.
        String outputPath = ImageUtils.newImagePath(context);
        Bitmap watermark = null;
        if (isValentine)
            watermark = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_520)).getBitmap();
        ImageUtils.saveBitmap(outputPath, pixels, outputWidth, outputHeight, cameraFacing, watermark, isValentine);
        return outputPath;
    }

    public void release() {
        renderer.release();
        // The check program > 0 skips both the unmade -1 and a failed link's 0. Resetting to -1
        // makes the next processStill build the program again.
        if (program > 0)
            GLES20.glDeleteProgram(program);
        program = -1;
    }
}
