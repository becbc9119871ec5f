// Stands in for the effect SDK's video resolution.
package com.meicam.effect.sdk;

public class NvsVideoResolution {
    public int imageWidth;
    public int imageHeight;
    public NvsRational imagePAR;
}
