// Stands in for the effect SDK's effect: the parameters set on it are kept and read back; keys
// never set read as false / 0.
package com.meicam.effect.sdk;

import java.util.HashMap;

public class NvsEffect {
    private final HashMap<String, Object> values = new HashMap<>();
    private final NvsARSceneManipulate arSceneManipulate = new NvsARSceneManipulate();
    private final NvsParticleSystemContext particleSystemContext = new NvsParticleSystemContext();

    public NvsARSceneManipulate getARSceneManipulate() {
        return arSceneManipulate;
    }

    public NvsParticleSystemContext getParticleSystemContext() {
        return particleSystemContext;
    }

    public boolean getBooleanVal(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public void setBooleanVal(String key, boolean value) {
        values.put(key, value);
    }

    public double getFloatVal(String key) {
        Object value = values.get(key);
        return value instanceof Double ? (Double) value : 0;
    }

    public void setFloatVal(String key, double value) {
        values.put(key, value);
    }

    public void setStringVal(String key, String value) {
        values.put(key, value);
    }
}
