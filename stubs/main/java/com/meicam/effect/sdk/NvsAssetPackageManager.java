// Stands in for the effect SDK's asset package manager: it keeps the ids of installed packages and
// reads neither the package files nor their licences.
package com.meicam.effect.sdk;

import java.util.HashSet;

public class NvsAssetPackageManager {
    final HashSet<String> installed = new HashSet<>();

    // The id is the file name up to its first dot. It is written into packageId in both cases:
    // 0 for a new id, 2 for one installed already.
    public int installAssetPackage(String packagePath, String licensePath, int type, boolean synchronous,
                                   StringBuilder packageId) {
        String name = packagePath.substring(packagePath.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        String id = dot < 0 ? name : name.substring(0, dot);
        packageId.setLength(0);
        packageId.append(id);
        return installed.add(id) ? 0 : 2;
    }

    public void uninstallAssetPackage(String packageId, int type) {
        installed.remove(packageId);
    }

    public String getVideoFxAssetPackageDescription(String packageId) {
        // Every id gives an empty description here, whereas the SDK gives the installed package's
        // own.
        return "";
    }
}
