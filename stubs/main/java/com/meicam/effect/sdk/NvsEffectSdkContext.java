// Stands in for the effect SDK's context (com.meicam.effect.sdk, which can't be had here). No
// licence is read or checked and no detection model is loaded.
package com.meicam.effect.sdk;

import android.content.Context;

public class NvsEffectSdkContext {
    private static NvsEffectSdkContext instance;
    private final NvsAssetPackageManager assetPackageManager = new NvsAssetPackageManager();

    // The licence path and flags are ignored; until close, init answers the same context.
    public static NvsEffectSdkContext init(Context context, String licensePath, int flags) {
        if (instance == null)
            instance = new NvsEffectSdkContext();
        return instance;
    }

    // The context init made, or null after close. EffectPipeline, made without one, reads it.
    public static NvsEffectSdkContext getInstance() {
        return instance;
    }

    public static void close() {
        instance = null;
    }

    public static boolean initHumanDetection(Context context, String modelPath, String licensePath, int features) {
        // Always false, with no model loaded, which is the answer the SDK gives when human
        // detection fails to initialise.
        return false;
    }

    public NvsEffectRenderCore createEffectRenderCore() {
        return new NvsEffectRenderCore();
    }

    // An installed package id gives a package effect, any other name a built-in one.
    public NvsVideoEffect createVideoEffect(String name, NvsRational aspectRatio) {
        if (name == null || name.isEmpty())
            return null;
        if (assetPackageManager.installed.contains(name))
            return new NvsVideoEffect(name, "");
        return new NvsVideoEffect("", name);
    }

    public NvsAssetPackageManager getAssetPackageManager() {
        return assetPackageManager;
    }
}
