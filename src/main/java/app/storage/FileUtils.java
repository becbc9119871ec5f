/*
 * Storage helpers that copy bundled zip assets into the app's external files directory and list
 * them, build timestamped DCIM/Camera paths, resolve paths under external files, and read raw
 * resources as text. listZipAssets copies each zip asset through copyAssetToExternal and then
 * lists that same directory, so a later call finds the earlier copies.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileUtils {

    /**
     * Returns true at once when the target already exists, without comparing contents. It returns
     * false when external storage is unavailable or the copy fails, and a failed copy's partial
     * file is deleted so the next call tries again.
     */
    public static boolean copyAssetToExternal(Context ctx, String asset, String dirPath) {
        String fullPath = getExternalFilePath(ctx, dirPath + File.separator + asset);
        if(null != fullPath) {
            File file = new File(fullPath);
            if(file.exists()) {
                return true;
            }else {
                try {
                    OutputStream fops;
                    if (file.exists()) {
                        file.delete();
                    }
                    // createNewFile needs the parent directory to exist; listZipAssets creates it
                    // before copying.
                    file.createNewFile();
                    InputStream inputStream = ctx.getAssets().open(dirPath + File.separator + asset);
                    if (inputStream == null) {
                        return false;
                    }
                    fops = new FileOutputStream(file);
                    byte[] bufs = new byte[4096];
                    int length = -1;
                    try {
                        // Copies in 4096-byte chunks until read returns -1, closing both streams
                        // even if a write throws.
                        while ((length = inputStream.read(bufs)) > 0) {
                            fops.write(bufs, 0, length);
                        }
                    } finally {
                        inputStream.close();
                        fops.close();
                    }
                    return true;
                } catch (IOException e) {
                    file.delete();
                }
                return false;
            }
        }
        return false;
    }

    /**
     * 遍历assets目录
     */
    public static List<String> listZipAssets(Context ctx, String assetsPath){
        // Copies every zip asset found under assetsPath into the same relative folder in external
        // files, then returns the absolute paths of the zip files in that folder, including any
        // already there.
        String files[] = null;
        ArrayList<String> results = new ArrayList<String>();

        try {
            files = ctx.getAssets().list(assetsPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String localAssetsExternalPath = null;
        File pathDir = ctx.getExternalFilesDir(null);
        if(null != pathDir) {
            localAssetsExternalPath = pathDir.getAbsolutePath() + File.separator + assetsPath;
            File localDir = new File(localAssetsExternalPath);
            if(!localDir.exists()) {
                // mkdir creates only the last level, which is enough because the external files
                // directory itself exists when it is not null.
                localDir.mkdir();
            }
        }

        for(int i=0; i < files.length; i ++) {
            String name = files[i];
            // Any name containing ".zip" is copied, but only names ending in .zip, in any case,
            // are returned below; "a.zip.bak" is copied but not listed.
            if(name.indexOf(".zip") != -1) {
                copyAssetToExternal(ctx, name, assetsPath);
            }
        }

        // Without external storage, an empty list is returned.
        if (null == localAssetsExternalPath) {
            return results;
        }
        File localDir = new File(localAssetsExternalPath);
        File[] arrayFiles = localDir.listFiles();
        // listFiles returns null when the folder cannot be read, and the loop condition then stops
        // at once.
        for (int i = 0; null != arrayFiles && i < arrayFiles.length; i++) {
            if (!arrayFiles[i].isDirectory()) {
                String name = arrayFiles[i].getAbsolutePath();
                // Lower-casing applies only to the match; the returned path keeps its original
                // case.
                String nameRes = name.trim().toLowerCase();

                if (nameRes.endsWith(".zip")) {
                    results.add(name);
                }
            }
        }
        return results;
    }

    /**
     * Returns a DCIM/Camera path of qm_ plus a yyyyMMdd_HHmmss stamp plus the extension, which
     * must include its dot. It returns null if the folder cannot be made, and two calls within the
     * same second give the same path.
     */
    public static final String createCameraFilePath(String extension) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), "Camera");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e("TAG", "Failed to make Record directory");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return mediaStorageDir.getPath() + File.separator + "qm_" + timeStamp + extension;
    }

    /**
     * Returns null when external storage is unavailable, and callers must check for it.
     */
    public static String getExternalFilePath(Context ctx, String folder) {
        String filePath = null;
        File pathDir = ctx.getApplicationContext().getExternalFilesDir(null);
        if(null != pathDir) {
            filePath = pathDir.getAbsolutePath() + File.separator + folder;
        }
        return filePath;
    }

    /**
     * Every line, including the last, ends with a single '\n', so line endings become uniform; a
     * read error returns null, and the reader is closed either way.
     */
    public static String readRawResource(Context context, int rawResId) {
        InputStream inputStream = context.getResources().openRawResource(rawResId);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String line;
        StringBuilder body = new StringBuilder();

        try {
            while ((line = bufferedReader.readLine()) != null) {
                body.append(line);
                body.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
            }
        }

        return  body.toString();
    }

}
