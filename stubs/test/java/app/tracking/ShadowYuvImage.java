package app.tracking;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stands in, on the Robolectric host, for android.graphics.YuvImage's native JPEG encoder, which
 * writes nothing there: compressToJpeg turns the NV21 pixels inside the rectangle into RGB (the
 * JFIF formulas) and writes them as a JPEG. Use with @Config(shadows = ShadowYuvImage.class).
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Reads the data as NV21 with each row exactly width bytes, whatever the image's format
        // and strides, whereas the real YuvImage also encodes YUY2 and uses the strides it was
        // given.
        byte[] yuv = realImage.getYuvData();
        int width = realImage.getWidth();
        int frameSize = width * realImage.getHeight();
        int[] colors = new int[rectangle.width() * rectangle.height()];
        int i = 0;
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = yuv[y * width + x] & 0xff;
                int vu = frameSize + (y / 2) * width + (x & ~1);
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                colors[i++] = Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344136f * u - 0.714136f * v), clamp(luma + 1.772f * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
