package app.tracking;

/**
 * All state is held in public mutable fields, set directly or through the code-based setters.
 */
public final class CameraConfig {

    /**
     * Applies the defaults, so a new instance matches one after resetDefaults.
     */
    public CameraConfig() {
        resetDefaults();
    }

    /**
     * Created when the class loads. The constructor is public, so other instances can exist, and
     * they do not share state with this one.
     */
    public static final CameraConfig instance = new CameraConfig();

    public static CameraConfig getInstance() {
        return instance;
    }

    public boolean disabledFlag;
    public boolean continuePhoto;
    public boolean mute;
    public boolean beauty;
    public boolean thirdDisabledFlag;

    public float ratio;
    public int previewWidth;
    public int previewHeight;
    public float beautyStrength;

    public int whiteningMode;
    public float whitening;

    public float focusDistance;
    public boolean autoFocus;

    public float flashLevel;
    public boolean flashEnabled;

    // Adjustments
    public float brightness;
    public float contrast;
    public float saturation;
    public float hue;
    public float gamma;
    public float sharpness;
    public float exposure;
    public float tint;
    public float vignette;
    public float grain;
    public float blur;

    // Particle gains, capture, camera and countdown settings
    public float scaleX;
    public float scaleY;
    public boolean highPixel;
    public int exposureCompensation;
    public int zoom;
    public boolean visible;

    /**
     * Codes 0-3 set a value; 100/101, 300/301 and 400/401 switch a setting.
     */
    public void setOption(int optCode, float value) {
        switch (optCode) {
            case 0:
                this.beautyStrength = value;
                break;
            case 1:
                this.whitening = value;
                break;
            case 2:
                this.focusDistance = value;
                break;
            case 3:
                this.flashLevel = value;
                break;
            case 300:
                this.autoFocus = true;
                break;
            case 301:
                this.autoFocus = false;
                break;
            case 400:
                this.flashEnabled = true;
                break;
            case 401:
                this.flashEnabled = false;
                break;
            case 100:
                this.whiteningMode = 0;
                break;
            case 101:
                this.whiteningMode = 1;
                break;
        }
    }

    /**
     * Codes 0-10 select the adjustment to set.
     */
    public void setAdjustment(int adjCode, float value) {
        switch (adjCode) {
            case 0:
                this.brightness = value;
                break;
            case 1:
                this.contrast = value;
                break;
            case 2:
                this.saturation = value;
                break;
            case 3:
                this.hue = value;
                break;
            case 4:
                this.gamma = value;
                break;
            case 5:
                this.sharpness = value;
                break;
            case 6:
                this.exposure = value;
                break;
            case 7:
                this.tint = value;
                break;
            case 8:
                this.vignette = value;
                break;
            case 9:
                this.grain = value;
                break;
            case 10:
                this.blur = value;
                break;
        }
    }

    /**
     * Restores every field: adjustments go to 0 and scale to 1. Beauty strength, whitening and focus go
     * to 0.5, and flash level goes to 1.0 with flash off. The preview is 1280x720 with ratio 0.5.
     */
    public final void resetDefaults() {
        this.ratio = 0.5f;
        this.previewWidth = 1280;
        this.previewHeight = 720;
        this.continuePhoto = true;
        this.mute = false;
        this.disabledFlag = false;
        this.beauty = true;
        this.beautyStrength = 0.5f;
        this.whiteningMode = 0;
        this.whitening = 0.5f;
        this.focusDistance = 0.5f;
        this.autoFocus = true;
        this.flashLevel = 1.0f;
        this.flashEnabled = false;
        this.thirdDisabledFlag = false;

        this.brightness = 0;
        this.contrast = 0;
        this.saturation = 0;
        this.hue = 0;
        this.gamma = 0;
        this.sharpness = 0;
        this.exposure = 0;
        this.tint = 0;
        this.vignette = 0;
        this.grain = 0;
        this.blur = 0;
        this.scaleX = 1;
        this.scaleY = 1;
        this.highPixel = false;
        this.exposureCompensation = 0;
        this.zoom = 0;
        this.visible = true;

    }

    /**
     * Clears only the eleven adjustment fields; camera, preview, flag and transform values keep
     * their settings.
     */
    public void resetAdjustments() {
        this.brightness = 0;
        this.contrast = 0;
        this.saturation = 0;
        this.hue = 0;
        this.gamma = 0;
        this.sharpness = 0;
        this.exposure = 0;
        this.tint = 0;
        this.vignette = 0;
        this.grain = 0;
        this.blur = 0;
    }


}
