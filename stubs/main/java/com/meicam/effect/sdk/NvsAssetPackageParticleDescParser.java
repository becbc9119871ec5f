// Stands in for the effect SDK's particle description parser. Stand-in packages have an empty
// description, so no emitter is listed.
package com.meicam.effect.sdk;

import java.util.ArrayList;
import java.util.List;

public class NvsAssetPackageParticleDescParser {

    public NvsAssetPackageParticleDescParser(String description) {
    }

    public List<String> GetParticlePartitionEmitter(int partition) {
        return new ArrayList<>();
    }
}
