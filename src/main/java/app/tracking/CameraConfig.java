/*
 * Holds camera, beauty, face-shape and capture settings as public mutable fields, with one shared
 * static instance. The constructor calls resetDefaults, so every new object, including the shared
 * one, starts from the same values. setOption and setShape map numeric codes to single fields, and
 * codes that match no case change nothing. resetShape clears only the face-shape values, while
 * resetDefaults restores all fields.
 */
package app.tracking;

public final class CameraConfig {

    public CameraConfig() {
        // The fields have no initializers, so their starting values come only from this call
        // rather than Java's zero defaults.
        resetDefaults();
    }

    /**
     * Created eagerly when the class loads, and getInstance returns this same object. The public
     * constructor still allows separate instances with their own values.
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

    /**
     * Ratio and the preview size have no setter code here; in this class only resetDefaults
     * assigns them.
     */
    public float ratio;
    public int previewWidth;
    public int previewHeight;
    public float beautyStrength;

    /**
     * Only setOption codes 100 and 101 set this, to 0 and 1; direct writes can store any int.
     */
    public int whiteningMode;
    public float whitening;

    public float reddening;
    /**
     * correctionColorEnabled is switched on by code 300 and off by 301, and sharpnessEnabled by
     * 400 and 401.
     */
    public boolean correctionColorEnabled;

    public float correctionColor;
    public boolean sharpnessEnabled;

    // Face shape
    public float shapeFaceSize;
    public float shapeEyeSize;
    public float shapeChinLength;
    public float shapeFaceLength;
    public float shapeFaceWidth;
    public float shapeForeheadHeight;
    public float shapeNoseWidth;
    public float shapeNoseLength;
    public float shapeEyeCorner;
    public float shapeMouthSize;
    public float shapeMouthCorner;

    // Particle gains, capture, camera and countdown settings
    public float particleRate;
    public float particleSize;
    public boolean highPixel;
    public int exposureCompensation;
    public int zoom;
    public boolean autoCountdown;

    /**
     * Codes 0-3 set a value; 100/101, 300/301 and 400/401 switch a setting.
     */
    public void setOption(int optCode, float value) {
        // Value codes copy value into a field, while switch codes ignore it. For example,
        // setOption(1, 0.8f) sets whitening to 0.8, and setOption(101, x) sets whiteningMode to 1
        // whatever x is. Unmatched codes such as 4 or 200 do nothing, and no range check is made
        // on value.
        switch (optCode) {
            case 0:
                this.beautyStrength = value;
                break;
            case 1:
                this.whitening = value;
                break;
            case 2:
                this.reddening = value;
                break;
            case 3:
                this.correctionColor = value;
                break;
            case 300:
                this.correctionColorEnabled = true;
                break;
            case 301:
                this.correctionColorEnabled = false;
                break;
            case 400:
                this.sharpnessEnabled = true;
                break;
            case 401:
                this.sharpnessEnabled = false;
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
     * Codes 0-10 select the shape value to set.
     */
    public void setShape(int shapeCode, float value) {
        // Code n picks the nth shape field in declaration order, so setShape(2, 0.3f) sets
        // shapeChinLength to 0.3. Codes outside 0-10 change nothing.
        switch (shapeCode) {
            case 0:
                this.shapeFaceSize = value;
                break;
            case 1:
                this.shapeEyeSize = value;
                break;
            case 2:
                this.shapeChinLength = value;
                break;
            case 3:
                this.shapeFaceLength = value;
                break;
            case 4:
                this.shapeFaceWidth = value;
                break;
            case 5:
                this.shapeForeheadHeight = value;
                break;
            case 6:
                this.shapeNoseWidth = value;
                break;
            case 7:
                this.shapeNoseLength = value;
                break;
            case 8:
                this.shapeEyeCorner = value;
                break;
            case 9:
                this.shapeMouthSize = value;
                break;
            case 10:
                this.shapeMouthCorner = value;
                break;
        }
    }

    /**
     * Restores every field: shape values go to 0 and particle gains to 1. Beauty strength, whitening
     * and reddening go to 0.5, and correction colour goes to 1.0 with sharpness off. The preview is
     * 1280x720 with ratio 0.5.
     */
    public final void resetDefaults() {
        this.ratio = 0.5f;
        this.previewWidth = 1280;
        this.previewHeight = 720;
        // Continuous photo, beauty and auto countdown start on, while mute and both disabled flags
        // start off.
        this.continuePhoto = true;
        this.mute = false;
        this.disabledFlag = false;
        this.beauty = true;
        this.beautyStrength = 0.5f;
        this.whiteningMode = 0;
        this.whitening = 0.5f;
        this.reddening = 0.5f;
        this.correctionColorEnabled = true;
        this.correctionColor = 1.0f;
        this.sharpnessEnabled = false;
        this.thirdDisabledFlag = false;

        this.shapeFaceSize = 0;
        this.shapeEyeSize = 0;
        this.shapeChinLength = 0;
        this.shapeFaceLength = 0;
        this.shapeFaceWidth = 0;
        this.shapeForeheadHeight = 0;
        this.shapeNoseWidth = 0;
        this.shapeNoseLength = 0;
        this.shapeEyeCorner = 0;
        this.shapeMouthSize = 0;
        this.shapeMouthCorner = 0;
        this.particleRate = 1;
        this.particleSize = 1;
        // High pixel starts off, and exposure compensation and zoom start at 0.
        this.highPixel = false;
        this.exposureCompensation = 0;
        this.zoom = 0;
        this.autoCountdown = true;

    }

    /**
     * Clears only the eleven shape fields; beauty, particle, capture, camera and countdown values
     * keep their settings.
     */
    public void resetShape() {
        this.shapeFaceSize = 0;
        this.shapeEyeSize = 0;
        this.shapeChinLength = 0;
        this.shapeFaceLength = 0;
        this.shapeFaceWidth = 0;
        this.shapeForeheadHeight = 0;
        this.shapeNoseWidth = 0;
        this.shapeNoseLength = 0;
        this.shapeEyeCorner = 0;
        this.shapeMouthSize = 0;
        this.shapeMouthCorner = 0;
    }


}
