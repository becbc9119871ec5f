/*
 * Robolectric tests of EffectRenderer.processFrame, using a render core stub that always reports
 * failure and counts its initialize calls. setUp creates the SDK context and a renderer and swaps
 * the stub in. tearDown closes the context so the next test starts from a fresh one. The tests
 * check three things: effects that fail pass the camera texture through unchanged; release() leads
 * to a second initialisation on the next frame; and, under a GLES20 shadow that records deletions,
 * a new NV12 frame deletes the previous cache textures.
 */
package app.effect.config;

import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;

import com.meicam.effect.sdk.NvsEffect;
import com.meicam.effect.sdk.NvsEffectRenderCore;
import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsRational;
import com.meicam.effect.sdk.NvsVideoFrameInfo;
import com.meicam.effect.sdk.NvsVideoResolution;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EffectRendererTest {

    // The camera's texture, as the GL thread hands it to the renderer.
    private static final int CAMERA_TEXTURE = 7;

    private NvsEffectSdkContext sdk;
    private EffectRenderer renderer;
    /**
     * Incremented only by the stub's initialize. It starts at zero in every test because JUnit
     * builds a new instance per test method.
     */
    private int initializations;

    @Before
    public void setUp() {
        sdk = NvsEffectSdkContext.init(RuntimeEnvironment.getApplication(), null, 0);
        renderer = new EffectRenderer(sdk);
        // The render core as the SDK's answers when an effect can't render: a non-zero code, and
        // nothing written. It counts its initialisations.
        renderer.renderCore = new NvsEffectRenderCore() {
            @Override
            public boolean initialize(int flags) {
                initializations++;
                return true;
            }

            @Override
            public int renderEffect(NvsEffect effect, int inputTexture, NvsVideoResolution resolution, int outputTexture,
                                    long timestamp, int flags) {
                return 1;
            }

            @Override
            public int renderEffect(NvsEffect effect, int inputTexture, byte[] frameData, NvsVideoFrameInfo frameInfo,
                                    int sensorRotation, NvsVideoResolution resolution, int outputTexture, long timestamp,
                                    int flags) {
                // Both overloads fail, so whichever one the renderer picks, texture-only or with
                // the frame bytes, no effect is applied.
                return 1;
            }
        };
    }

    @After
    public void tearDown() {
        NvsEffectSdkContext.close();
    }

    /** One preview frame of the 720x1280 upright camera. */
    private int frame(boolean newNv12Frame) {
        // Every argument except the NV12 flag is fixed, so the frames differ only in whether a new
        // NV12 frame is signalled.
        return renderer.processFrame(CAMERA_TEXTURE, false, 720, 1280, 33, 90, 90, false, 0, newNv12Frame);
    }

    /** Effects that fail to render, the AR scene and a filter, leave the camera's frame on screen. */
    @Test
    public void failedEffectsLeaveCameraFrame() {
        renderer.addEffect(sdk.createVideoEffect("AR Scene", new NvsRational(9, 16)));
        renderer.addEffect(sdk.createVideoEffect("Sharpen", new NvsRational(9, 16)));
        // 720 * 1280 * 3 / 2 = 1382400 bytes, the size of one 4:2:0 YUV frame for the 720x1280
        // preview.
        renderer.setYuvFrame(new byte[720 * 1280 * 3 / 2]);
        // Because both effects failed, the texture returned is the input texture itself.
        assertEquals(CAMERA_TEXTURE, frame(false));
    }

    /** A renderer used again after release initialises the render core it cleaned up. */
    @Test
    public void renderCoreIsInitialisedAgainAfterRelease() {
        renderer.addEffect(sdk.createVideoEffect("Sharpen", new NvsRational(9, 16)));
        // The first frame initialises the core once. After release the next frame must do it
        // again, giving 2; a core left marked as initialised would keep the count at 1.
        frame(false);
        renderer.release();
        frame(false);
        assertEquals(2, initializations);
    }

    /** Each new NV12 frame gets new cache textures, and the ones they replace are deleted. */
    @Test
    @Config(shadows = DeletionGLES20.class)
    public void newNv12FrameDeletesReplacedCacheTextures() {
        renderer.addEffect(sdk.createVideoEffect("Sharpen", new NvsRational(9, 16)));
        frame(true);
        // Captured after the first new frame. The second new frame must delete exactly these two
        // ids, in this order.
        List<Integer> replaced = Arrays.asList(renderer.cacheTexture1, renderer.cacheTexture2);
        frame(true);
        assertEquals(replaced, DeletionGLES20.deleted);
    }

    /** GLES20 as Robolectric plays it, noting the textures deleted. */
    @Implements(GLES20.class)
    public static class DeletionGLES20 extends ShadowGLES20 {
        /**
         * Static because shadow methods are static. It collects every id passed to
         * glDeleteTextures.
         */
        static final List<Integer> deleted = new ArrayList<Integer>();

        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset) {
            // Reads n ids starting at offset, as the GL call does: n = 2 and offset = 0 add
            // textures[0] and textures[1]. The shadow only records the ids.
            for (int i = 0; i < n; i++) {
                deleted.add(textures[offset + i]);
            }
        }
    }
}
