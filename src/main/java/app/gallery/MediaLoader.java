/*
 * Queries the device media store for images and videos on a background executor, keeping only
 * entries whose files exist. loadAllMedia and loadLatestThumbnail chain loadImages and then
 * loadVideos, each running on the shared pool. Each hands its final result to the caller through
 * runOnUiThread, while loadImages and loadVideos on their own call back on the pool thread. Dates
 * are carried in milliseconds and sorted newest first, and thumbnails are centre-cropped squares.
 */
package app.gallery;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MediaLoader {

    public interface MediaListCallback {
        void onResult(List<MediaEntry> list);
    }

    public interface BitmapCallback {
        void onResult(Bitmap bitmap);
    }

    public static Bitmap getImageThumbnail(String imagePath) {
        return decodeSquareThumbnail(imagePath);
    }

    // 根据缩放比例，得到一个正方形的缩略图
    public static Bitmap decodeSquareThumbnail(final String filePath) {
        // The first decode reads only the bounds, so the size is known without allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // 计算比例
        int widthScale = (int) Math.ceil(options.outWidth / 200.0f);
        int heightScale = (int) Math.ceil(options.outHeight / 200.0f);
        // Sampling applies only when both sides exceed 200; a 4000x3000 image gives 20 and 15, so
        // 20 is requested, while a 300x150 image gives 2 and 1 and decodes at full size.
        if (widthScale > 1 && heightScale > 1) {
            if (widthScale > heightScale) {
                options.inSampleSize = widthScale;
            } else {
                options.inSampleSize = heightScale;
            }
        }

        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // A file that cannot be decoded returns null unchanged; otherwise the centred square is
        // cut, for example 50 pixels in from the left for a 300x200 bitmap.
        if (null != bitmap) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w > h) {
                bitmap = Bitmap.createBitmap(bitmap, (w - h) / 2, 0, h, h, null, false);
            } else {
                bitmap = Bitmap.createBitmap(bitmap, 0, (h - w) / 2, w, w, null, false);
            }
        }
        return bitmap;
    }

    /**
     * Collects images and then videos, copies both into fresh lists so that a null or empty result
     * adds nothing, sorts the merged list newest first and delivers it on the UI thread.
     */
    public static void loadAllMedia(final Activity activity, final MediaListCallback callback) {
        loadImages(activity, new MediaListCallback() {
            @Override
            public void onResult(final List<MediaEntry> images) {
                loadVideos(activity, new MediaListCallback() {
                    @Override
                    public void onResult(List<MediaEntry> videos) {
                        final List<MediaEntry> list = new ArrayList<>();
                        final List<MediaEntry> listImages = new ArrayList<>();
                        if (images != null && images.size() > 0) {
                            listImages.addAll(images);
                        }
                        final List<MediaEntry> listVideos = new ArrayList<>();
                        if (videos != null && videos.size() > 0) {
                            listVideos.addAll(videos);
                        }
                        list.addAll(listImages);
                        list.addAll(listVideos);
                        sortByDateDesc(list);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(list);
                            }
                        });
                    }
                });
            }
        });
    }

    public static void loadImages(final Activity activity, final MediaListCallback callback) {
        // The query and the callback both run on the pool thread, so callers must not touch views
        // from the callback.
        ThreadPoolHolder.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final List<MediaEntry> list = new ArrayList<>();
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.DATA
                };
                Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // The title reads the same DATA column as the path, so each image's title
                        // is its full path.
                        int titleIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        int dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                        int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        // the value of the _id column is stored as the item id
                        int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                        String title = cursor.getString(titleIndex);
                        // DATE_ADDED holds seconds, so it is multiplied by 1000 to give
                        // milliseconds.
                        Long dateAdded = cursor.getLong(dateIndex) * 1000;
                        String path = cursor.getString(pathIndex);
                        // Rows whose file is missing or empty are dropped.
                        if (FileChecker.fileExists(path)) {
                            File file = new File(path);
                            if (file.length() > 0) {
                                list.add(new MediaEntry(cursor.getInt(idIndex), 2, path, title, dateAdded, file.getName(), false));
                            }
                        }
                    }
                    cursor.close();
                }
                callback.onResult(list);
            }
        });
    }

    public static void loadVideos(final Activity activity, final MediaListCallback callback) {
        ThreadPoolHolder.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                List<MediaEntry> listV = new ArrayList<>();
                Uri uriV = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] projectionV = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_ADDED,
                        MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED
                };
                // The query already returns the newest first, but callers that merge or compare
                // the lists sort them again.
                Cursor cursorV = activity.getContentResolver().query(uriV, projectionV, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC ");
                if (cursorV != null) {
                    while (cursorV.moveToNext()) {
                        int id = cursorV.getInt(cursorV.getColumnIndex(MediaStore.Video.Media._ID));
                        String path = cursorV.getString(cursorV.getColumnIndex(MediaStore.Video.Media.DATA));
                        long duration = cursorV.getLong(cursorV.getColumnIndex(MediaStore.Video.Media.DURATION));
                        // Size is in whole kilobytes, so a 900-byte video gives 0 and is skipped
                        // below. The shift rounds down, so a negative stored size stays negative.
                        long size = cursorV.getLong(cursorV.getColumnIndex(MediaStore.Video.Media.SIZE)) >> 10;
                        // A negative stored size falls back to the file's real length in
                        // kilobytes; File.length gives 0 for a missing file, and the check below
                        // then skips that row.
                        if (size < 0) {
                            Log.e("dml", "this video size < 0 " + path);
                            size = new File(path).length() / 1024;
                        }
                        if (size > 0) {
                            String displayName = cursorV.getString(cursorV.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                            Long dateAdded = cursorV.getLong(cursorV.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)) * 1000;
                            if (FileChecker.fileExists(path)) {
                                // The path is passed as both the path and the title.
                                listV.add(new MediaEntry(id, 1, path, path, duration, dateAdded, displayName, false));
                            }
                        }
                    }
                    cursorV.close();
                }
                callback.onResult(listV);
            }
        });
    }

    /**
     * Picks whichever of the newest image or the newest video was added later and decodes its
     * thumbnail on the pool thread, then delivers it on the UI thread.
     */
    public static void loadLatestThumbnail(final Activity activity, final BitmapCallback callback) {
        loadImages(activity, new MediaListCallback() {
            @Override
            public void onResult(final List<MediaEntry> listImages) {
                loadVideos(activity, new MediaListCallback() {
                    @Override
                    public void onResult(final List<MediaEntry> listVideos) {
                        sortByDateDesc(listImages);
                        sortByDateDesc(listVideos);

                        Bitmap bitmap = null;
                        long timeI = 0;
                        long timeV = 0;

                        if (listImages != null && listImages.size() > 0) {
                            timeI = listImages.get(0).getDateAdded();
                        }
                        if (listVideos != null && listVideos.size() > 0) {
                            timeV = listVideos.get(0).getDateAdded();
                        }

                        // An empty list counts as time 0; for example, an image at 5000 ms with no
                        // videos selects the image, while equal times, including two empty lists,
                        // leave the bitmap null.
                        if (timeI > timeV) {
                            bitmap = getImageThumbnail(listImages.get(0).getPath());
                        } else if (timeI < timeV) {
                            bitmap = getVideoThumbnail(listVideos.get(0).getPath());
                        }

                        final Bitmap finalBitmap = bitmap;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(finalBitmap);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 视频获取缩略图（本地视频）
     */
    public static Bitmap getVideoThumbnail(String videoPath) {
        // Takes a representative frame, scales it so the shorter side becomes 200 and crops the
        // centred square; for a 1920x1080 frame the scale is 200/1080 and the crop starts at
        // x=420. Any failure, including a null frame, is caught and returns null.
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime();
            int width = frame.getWidth();
            int height = frame.getHeight();
            Matrix matrix = new Matrix();
            if (width > height) {
                float scale = 200f / height;
                matrix.postScale(scale, scale);
                bitmap = Bitmap.createBitmap(frame, (width - height) / 2, 0, height, height, matrix, false);
            } else {
                float scale = 200f / width;
                matrix.postScale(scale, scale);
                bitmap = Bitmap.createBitmap(frame, 0, (height - width) / 2, width, width, matrix, false);
            }
            // The full-size frame is recycled once the scaled copy exists.
            frame.recycle();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // The retriever is released on every path, including after a failure.
                retriever.release();
            } catch (RuntimeException | java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Sorts in place, newest first, because the comparator puts o2 before o1; the list must not be
     * null.
     */
    public static void sortByDateDesc(List<MediaEntry> list) {
        Collections.sort(list, new Comparator<MediaEntry>() {
            public int compare(MediaEntry o1, MediaEntry o2) {
                Date date1 = new Date(o1.getDateAdded() * 1000);
                Date date2 = new Date(o2.getDateAdded() * 1000);
                return date2.compareTo(date1);
            }
        });
    }

}
