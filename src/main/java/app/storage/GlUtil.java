/*
 * Shared GL ES 2.0 helpers: one pass-through vertex shader paired with a fragment shader for plain
 * 2D textures or for external (OES) textures, a quad with its texture corners, turned and mirrored
 * corners from getTextureCoords, a single textured draw, and error and framebuffer checks.
 * Programs are linked with their two attributes at indices 0 and 1. drawTexture looks up those
 * attributes and the inputImageTexture sampler by name, so any shader used with it must keep those
 * names.
 */
package app.storage;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

import app.effect.config.storage.ShaderUtils;

public class GlUtil {
    private static final String TAG = "GlUtil";

    /**
     * A full-screen quad in triangle-strip order: top-left, top-right, bottom-left, bottom-right.
     */
    public static final float[] VERTEX_COORDS = {-1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f};
    /**
     * The texture corners for VERTEX_COORDS, upright with GL's origin at the bottom left.
     */
    public static final float[] TEXTURE_COORDS = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    /**
     * Passes the quad position straight through and hands the texture corner on to the fragment
     * shader.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";
    /**
     * For external textures, such as a camera SurfaceTexture's. It needs the
     * GL_OES_EGL_image_external extension and a texture bound as GL_TEXTURE_EXTERNAL_OES, whereas
     * drawTexture binds GL_TEXTURE_2D.
     */
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    public static void checkGlError(String op) {
        // glGetError returns one pending error per call, so earlier errors can remain for the next
        // check.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * TEXTURE_COORDS turned by orientation (0, 90, 180 or 270), then mirrored in s for flipH and
     * in t for flipV. Each quarter turn gives every vertex the next corner clockwise.
     */
    public static float[] getTextureCoords(int orientation, boolean flipH, boolean flipV) {
        // TEXTURE_COORDS' corners clockwise from the top left, and each strip vertex's place there.
        float[][] corners = {{0.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 0.0f}, {0.0f, 0.0f}};
        // For 90, the shift of one moves the strip's vertices to corners 1, 2, 0 and 3, giving
        // {1,1, 1,0, 0,1, 0,0}. Integer division makes 45 act as 0.
        int[] vertexCorner = {0, 1, 3, 2};
        float[] coords = new float[8];
        for (int i = 0; i < 4; i++) {
            float[] corner = corners[(vertexCorner[i] + orientation / 90) % 4];
            // Mirroring swaps 0 and 1 on that axis: with flipH, the 90 result becomes {0,1, 0,0,
            // 1,1, 1,0}.
            coords[i * 2] = flipH ? 1.0f - corner[0] : corner[0];
            coords[i * 2 + 1] = flipV ? 1.0f - corner[1] : corner[1];
        }
        return coords;
    }

    public static int createTextureProgram() {
        return createProgram(FRAGMENT_SHADER_2D);
    }

    public static int createOesProgram() {
        return createProgram(FRAGMENT_SHADER_OES);
    }

    private static int createProgram(String fragmentShader) {
        // Both shaders are compiled anew on each call, so every program has its own shaders; a
        // compile failure ends in program 0.
        return ShaderUtils.createProgram(ShaderUtils.loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER),
                ShaderUtils.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader),
                new String[]{"position", "inputTextureCoordinate"});
    }

    /**
     * Draws the 2D texture with a program from createTextureProgram into the current framebuffer
     * and viewport, over the quad and texture corners given.
     */
    public static void drawTexture(int program, int textureId, FloatBuffer vertices, FloatBuffer textureCoords) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The locations are looked up by name rather than assumed to be 0 and 1.
        int attribPosition = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(attribPosition);
        int textureCoord = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        GLES20.glEnableVertexAttribArray(textureCoord);
        // The sampler reads texture unit 0, the unit made active above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(textureCoord);
        // Unbinding leaves no texture or program bound for later GL calls.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Attaches the texture as the framebuffer's colour buffer and binds framebuffer 0 again.
     */
    public static void attachTextureToFramebuffer(int texture, int framebuffer, int width, int height) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        // An incomplete framebuffer is only logged; width and height are used only in that
        // message.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "Framebuffer incomplete for " + width + "x" + height + ": 0x" + Integer.toHexString(status));
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
