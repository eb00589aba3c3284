/*
 * Keeps the app's pictures as JPEG files in a private "pictures" folder under the files directory
 * and serves them to the UI. Saves, thumbnail reads and single-image reads go through
 * inBackground: the work runs on one shared worker thread, and the result is posted to the UI
 * thread only if the activity, passed by WeakReference, is still alive and not finishing.
 * writeJpeg starts each file name with the save time, which getInternalBitmapThumbs relies on to
 * list the newest first. Pictures are shared through a FileProvider, and a public copy can be
 * written to Pictures/BarkCam and indexed by the media scanner.
 */
package co.torrotor.barkcam.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import co.torrotor.barkcam.BarkApplication;
import co.torrotor.barkcam.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's picture storage: a private folder of JPEGs, their gallery thumbnails, sharing, and
 * copies in the public Pictures folder.
 */
public class BitmapUtil {
    private static final String TAG = BitmapUtil.class.getSimpleName();
    /**
     * A subfolder of getFilesDir, which only this app can read.
     */
    private static final String PICTURES_FOLDER = "pictures";
    private static final String PUBLIC_FOLDER = "BarkCam";
    /**
     * Quality out of 100, used for both the private and the public copies.
     */
    private static final int JPEG_QUALITY = 95;
    /**
     * One worker, so saves and reads run in the order they were asked for.
     */
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    private BitmapUtil() { }

    /**
     * Called on the UI thread with the path of the written file and the same bitmap that was
     * saved, not one read back from the file.
     */
    public interface OnPictureSavedListener {
        void onPictureSaved(String path, Bitmap picture);
    }

    /**
     * paths and images are parallel lists, so the same index is the same picture. onNoImagesFound
     * is called instead when no file could be decoded.
     */
    public interface GalleryImageListener {
        void onGalleryImagesReceived(List<String> paths, List<Bitmap> images);

        void onNoImagesFound();
    }

    public interface ImageListener {
        void onImageReceived(Bitmap image);
    }

    /**
     * What a background job hands to the UI thread.
     */
    private interface Delivery<T> {
        void deliver(T result);
    }

    /**
     * In pixels, taken from the current display metrics, so the value changes with rotation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float convertDpToPixel(Context context, float dp) {
        // Example: 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Scales the picture down, aspect kept, so that its shorter side fills one gallery cell.
     */
    public static Bitmap rescaleToThumb(Context context, Bitmap bitmap) {
        int cell = context.getResources().getDimensionPixelSize(R.dimen.gallery_cell_size);
        // Example: a 200 px cell and a 4000x3000 picture give a scale of 200/3000, so the result
        // is 267x200.
        float scale = (float) cell / Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A picture whose shorter side is already no larger than a cell is returned as the same
        // object, not scaled up.
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    public static void deleteImageFromPath(String path) {
        // A failure is only logged; the caller is not told.
        if (!new File(path).delete()) {
            BarkLog.w(TAG, "Could not delete " + path);
        }
    }

    /**
     * Offers the picture to other apps through the FileProvider, with read access granted.
     */
    public static void shareImage(Activity activity, String path) {
        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // declared in the manifest whose paths cover this file.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag the receiving app could not open the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
    }

    /**
     * A file: Uri gives its path, a content: Uri its _data column; otherwise the stream is copied
     * into the cache folder.
     */
    public static String getImagePathFromUri(Context context, Uri uri) {
        // A Uri with no scheme is treated as a plain path.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // An empty cursor makes moveToFirst return false, and the code falls through to the
            // copy.
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // A missing column or a null value also falls through to the copy.
                if (column >= 0 && !cursor.isNull(column)) {
                    return cursor.getString(column);
                }
            }
        } catch (Exception e) {
            // Providers that have no _data column may refuse the query; the copy below serves.
            BarkLog.w(TAG, "No _data for " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The current time in the name keeps copies made at different times from overwriting each
        // other.
        File copy = new File(context.getCacheDir(), "shared_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB blocks until read returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            BarkLog.e(TAG, "Could not copy " + uri, e);
        }
        return copy.getAbsolutePath();
    }

    /**
     * Writes a JPEG copy into the public Pictures folder and has the media scanner index it.
     */
    public static void saveToExternalStorage(Bitmap bitmap) {
        // Pictures/BarkCam on shared storage. If the folder cannot be made, createTempFile throws
        // and the error is logged.
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), PUBLIC_FOLDER);
        try {
            folder.mkdirs();
            // Unlike the internal save, this runs on the calling thread.
            File file = writeJpeg(folder, bitmap);
            // Scanning makes the file appear in gallery apps; no completion callback is passed.
            MediaScannerConnection.scanFile(BarkApplication.getInstance(),
                    new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        } catch (IOException e) {
            BarkLog.e(TAG, "Could not save to " + folder, e);
        }
    }

    public static void saveToInternalStorage(final WeakReference<Activity> activity,
                                             final Bitmap bitmap,
                                             final OnPictureSavedListener listener) {
        // The folder is resolved on the calling thread before the work is queued, so
        // activity.get() must be non-null at this point.
        final File folder = picturesFolder(activity.get());
        inBackground(activity, new Callable<String>() {
            @Override
            public String call() throws IOException {
                // The bitmap is compressed later on the worker, so the caller must not change or
                // recycle it in the meantime.
                return writeJpeg(folder, bitmap).getAbsolutePath();
            }
        }, new Delivery<String>() {
            @Override
            public void deliver(String path) {
                listener.onPictureSaved(path, bitmap);
            }
        });
    }

    /**
     * Reads every saved picture, newest first, as gallery thumbnails.
     */
    public static void getInternalBitmapThumbs(final WeakReference<Activity> activity,
                                               final GalleryImageListener listener) {
        // The application context is used so the worker thread does not hold the activity; the
        // activity must still be alive when this is called.
        final Context context = activity.get().getApplicationContext();
        final File folder = picturesFolder(context);
        // Filled on the worker and read on the UI thread only after the work has returned.
        final List<String> paths = new ArrayList<>();
        inBackground(activity, new Callable<List<Bitmap>>() {
            @Override
            public List<Bitmap> call() {
                File[] files = folder.listFiles();
                List<Bitmap> thumbs = new ArrayList<>();
                if (files == null) {
                    return thumbs;
                }
                // Names start with the time they were saved, so the name orders them.
                Arrays.sort(files, Collections.reverseOrder());
                for (File file : files) {
                    // Files that do not decode are skipped; the path and the thumbnail are added
                    // together so the two lists stay in step.
                    Bitmap thumb = decodeThumb(context, file.getAbsolutePath());
                    if (thumb != null) {
                        paths.add(file.getAbsolutePath());
                        thumbs.add(thumb);
                    }
                }
                return thumbs;
            }
        }, new Delivery<List<Bitmap>>() {
            @Override
            public void deliver(List<Bitmap> thumbs) {
                // Empty when the folder is missing, when it holds no files, and when none of its
                // files decode.
                if (thumbs.isEmpty()) {
                    listener.onNoImagesFound();
                } else {
                    listener.onGalleryImagesReceived(paths, thumbs);
                }
            }
        });
    }

    public static void getImageFromPath(final WeakReference<Activity> activity, final String path,
                                        final ImageListener listener) {
        inBackground(activity, new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws IOException {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                // decodeFile returns null for a missing or non-image file; throwing here means the
                // listener is never called in that case.
                if (bitmap == null) {
                    throw new IOException("Not a picture: " + path);
                }
                return bitmap;
            }
        }, new Delivery<Bitmap>() {
            @Override
            public void deliver(Bitmap bitmap) {
                listener.onImageReceived(bitmap);
            }
        });
    }

    private static File picturesFolder(Context context) {
        File folder = new File(context.getFilesDir(), PICTURES_FOLDER);
        // mkdirs fails harmlessly when the folder already exists.
        folder.mkdirs();
        return folder;
    }

    private static File writeJpeg(File folder, Bitmap bitmap) throws IOException {
        // createTempFile puts a unique part between the prefix and the suffix, so two saves in the
        // same millisecond still get different files, while the time prefix keeps them in order.
        File file = File.createTempFile(System.currentTimeMillis() + "_", ".jpg", folder);
        // try-with-resources closes the stream even if compress throws.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        }
        return file;
    }

    /**
     * Decodes at the smallest power-of-two sample that still fills a gallery cell.
     */
    private static Bitmap decodeThumb(Context context, String path) {
        int cell = context.getResources().getDimensionPixelSize(R.dimen.gallery_cell_size);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass reads the picture's size without allocating its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample while half the current size still fills a cell. Example: a 4000x3000
        // file with a 200 px cell gives 2, 4, then 8, and stops because 3000/16 = 187 is less than
        // 200. The decode is then about 500x375, and rescaleToThumb brings it down to 267x200.
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= cell) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Null when the file is not a decodable image.
        return bitmap == null ? null : rescaleToThumb(context, bitmap);
    }

    /**
     * Runs the work on the worker thread, then delivers its result on the UI thread, unless the
     * activity is gone or finishing by then, or the work failed.
     */
    private static <T> void inBackground(final WeakReference<Activity> activity,
                                         final Callable<T> work, final Delivery<T> delivery) {
        // Every job goes to the same single thread, so a save queued before a gallery read is
        // written before that read lists the folder.
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                final T result;
                try {
                    result = work.call();
                } catch (Exception e) {
                    // A failed job is logged and dropped, and its listener is never called.
                    BarkLog.e(TAG, "Background work failed", e);
                    return;
                }
                Activity current = activity.get();
                // Skips posting to the UI thread when the activity has already been collected.
                if (current == null) {
                    return;
                }
                current.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity current = activity.get();
                        // Checked again on the UI thread, because the activity can be finished or
                        // collected between posting and running.
                        if (current != null && !current.isFinishing()) {
                            delivery.deliver(result);
                        }
                    }
                });
            }
        });
    }
}
