// Stands in for the effect SDK's particle controls; with nothing rendered, the settings go
// nowhere.
package com.meicam.effect.sdk;

public class NvsParticleSystemContext {

    public void setEmitterRateGain(String emitterName, float gain) {
    }

    public void setEmitterParticleSizeGain(String emitterName, float gain) {
    }

    public void setEmitterEnabled(String emitterName, boolean enabled) {
    }
}
