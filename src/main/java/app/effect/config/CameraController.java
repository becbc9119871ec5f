/*
 * Wraps one android.hardware.Camera for a preview drawn into a SurfaceTexture, for photos, flash,
 * zoom, exposure and touch focus. setCameraFacing opens the camera and must come first: every
 * later call except getCameraCount, getSensorOrientation and isMirrored uses the open camera, and
 * those two read only cameraId. startPreview sets previewing, and takePicture holds busy until its
 * JPEG callback runs; together with camera these flags decide isReady. resetCamera stops the
 * preview but keeps the camera open, while releaseCamera frees it.
 */
package app.effect.config;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CameraController {
    public Camera camera;
    /**
     * Index passed to Camera.open; it is 0 until setCameraFacing finds a camera with the requested
     * facing.
     */
    public int cameraId = 0;
    /**
     * Set by startPreview and cleared by resetCamera; releaseCamera leaves it unchanged, and
     * isReady also checks that camera is non-null.
     */
    public boolean previewing = false;
    /**
     * Set while a picture is being taken, until its JPEG arrives.
     */
    public boolean busy = false;

    /**
     * The activity is not kept, and no camera is opened until setCameraFacing.
     */
    public CameraController(Activity activity) {
    }

    public Camera getCamera() {
        return camera;
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Opens the first camera with the given facing (1 front, 0 back), or camera 0 if none has it.
     * A 1280x720 preview is chosen when the camera offers it.
     */
    public void setCameraFacing(int facing) {
        // Any camera already open is released before another is opened, so only one is held at a
        // time.
        releaseCamera();
        // Reset here so that a facing no camera has falls back to camera 0 rather than to the
        // previous id.
        cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        camera = Camera.open(cameraId);
        Camera.Parameters params = camera.getParameters();
        // If 1280x720 is not listed, the camera keeps its default preview size, and getPreviewSize
        // reports that size.
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (size.width == 1280 && size.height == 720) {
                params.setPreviewSize(1280, 720);
                camera.setParameters(params);
                break;
            }
        }
    }

    public void resetCamera() {
        if (camera != null) {
            // The callback is cleared before the preview stops, so no further frames are delivered
            // to it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
        previewing = false;
        // busy is cleared too, so a picture whose JPEG never arrived cannot keep isReady false.
        busy = false;
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * The texture must be set before startPreview. If setting it throws, the method returns with
     * no callback set and previewing unchanged.
     */
    public void startPreview(SurfaceTexture texture, Camera.PreviewCallback callback) {
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        camera.setPreviewCallback(callback);
        camera.startPreview();
        previewing = true;
    }

    public Camera.Size getPreviewSize() {
        return camera.getParameters().getPreviewSize();
    }

    public int getSensorOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }

    public boolean isMirrored() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean isReady() {
        // Ready means an open camera, a running preview and no picture still waiting for its JPEG.
        return camera != null && previewing && !busy;
    }

    public boolean isBusy() {
        return busy;
    }

    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        // Set before the call so that isReady turns false at once.
        busy = true;
        camera.takePicture(shutter, raw, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Cleared before the caller's callback runs, so isBusy already returns false
                // inside that callback.
                busy = false;
                jpeg.onPictureTaken(data, camera);
            }
        });
    }

    /**
     * On uses the torch, so the light also covers the screen-grab photo.
     */
    public void setFlash(boolean on) {
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    public boolean isZoomSupported() {
        return camera != null && camera.getParameters().isZoomSupported();
    }

    public int getMaxZoom() {
        return camera.getParameters().getMaxZoom();
    }

    public void setZoom(int zoom) {
        Camera.Parameters params = camera.getParameters();
        params.setZoom(zoom);
        camera.setParameters(params);
    }

    public boolean isExposureSupported() {
        // A camera that reports 0..0 compensation gives a range of 0 and counts as unsupported.
        return camera != null && getMaxExposure() > 0;
    }

    /**
     * The whole compensation range: -12..12 gives 24.
     */
    public int getMaxExposure() {
        Camera.Parameters params = camera.getParameters();
        return params.getMaxExposureCompensation() - params.getMinExposureCompensation();
    }

    public void setExposure(int exposure) {
        Camera.Parameters params = camera.getParameters();
        params.setExposureCompensation(exposure);
        camera.setParameters(params);
    }

    /**
     * Maps the touch into the camera's -1000..1000 area space, turned by the sensor orientation,
     * and auto-focuses on a 200-wide square there.
     */
    public void focusAt(View view, MotionEvent event) {
        // The matrix maps camera area coordinates to view pixels: it rotates by the sensor
        // orientation, scales the 2000-unit span to the view's size and moves the origin to the
        // view's centre. Its inverse takes the touch back, so a touch at the centre of a 1080x1920
        // view becomes (0, 0).
        Matrix matrix = new Matrix();
        matrix.postRotate(getSensorOrientation());
        matrix.postScale(view.getWidth() / 2000f, view.getHeight() / 2000f);
        matrix.postTranslate(view.getWidth() / 2f, view.getHeight() / 2f);
        // Inverted in place; a view of zero width or height makes the scale, and so the matrix,
        // singular.
        matrix.invert(matrix);
        float[] point = {event.getX(), event.getY()};
        matrix.mapPoints(point);
        // Clamping to ±900 keeps the 200-wide square inside -1000..1000: x = 980 becomes 900, and
        // the rect then spans 800..1000.
        int x = Math.max(-900, Math.min(900, (int) point[0]));
        int y = Math.max(-900, Math.min(900, (int) point[1]));
        // 1000 is the highest weight Camera.Area allows; with a single area the value has no
        // effect on the result.
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(new Rect(x - 100, y - 100, x + 100, y + 100), 1000));

        Camera.Parameters params = camera.getParameters();
        // Focus areas are set only on cameras that accept at least one.
        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(areas);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // Any running focus is cancelled before the new parameters apply, and then a fresh
        // autofocus starts with no callback to report its result.
        camera.cancelAutoFocus();
        camera.setParameters(params);
        camera.autoFocus(null);
    }
}
