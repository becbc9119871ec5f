/*
 * Applies a chain of video effects to camera frames with OpenGL ES 2.0 and can then draw the
 * result to the screen. Callers change the chain through addEffect and removeEffect, which edit
 * the active and retired lists under listLock. processFrame frees the retired effects' resources,
 * takes a copy of the active list, and can first turn the external camera texture into an RGBA
 * texture with preProcessFrame. It then renders each effect through two alternating cache
 * textures. Effects named "AR Scene" also receive the latest CPU frame stored by setYuvFrame or
 * setRgbFrame under dataLock, and every GL call needs a GL context current on the calling thread.
 */
package app.effect.config;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.meicam.effect.sdk.NvsEffect;
import com.meicam.effect.sdk.NvsEffectRenderCore;
import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsRational;
import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.effect.sdk.NvsVideoFrameInfo;
import com.meicam.effect.sdk.NvsVideoResolution;

import app.storage.GlUtil;
import app.storage.ToastUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class EffectRenderer {
    /**
     * Created from the SDK context in the constructor; every effect render, resource clear and
     * cleanup goes through it, and the null checks below guard each use.
     */
    public NvsEffectRenderCore renderCore;
    /**
     * One object reused for every render: width and height are overwritten before each call, and
     * the pixel aspect stays fixed at 1:1.
     */
    public NvsVideoResolution resolution;
    /**
     * Set from the result of renderCore.initialize on the first processFrame, so a failed
     * initialise is retried on every later frame until it succeeds.
     */
    public boolean initialized = false;
    /**
     * A single framebuffer shared by every texture from createTexture; it is generated lazily and
     * set back to null by release.
     */
    public int[] framebuffers = null;
    public int filterProgram = -1;
    /**
     * Target of preProcessFrame, created at the size given on its first call and kept at that size
     * until release resets it.
     */
    public int outputTexture = -1;

    public FloatBuffer vertexBuffer;
    public FloatBuffer textureCoordBuffer;

    /**
     * Effects rendered each frame, in the order they were added; guarded by listLock.
     */
    public ArrayList<EffectEntry> activeEffects;
    /**
     * Removed effects wait here until processFrame or release clears their render core resources,
     * which keeps those clears on the rendering thread.
     */
    public ArrayList<EffectEntry> retiredEffects;

    /**
     * startTimestamp stays -1 until an "AR Scene" effect is first rendered; later frames pass that
     * effect a time measured from this start.
     */
    public static class EffectEntry {
        public NvsEffect effect;
        public long startTimestamp;
    }

    public EffectRenderer(NvsEffectSdkContext sdkContext) {
        renderCore = sdkContext.createEffectRenderCore();
        resolution = new NvsVideoResolution();
        resolution.imagePAR = new NvsRational(1, 1);
        activeEffects = new ArrayList<>();
        retiredEffects = new ArrayList<>();
    }

    /**
     * A null effect is ignored and duplicates are accepted; each new entry goes last, so it runs
     * after every effect already in the chain.
     */
    public void addEffect(final NvsEffect effect) {
        if (effect == null)
            return;

        EffectEntry entry = new EffectEntry();
        entry.effect = effect;
        entry.startTimestamp = -1;
        synchronized (listLock) {
            activeEffects.add(entry);
        }
    }

    /**
     * Rounds the device angle to the nearest quarter turn and combines it with the sensor
     * rotation. An angle in (45,135) gives 90, one in [135,225] gives 180, one in (225,315) gives
     * 270, and anything else gives 0. For example, sensor 270 and device 100 give (270+90)%360 = 0
     * unflipped and (270-90+360)%360 = 180 flipped. The added 360 keeps the flipped result
     * non-negative for sensor angles from 0 to 359.
     */
    public final int adjustRotation(int sensorRotation, boolean flipVertically, int deviceRotation) {
        int compensation = 0;
        if (deviceRotation > 45 && deviceRotation < 315) {
            if (deviceRotation < 135) {
                compensation = 90;
            } else if (deviceRotation <= 225) {
                compensation = 180;
            } else {
                compensation = 270;
            }
        }

        if (!flipVertically) {
            return (sensorRotation + compensation) % 360;
        } else {
            return (sensorRotation - compensation + 360) % 360;
        }
    }

    /**
     * Allocates an RGBA texture with no initial pixels on unit 0 and attaches it to the shared
     * framebuffer, creating that framebuffer the first time. The texture is left bound to
     * GL_TEXTURE_2D.
     */
    public final int createTexture(int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        int[] texName = new int[1];
        GLES20.glGenTextures(1, texName, 0);
        GlUtil.checkGlError("Texture generate");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName[0]);

        if (framebuffers == null) {
            framebuffers = new int[1];
            GLES20.glGenFramebuffers(1, framebuffers, 0);
        }
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GlUtil.attachTextureToFramebuffer(texName[0], framebuffers[0], width, height);
        return texName[0];
    }

    /**
     * Ids are reset to 0 and programs to -1, so deleteTexture skips them on a second call and the
     * draw methods rebuild them on next use; the cleaned-up render core is initialised again too.
     */
    public void release() {
        deleteTexture(cacheTexture1);
        cacheTexture1 = 0;
        deleteTexture(cacheTexture2);
        cacheTexture2 = 0;
        deleteTexture(outputTexture);
        outputTexture = 0;

        // Nulling the array makes the next createTexture generate a fresh framebuffer.
        if (framebuffers != null) {
            GLES20.glDeleteFramebuffers(1, framebuffers, 0);
            framebuffers = null;
        }

        synchronized (listLock) {
            // Both lists are read under listLock so removeEffect cannot change them while their
            // resources are being cleared.
            if (renderCore != null) {
                if (retiredEffects != null) {
                    for (EffectEntry entry : retiredEffects)
                        renderCore.clearEffectResources(entry.effect);
                    retiredEffects.clear();
                }

                if (activeEffects != null) {
                    for (EffectEntry entry : activeEffects)
                        renderCore.clearEffectResources(entry.effect);
                    retiredEffects.clear();
                }
            }
        }

        renderCore.clearCacheResources();
        renderCore.cleanUp();
        initialized = false;

        if (copyProgram > 0)
            GLES20.glDeleteProgram(copyProgram);
        copyProgram = -1;
        if (filterProgram > 0)
            GLES20.glDeleteProgram(filterProgram);
        filterProgram = -1;
    }

    /**
     * Ids of 0 or below are ignored, so the 0 and -1 values that mark an absent texture can be
     * passed straight in.
     */
    public final void deleteTexture(int textureId) {
        if (textureId <= 0)
            return;

        int[] textures = new int[]{textureId};
        GLES20.glDeleteTextures(1, textures, 0);
    }

    // Rendering to display screen.
    public int copyProgram = -1;
    /**
     * Built together with copyProgram; the vertex positions are rewritten on every call, while the
     * texture coordinates stay fixed.
     */
    public FloatBuffer fullscreenVertexBuffer;
    public FloatBuffer fullscreenTextureCoordBuffer;
    /**
     * Draws the texture into whatever framebuffer and viewport are bound, scaled so the frame
     * keeps its aspect ratio and fills the screen. For example, a 1280x720 frame (1.778) on a
     * 1080x1920 screen (0.5625) gives scaleX = 1.778/0.5625 ≈ 3.16 and scaleY = 1. The quad then
     * spans the full height and overhangs left and right, so the sides are cropped.
     */
    public void renderToScreen(int textureId, int frameWidth, int frameHeight, int screenWidth, int screenHeight) {
        if (copyProgram < 0) {
            copyProgram = GlUtil.createTextureProgram();

            fullscreenVertexBuffer = ByteBuffer.allocateDirect(GlUtil.VERTEX_COORDS.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            fullscreenVertexBuffer.put(GlUtil.VERTEX_COORDS).position(0);

            fullscreenTextureCoordBuffer = ByteBuffer.allocateDirect(GlUtil.TEXTURE_COORDS.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            fullscreenTextureCoordBuffer.clear();
            fullscreenTextureCoordBuffer.put(GlUtil.TEXTURE_COORDS).position(0);
        }

        // The corners are top-left, top-right, bottom-left and bottom-right, the order a
        // four-vertex triangle strip needs to cover the quad.
        float outputVertices[] = new float[8];
        float aspectOutput = screenWidth / (float) screenHeight;
        float aspectFrame = frameWidth / (float) frameHeight;
        float scaleX = 1, scaleY = 1;
        if (aspectFrame > aspectOutput) {
            scaleX = aspectFrame / aspectOutput;
        } else {
            scaleY = aspectOutput / aspectFrame;
        }
        outputVertices[0] = -scaleX;
        outputVertices[1] = scaleY;
        outputVertices[2] = scaleX;
        outputVertices[3] = scaleY;
        outputVertices[4] = -scaleX;
        outputVertices[5] = -scaleY;
        outputVertices[6] = scaleX;
        outputVertices[7] = -scaleY;

        // These are absolute puts, so the position is unchanged and the buffer is rewound only for
        // the attribute pointer.
        fullscreenVertexBuffer.put(0, outputVertices[0]);
        fullscreenVertexBuffer.put(1, outputVertices[1]);
        fullscreenVertexBuffer.put(2, outputVertices[2]);
        fullscreenVertexBuffer.put(3, outputVertices[3]);
        fullscreenVertexBuffer.put(4, outputVertices[4]);
        fullscreenVertexBuffer.put(5, outputVertices[5]);
        fullscreenVertexBuffer.put(6, outputVertices[6]);
        fullscreenVertexBuffer.put(7, outputVertices[7]);
        fullscreenVertexBuffer.position(0);

        // activate
        GLES20.glUseProgram(copyProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // set vertices
        fullscreenVertexBuffer.position(0);
        int attribPosition = GLES20.glGetAttribLocation(copyProgram, "position");
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, fullscreenVertexBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        fullscreenTextureCoordBuffer.position(0);
        int textureCoord = GLES20.glGetAttribLocation(copyProgram, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 0, fullscreenTextureCoordBuffer);
        GLES20.glEnableVertexAttribArray(textureCoord);

        int filterInputTextureUniform = GLES20.glGetUniformLocation(copyProgram, "inputImageTexture");
        GLES20.glUniform1i(filterInputTextureUniform, 0);

        // draw 4 vertices
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Unbinding the attributes, texture and program means later GL code starts with none of
        // them bound.
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(textureCoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Draws the external OES input texture into outputTexture through the shared framebuffer,
     * applying orientation and flip through the texture coordinates. It returns outputTexture, or
     * -1 when filterProgram is still negative after the build attempt.
     */
    public final int preProcessFrame(int inputTexture, int width, int height, int orientation, boolean flipVertically) {
        if (filterProgram <= 0) {
            filterProgram = GlUtil.createOesProgram();

            vertexBuffer = ByteBuffer.allocateDirect(GlUtil.VERTEX_COORDS.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(GlUtil.VERTEX_COORDS).position(0);

            textureCoordBuffer = ByteBuffer.allocateDirect(GlUtil.TEXTURE_COORDS.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            textureCoordBuffer.clear();
            textureCoordBuffer.put(GlUtil.TEXTURE_COORDS).position(0);
        }

        if (filterProgram < 0)
            return -1;

        // These coordinates replace the defaults on every call, so each frame can use a different
        // orientation or flip.
        float coords[] = GlUtil.getTextureCoords(orientation, true, flipVertically);
        textureCoordBuffer.clear();
        textureCoordBuffer.put(coords).position(0);

        GlUtil.checkGlError("preProcess");
        GLES20.glUseProgram(filterProgram);

        GlUtil.checkGlError("glUseProgram");
        // Created only while no output texture exists, so its size comes from the first call's
        // width and height.
        if (outputTexture <= 0) {
            outputTexture = createTexture(width, height);
            GlUtil.attachTextureToFramebuffer(outputTexture, framebuffers[0], width, height);
        }

        // Bind texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Bind framebuffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, outputTexture, 0);

        vertexBuffer.position(0);

        // set vertices
        int attribPosition = GLES20.glGetAttribLocation(filterProgram, "position");
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        GlUtil.checkGlError("glEnableVertexAttributeArray");
        textureCoordBuffer.clear();
        int textureCoord = GLES20.glGetAttribLocation(filterProgram, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(textureCoord);
        GlUtil.checkGlError("glEnableVertexAttributeArray");

        // An input of -1 skips binding a source texture and its sampler uniform.
        if (inputTexture != -1) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTexture);
            int textureUniform = GLES20.glGetUniformLocation(filterProgram, "inputImageTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glUniform1i(textureUniform, 0);
            GlUtil.checkGlError("glBindTexture");
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // The viewport matches the output texture, so the quad covers all of it.
        GLES20.glViewport(0, 0, width, height);

        // draw 4 vertices
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(textureCoord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GlUtil.checkGlError("glBindTexture");
        // This restores framebuffer 0, not whatever was bound before; processFrame saves and
        // restores its own binding around this call.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(0);
        return outputTexture;
    }

    /**
     * Renders one effect from textureIn into textureOut at the given size. It returns true only
     * when the render core reports 0, and false when there is no render core; the timestamp is
     * passed through unchanged.
     */
    public final boolean applyEffect(NvsEffect effect, int textureIn, int width, int height, int textureOut, long effectTimestamp) {
        if (renderCore == null)
            return false;

        resolution.imageWidth = width;
        resolution.imageHeight = height;

        int ret = renderCore.renderEffect(effect, textureIn, resolution, textureOut, effectTimestamp, 0);
        return ret == 0;
    }

    /**
     * Guards activeEffects and retiredEffects; processFrame holds it only long enough to copy the
     * list, so rendering runs outside it.
     */
    public final Object listLock = new Object();
    /**
     * Moves the first active entry whose package id or builtin name matches, ignoring case, to the
     * retired list; a name with no match changes nothing. Every entry is cast to NvsVideoEffect to
     * read these names.
     */
    public void removeEffect(String name) {
        EffectEntry foundEffect = null;
        synchronized (listLock) {
            for (EffectEntry entry : activeEffects) {
                String packageId = ((NvsVideoEffect)entry.effect).getVideoFxPackageId();
                String builtinName = ((NvsVideoEffect)entry.effect).getBuiltinVideoFxName();
                if (packageId.equalsIgnoreCase(name) || builtinName.equalsIgnoreCase(name)) {
                    foundEffect = entry;
                    break;
                }
            }

            if (foundEffect != null) {
                ToastUtil.printLog("mRenderArray size=" + activeEffects.size());
                retiredEffects.add(foundEffect);
                activeEffects.remove(foundEffect);
            }
        }
    }

    // Runs the active effects in turn, alternating between the two cache textures as output.
    public int cacheTexture1 = 0;
    /**
     * Created only when the chain has more than one effect.
     */
    public int cacheTexture2 = 0;
    /**
     * Guards the contents of yuvFrameData and rgbFrameData between the frame setters and the AR
     * render.
     */
    public final Object dataLock = new Object();
    /**
     * Set to 0 by setYuvFrame and to 2 by setRgbFrame; it chooses which buffer an AR effect
     * receives.
     */
    public int pixelFormat = 0;
    /**
     * Runs each active effect in turn, alternating outputs between cacheTexture1 and cacheTexture2
     * so each effect reads the previous one's result. With three effects, the first writes cache1,
     * the second reads cache1 and writes cache2, and the third reads cache2 and writes cache1,
     * which is returned. Returns originalTex unchanged when renderCore is null or no effect is
     * active. An effect that fails to render is skipped.
     */
    public int processFrame(int originalTex, boolean preProcess, int width, int height, long timestamp,
                            int rotation, int surfaceRotation, boolean flip, int deviceRotation, boolean updateNV12Frame) {
        // Read once, so every AR effect in this frame uses the same format even if a setter runs
        // mid-call.
        int pixFormat = pixelFormat;
        synchronized (listLock) {
            // Retired resources are cleared before rendering, on the thread that renders.
            if (renderCore != null && retiredEffects != null) {
                for (EffectEntry entry : retiredEffects)
                    renderCore.clearEffectResources(entry.effect);
                retiredEffects.clear();
            }
        }

        if (renderCore == null)
            return originalTex;

        // A copy of the list, so removeEffect can run while the effects render.
        ArrayList<EffectEntry> effects = new ArrayList<EffectEntry>();
        synchronized (listLock) {
            if (activeEffects.size() < 1)
                return originalTex;
            effects.addAll(activeEffects);
        }

        if (!initialized)
            initialized = renderCore.initialize(8);

        int tex = originalTex;
        if (preProcess)
            tex = preProcessFrame(originalTex, width, height, rotation, flip);

        GlUtil.checkGlError("preProcess");
        // A new NV12 frame replaces the cache textures, and the replaced ones are deleted.
        if (cacheTexture1 <= 0 || updateNV12Frame) {
            deleteTexture(cacheTexture1);
            cacheTexture1 = createTexture(width, height);
        }

        GlUtil.checkGlError("createGLTexture");
         if ((effects.size() > 1 && cacheTexture2 <= 0) || updateNV12Frame) {
            deleteTexture(cacheTexture2);
            cacheTexture2 = createTexture(width, height);
         }

        // Saves the current framebuffer binding, since createTexture, preProcessFrame and the
        // render core bind others, and restores it after the loop.
        int[] currFb = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currFb, 0);
        GlUtil.checkGlError("glGetIntegerv");

        int filterCount = 0;
        // The first effect writes cacheTexture1 and reads the original or preprocessed texture.
        int lastTexture = cacheTexture1;
        for (EffectEntry entry : effects) {
            boolean rendered = false;
            if ("AR Scene".equalsIgnoreCase(((NvsVideoEffect)entry.effect).getBuiltinVideoFxName())) {
                resolution.imageWidth = width;
                resolution.imageHeight = height;

                // The first AR frame sets the start time, so the effect's time begins at 0. For
                // example, a start of 5000 and a frame at 5033 give 33, which is passed as 33000
                // after the multiplication by 1000.
                if (entry.startTimestamp < 0)
                    entry.startTimestamp = timestamp;
                long effectTimestamp = timestamp - entry.startTimestamp;

                NvsVideoFrameInfo videoFrameInfo = new NvsVideoFrameInfo();
                videoFrameInfo.displayRotation = surfaceRotation;
                videoFrameInfo.flipHorizontally = flip;
                videoFrameInfo.isRec601 = true;
                videoFrameInfo.isFullRangeYuv = true;
                videoFrameInfo.pixelFormat = pixFormat;
                videoFrameInfo.frameWidth = width;
                videoFrameInfo.frameHeight = height;
                // A quarter-turn surface rotation swaps the frame's dimensions, so 1280x720 at 90
                // is reported as 720x1280.
                if (surfaceRotation == 90 || surfaceRotation == 270) {
                    videoFrameInfo.frameWidth = height;
                    videoFrameInfo.frameHeight = width;
                }
                int sensorRotation = adjustRotation(rotation, flip, deviceRotation);

                // When a new frame arrives, the detection mode is changed for this render only and
                // set back straight after it.
                if (updateNV12Frame) {
                    entry.effect.getARSceneManipulate().setDetectionMode(16);
                }
                // setRgbFrame sets format 2 and setYuvFrame sets 0, which selects the buffer
                // passed here. The buffer is read under dataLock, so no new frame is copied into it
                // meanwhile.
                int ret;
                synchronized (dataLock) {
                    if (pixFormat == 2)
                        ret = renderCore.renderEffect(entry.effect, tex, rgbFrameData, videoFrameInfo, sensorRotation, resolution, lastTexture, effectTimestamp * 1000, 0);
                    else
                        ret = renderCore.renderEffect(entry.effect, tex, yuvFrameData, videoFrameInfo, sensorRotation, resolution, lastTexture, effectTimestamp * 1000, 0);
                }
                if (updateNV12Frame) {
                    entry.effect.getARSceneManipulate().setDetectionMode(8);
                }
                rendered = ret == 0;
            } else {
                rendered = applyEffect(entry.effect, tex, width, height, lastTexture, timestamp * 1000);
            }
            ++filterCount;
            // A failed effect leaves tex and lastTexture as they were, so the next effect reads
            // the same input and writes the same output. If it was the last, tex, the last output
            // written or else the input, is returned, as lastTexture was never written.
            if (!rendered) {
                if (filterCount == effects.size())
                    lastTexture = tex;
                continue;
            }

            // After the last effect, lastTexture already holds the final output, so the swap below
            // is skipped.
            if (filterCount == effects.size())
                break;

            // The texture just written becomes the next input, and the other cache, which is no
            // longer read, becomes the next output.
            tex = lastTexture;
            lastTexture = lastTexture == cacheTexture1 ? cacheTexture2 : cacheTexture1;
        }

        GlUtil.checkGlError("ProcessSingleFilter");
        // Puts back the framebuffer that was bound on entry.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currFb[0]);
        // The list cannot be empty here, because an empty active list returned earlier, so
        // lastTexture is what is returned.
        if (effects.size() == 0)
            return tex;
        else
            return lastTexture;
    }

    /**
     * Reused between frames and reallocated only when the frame size in bytes changes.
     */
    public byte[] yuvFrameData;
    /**
     * A null frame is ignored; otherwise the format switches to YUV and the bytes are copied under
     * dataLock.
     */
    public void setYuvFrame(final byte[] data) {
        if (data == null) return;

        pixelFormat = 0;
        if (yuvFrameData == null || yuvFrameData.length != data.length)
            yuvFrameData = new byte[data.length];
        synchronized (dataLock) {
            System.arraycopy(data, 0, yuvFrameData, 0, data.length);
        }
    }

    public byte[] rgbFrameData;
    /**
     * Like setYuvFrame, but it stores an RGB frame and sets the format to 2.
     */
    public void setRgbFrame(final byte[] data) {
        pixelFormat = 2;
        if (rgbFrameData == null || rgbFrameData.length != data.length)
            rgbFrameData = new byte[data.length];
        synchronized (dataLock) {
            System.arraycopy(data, 0, rgbFrameData, 0, data.length);
        }
    }
}
