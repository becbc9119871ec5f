/*
 * Frames drawn to this Surface go to a SurfaceTexture on texture name 0 and never reach the
 * encoder.
 */
package app.effect.config.record;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stands in, on the Robolectric host, for an encoder's input surface, which Robolectric's codec
 * answers with null: createInputSurface gives a Surface on a SurfaceTexture. Listed in
 * robolectric.properties' shadows.
 */
@Implements(MediaCodec.class)
public class ShadowInputSurfaceCodec extends ShadowMediaCodec {

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }
}
