// Stands in for the effect SDK's render core. It renders nothing: the output texture is left as
// it was and every render answers 0 (success).
package com.meicam.effect.sdk;

public class NvsEffectRenderCore {

    public boolean initialize(int flags) {
        return true;
    }

    public int renderEffect(NvsEffect effect, int inputTexture, NvsVideoResolution resolution, int outputTexture,
                            long timestamp, int flags) {
        return 0;
    }

    public int renderEffect(NvsEffect effect, int inputTexture, byte[] frameData, NvsVideoFrameInfo frameInfo,
                            int sensorRotation, NvsVideoResolution resolution, int outputTexture, long timestamp,
                            int flags) {
        return 0;
    }

    public void clearEffectResources(NvsEffect effect) {
    }

    public void clearCacheResources() {
    }

    public void cleanUp() {
    }
}
