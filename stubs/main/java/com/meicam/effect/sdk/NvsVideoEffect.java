// Stands in for the effect SDK's video effect: a package effect has its package id, a built-in
// one its name, and the other of the two is empty.
package com.meicam.effect.sdk;

public class NvsVideoEffect extends NvsEffect {
    private final String packageId;
    private final String builtinName;

    NvsVideoEffect(String packageId, String builtinName) {
        this.packageId = packageId;
        this.builtinName = builtinName;
    }

    public String getVideoFxPackageId() {
        return packageId;
    }

    public String getBuiltinVideoFxName() {
        return builtinName;
    }
}
