/*
 * Loads bitmaps and sound files from URLs through a two-level cache: an in-memory map keyed by
 * URL, or URL plus aspect ratio, in front of files named after the URL with every non-alphanumeric
 * character removed. Image requests pass from loadImage or loadImageWithAspect through
 * loadDefaultImage to loadCachedImage. That method reads the file when present, and otherwise
 * calls fetchImage and writes the result as PNG. Both decoders retry at growing sample sizes when
 * memory runs out. Sounds are stored raw under the app's files directory by downloadSound and
 * removed by clearSoundCache. loadCachedImage and downloadSound are synchronized on the class, so
 * their disk work never overlaps.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.minevel.common.MinevelLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MediaCache {

    /**
     * Keys are plain URLs from loadImage and URL-plus-ratio strings from loadImageWithAspect, so
     * one URL can be held in both forms.
     */
    private static Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * A null result is returned without being stored, so a later call tries disk and network
     * again.
     */
    static Bitmap loadImage(Context context, String url) throws IOException {
        Bitmap bitmap;
        if (bitmapCache.containsKey(url)) {
            MinevelLogger.d("download image with cache (memory cached): %s", url);
            bitmap = bitmapCache.get(url);
        } else {
            MinevelLogger.d("download image with cache (not memory cached): %s", url);
            bitmap = loadDefaultImage(context, url);
            if (bitmap == null) {
                return null;
            }
            bitmapCache.put(url, bitmap);
        }
        return bitmap;
    }

    static Bitmap loadImageWithAspect(Context context, String url, Float aspectRatio) throws IOException {
        Bitmap bitmap;
        // The ratio is appended as text, e.g. "a.png" with 1.5 gives key "a.png1.5", so each ratio
        // of one image is cached separately; only the padded bitmap is stored under it.
        String key = url + aspectRatio;
        if (bitmapCache.containsKey(key)) {
            MinevelLogger.d("download image with cache (cached): %s, %s", url, aspectRatio);
            bitmap = bitmapCache.get(key);
        } else {
            MinevelLogger.d("download image with cache (not cached): %s, %s", url, aspectRatio);
            bitmap = loadDefaultImage(context, url);
            if (bitmap != null) {
                bitmap = fitToAspect(bitmap, aspectRatio);
                bitmapCache.put(key, bitmap);
            } else {
                return null;
            }
        }
        return bitmap;
    }

    /**
     * Rejects null, empty or space-containing URLs before touching any file.
     */
    synchronized static Bitmap loadCachedImage(Context context, String url, String dir)
            throws IOException {

        if (url == null || url.isEmpty() || url.contains(" ")) {
            throw new IOException("Invalid image url: " + url);
        }
        String fileName = url.replaceAll("[^A-Za-z0-9]", "");
        File cacheLocation = getCacheDirectory(context, dir);
        File cacheFile = new File(cacheLocation.getAbsolutePath() + File.separator + fileName);
        // mkdir creates only the last directory level; if the cache folder cannot exist, the image
        // is fetched and returned without caching.
        if (cacheFile.getParentFile() == null ||
                (!cacheFile.getParentFile().exists() && !cacheFile.getParentFile().mkdir())) {
            MinevelLogger.d("download image (not to cache): %s (%s)", url, cacheFile);
            return fetchImage(url);
        }
        if (cacheFile.exists()) {
            // try from cache
            for (int i = 1; i <= 64; i = i * 2) {
                Bitmap img;
                // The stream is reopened on each pass because decodeStream consumes it.
                try (InputStream inputStream = new FileInputStream(cacheFile)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = i;
                    img = BitmapFactory.decodeStream(inputStream, null, options);
                    if (img == null) {
                        MinevelLogger.d("download image (cached) decode failed (no bitmap): %s", url);
                        return null;
                    } else if (img.getHeight() == 0 || img.getWidth() == 0) {
                        MinevelLogger.d("download image (cached) decode failed (invalid size): %s", url);
                        return null;
                    }
                    MinevelLogger.d("download image (cached): %dx%d, %d, %s", img.getWidth(), img.getHeight(), i, url);
                    return img;
                } catch (OutOfMemoryError outOfMemoryError) {
                    MinevelLogger.d(outOfMemoryError, "download image (cached) decode OOM: %d", i);
                } catch (Throwable throwable) {
                    MinevelLogger.d(throwable, "download image (cached) decode failed: %s", url);
                    return null;
                }
            }
            return null;
        }
        // Fetch failures throw from here, before any cache file is created.
        Bitmap img = fetchImage(url);
        try {
            // createNewFile is false when the file already exists or cannot be made; the bitmap is
            // still returned, just not written.
            if (!cacheFile.createNewFile()) {
                MinevelLogger.d("download image create cache failed: %s", cacheFile);
                return img;
            }
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                // PNG is lossless, so the quality argument has no effect; the file holds the
                // possibly subsampled bitmap, not the downloaded bytes.
                if (img.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    MinevelLogger.d("download image update cache: %dx%d, %s -> %s", img.getWidth(), img.getHeight(), url, cacheFile);
                } else {
                    MinevelLogger.d("download image update cache failed: %dx%d, %s -> %s", img.getWidth(), img.getHeight(), url, cacheFile);
                    // An empty or partial file would be read as the cache from then on.
                    cacheFile.delete();
                }
            }
            return img;
        } catch (Throwable throwable) {
            MinevelLogger.d(throwable, "download image update cache failed: %s", url);
            try {
                if (cacheFile.exists()) {
                    boolean ok = cacheFile.delete();
                    if (ok) {
                        MinevelLogger.d("delete file: %s", cacheFile);
                    } else {
                        MinevelLogger.d("delete file failed: %s", cacheFile);
                    }
                }
            } catch (Throwable t) {
                MinevelLogger.d(t, "delete file failed: %s", cacheFile);
            }
            throw new IOException(throwable);
        }
    }

    /**
     * Empties the same qgsdkres folder that getSoundPath and downloadSound use; list() is null
     * when the folder is missing or unreadable, which ends the call, and each delete is attempted
     * even if an earlier one failed.
     */
    public static void clearSoundCache(Context context) {
        File cacheLocation = new File(context.getFilesDir().getPath() + File.separator + "qgsdkres");
        String[] fileNames = cacheLocation.list();
        if (fileNames == null) {
            return;
        }
        for (String fileName : fileNames) {
            File cacheFile = new File(cacheLocation.getAbsolutePath() + File.separator + fileName);
            try {
                boolean ok = cacheFile.delete();
                if (ok) {
                    MinevelLogger.d("clear sound cache: %s", fileName);
                } else {
                    MinevelLogger.d("clear sound cache failed: %s", fileName);
                }
            } catch (Throwable t) {
                MinevelLogger.d(t, "clear sound cache failed: %s", fileName);
            }
        }
    }

    /**
     * All image loaders above share this cache subfolder.
     */
    static Bitmap loadDefaultImage(final Context context, final String url) throws IOException {
        return loadCachedImage(context, url, "qgsdk");
    }

    /**
     * Reads only from the disk cache, using the same file naming as loadCachedImage, and never
     * downloads. A missing or undecodable file, for which decodeFile yields null, ends in the
     * catch and returns null.
     */
    public static Bitmap readCachedImage(final Context context, final String url, String dir) {
        String fileName = url.replaceAll("[^A-Za-z0-9]", "");
        File cacheLocation = getCacheDirectory(context, dir);
        File cacheFile = new File(cacheLocation.getAbsolutePath() + File.separator + fileName);
        if (cacheFile.getParentFile() == null ||
                (!cacheFile.getParentFile().exists() && !cacheFile.getParentFile().mkdir())) {
            MinevelLogger.d("fetch image but invalid file: %s (%s)", url, cacheFile);
            return null;
        }
        try {
            Bitmap img = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            MinevelLogger.d("fetch image: %dx%d, %s -> %s", img.getWidth(), img.getHeight(), url, dir);
            return img;
        } catch (Throwable throwable) {
            MinevelLogger.d(throwable, "fetch image failed: %s -> %s", url, dir);
            return null;
        }
    }

    /**
     * Draws bmp centered on a new transparent width-by-height bitmap, e.g. a 100x50 image into
     * 100x100 gets topOffset 50 and is drawn at y=25. A source larger than the target gets offset
     * 0 and is cropped on the right and bottom. On OutOfMemoryError both image and target are
     * halved and the call recurses, so the result can be smaller than requested.
     */
    private static Bitmap padToSize(Bitmap bmp, int width, int height) {
        try {
            int leftOffset = (bmp.getWidth() < width) ? width - bmp.getWidth() : 0;
            int topOffset = (bmp.getHeight() < height) ? height - bmp.getHeight() : 0;
            Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ret);
            canvas.drawBitmap(bmp, leftOffset / 2f, topOffset / 2f, null);
            return ret;
        } catch (OutOfMemoryError outOfMemoryError) {
            // half the resolution if out of memory
            bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, true);
            return padToSize(bmp, width / 2, height / 2);
        }
    }

    static Bitmap passThrough(Bitmap bmp, Context context) {
        return bmp;
    }

    /**
     * Reaches reqRatio (width/height) by enlarging the canvas, not by scaling the image. For a
     * 100x100 image and ratio 2, 100*2 exceeds 100, so width becomes 200 with 50 padded columns on
     * each side. For ratio 0.5 the height becomes 100/0.5 = 200. Only exact float equality returns
     * the input unchanged.
     */
    private static Bitmap fitToAspect(Bitmap bmp, float reqRatio) {
        int pic_height = bmp.getHeight();
        int pic_width = bmp.getWidth();
        float presentAspectRatio = (float) pic_width / (float) pic_height;
        MinevelLogger.d("Aspect ratios required: %f present: %f", reqRatio, presentAspectRatio);
        MinevelLogger.d("image size: %dx%d", pic_width, pic_height);
        if (reqRatio == presentAspectRatio) {
            return bmp;
        }
        int target_width = pic_width;
        int target_height = pic_height;
        if (pic_height * reqRatio > pic_width) {
            target_width = (int) (pic_height * reqRatio);
        } else {
            target_height = (int) (pic_width / reqRatio);
        }
        MinevelLogger.d("final size: %dx%d", target_width, target_height);
        return padToSize(bmp, target_width, target_height);
    }

    /**
     * Scales to fit inside the target box keeping aspect ratio, caps each side at the original
     * size so nothing is enlarged, then pads to the target. For 200x400 into 300x300 the portrait
     * branch gives width 200*300/400=150 and height 300. The cap keeps 150x300, and padding
     * centers it with 75 on each side; integer division truncates.
     */
    private static Bitmap fitBitmap(Bitmap bitmap, int target_width, int target_height) {
        int pic_height = bitmap.getHeight();
        int pic_width = bitmap.getWidth();
        int scaled_width;
        int scaled_height;
        // Portrait images fit height first and fall back to fitting width if that overflows;
        // landscape and square images do the reverse.
        if (pic_height > pic_width) {
            scaled_width = pic_width * target_height / pic_height;
            if (scaled_width > target_width) {
                scaled_height = pic_height * target_width / pic_width;
                scaled_width = target_width;
            } else {
                scaled_height = target_height;
            }
        } else {
            scaled_height = pic_height * target_width / pic_width;
            if (scaled_height > target_height) {
                scaled_width = pic_width * target_height / pic_height;
                scaled_height = target_height;
            } else {
                scaled_width = target_width;
            }
        }
        try {
            bitmap = Bitmap.createScaledBitmap(bitmap, scaled_width, scaled_height, true);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.min(scaled_width, pic_width),
                    Math.min(scaled_height, pic_height), true);
        } catch (Error e) {
            MinevelLogger.d(e, "Error");
        }
        return padToSize(bitmap, target_width, target_height);
    }

    private static Bitmap fetchImage(String url) throws IOException {
        byte[] data;
        // Any download problem, including an empty body, is rethrown as an IOException carrying
        // only the URL text.
        try {
            data = BundleUtil.downloadWithRetry(url);
            if (data.length == 0) {
                MinevelLogger.d("download image but no data: %s", url);
                throw new IOException("Fetch image failed: " + url);
            }
        } catch (Throwable throwable) {
            MinevelLogger.d(throwable, "download image failed: %s", url);
            throw new IOException("Fetch image failed: " + url);
        }
        // Uses the same sample-size ladder as the disk read, but a null or zero-sized decode
        // throws inside the try, lands in the Throwable catch and breaks. Every failure therefore
        // ends in the IOException below rather than returning null.
        for (int i = 1; i <= 64; i = i * 2) {
            Bitmap img;
            try (InputStream inputStream = new ByteArrayInputStream(data)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = i;
                img = BitmapFactory.decodeStream(inputStream, null, options);
                if (img == null) {
                    MinevelLogger.d("download image decode failed (no bitmap): %s", url);
                    throw new IOException("Fetch image failed: " + url);
                } else if (img.getHeight() == 0 || img.getWidth() == 0) {
                    MinevelLogger.d("download image decode failed (invalid size): %s", url);
                    throw new IOException("Fetch image failed: " + url);
                }
                MinevelLogger.d("download image: %dx%d, %d, %s", img.getWidth(), img.getHeight(), i, url);
                return img;
            } catch (OutOfMemoryError outOfMemoryError) {
                MinevelLogger.d(outOfMemoryError, "download image decode OOM: %d", i);
            } catch (Throwable throwable) {
                MinevelLogger.d(throwable, "download image decode failed: %s", url);
                break;
            }
        }
        throw new IOException("Fetch image failed: " + url);
    }

    /**
     * Returns true if the sound file already exists or was written, and false when the download
     * body is empty; an existing file is never re-downloaded or inspected.
     */
    synchronized static boolean downloadSound(Context context, String url) throws IOException {
        if (url == null || url.isEmpty() || url.contains(" ")) {
            throw new IOException("Invalid sound url: " + url);
        }
        // getSoundPath repeats the URL check and places the file under the app's files directory,
        // not its cache directory.
        File sound = new File(getSoundPath(context, url));
        if (sound.getParentFile() == null ||
                (!sound.getParentFile().exists() && !sound.getParentFile().mkdir())) {
            MinevelLogger.d("download sound but invalid directory: %s, %s", url, sound);
            throw new IOException("Invalid directory: " + sound);
        }
        if (sound.exists()) {
            // try from cache
            MinevelLogger.d("download sound (cached): %s, %s", url, sound);
            return true;
        }
        boolean created;
        try {
            byte[] data = BundleUtil.downloadWithRetry(url);
            if (data.length == 0) {
                MinevelLogger.d("download sound but no data: %s", url);
                return false;
            }
            try (InputStream inputStream = new ByteArrayInputStream(data)) {
                created = sound.createNewFile();
                if (created) {
                    try (FileOutputStream outputStream = new FileOutputStream(sound)) {
                        int read;
                        // Copies the in-memory bytes to the file in 8 KB chunks.
                        byte[] buffer = new byte[8192];
                        while ((read = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, read);
                        }
                        MinevelLogger.d("download sound success: %s, %s", url, sound);
                    }
                } else {
                    MinevelLogger.d("download sound create file failed: %s, %s", url, sound);
                }
            }
        } catch (Throwable throwable) {
            // Removes any partial file so the next call does not mistake it for a finished cached
            // sound.
            MinevelLogger.d(throwable, "download sound failed: %s", url);
            try {
                if (sound.exists()) {
                    boolean ok = sound.delete();
                    if (ok) {
                        MinevelLogger.d("delete file: %s", sound);
                    } else {
                        MinevelLogger.d("delete file failed: %s", sound);
                    }
                }
            } catch (Throwable t) {
                MinevelLogger.d(t, "delete file failed: %s", sound);
            }
            throw new IOException(throwable);
        }
        // thrown outside the handler above, so the existing file is left in place
        if (!created) {
            throw new IOException("Download sound failed: " + url);
        }
        return true;
    }

    /**
     * Prefers the app's external cache when external storage is mounted or built in and that
     * directory is available, and otherwise uses the internal cache. The dir subfolder is only
     * named here; callers create it.
     */
    private static File getCacheDirectory(Context context, String dir) {
        boolean isExternalStorageAvailable =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                        !Environment.isExternalStorageRemovable();
        File cacheDirectory = isExternalStorageAvailable && context.getExternalCacheDir() != null ?
                context.getExternalCacheDir() : context.getCacheDir();
        return new File(cacheDirectory.getPath() + File.separator + dir);
    }

    static String getSoundPath(Context context, String url) throws IOException {
        if (url == null || url.isEmpty() || url.contains(" ")) {
            throw new IOException("Invalid sound url: " + url);
        }
        String fileName = url.replaceAll("[^A-Za-z0-9]", "");
        File cacheLocation = new File(context.getFilesDir().getPath() + File.separator + "qgsdkres");
        return cacheLocation.getAbsolutePath() + File.separator + fileName;
    }

    /**
     * Builds a content URI with authority "<package>.qgsdk.fileprovider"; FileProvider throws
     * IllegalArgumentException unless that authority is declared and the path lies inside one of
     * its configured roots.
     */
    static Uri getFileUri(Context context, String imagePath) {
        File image = new File(imagePath);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".qgsdk.fileprovider", image);
    }
}
