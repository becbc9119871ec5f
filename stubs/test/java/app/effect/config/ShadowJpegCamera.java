/*
 * The JPEG is a blank bitmap compressed at quality 90. It is handed over synchronously after the
 * shutter and raw callbacks, where a device answers later.
 */
package app.effect.config;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stands in, on the Robolectric host, for the photo a camera hands takePicture's jpeg callback:
 * Robolectric's camera hands an empty array, this one a JPEG of the parameters' picture size.
 * Listed in robolectric.properties' shadows.
 */
@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {

    @RealObject
    private Camera realCamera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = realCamera.getParameters().getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        super.takePicture(shutter, raw, null);
        jpeg.onPictureTaken(out.toByteArray(), realCamera);
    }
}
