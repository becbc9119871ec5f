/*
 * Reports whether a path names an existing file or directory; any exception, such as one from a
 * null path, yields false.
 */
package app.gallery;

import java.io.File;

public class FileChecker {

    public static boolean fileExists(String filePath) {
        boolean fileExist = false;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                fileExist = false;
            } else {
                fileExist = true;
            }
        } catch (Exception e) {
            fileExist = false;
        }
        return fileExist;
    }

}
