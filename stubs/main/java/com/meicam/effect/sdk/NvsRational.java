// Stands in for the effect SDK's rational number (an aspect ratio).
package com.meicam.effect.sdk;

public class NvsRational {
    public int num;
    public int den;

    public NvsRational(int num, int den) {
        this.num = num;
        this.den = den;
    }
}
