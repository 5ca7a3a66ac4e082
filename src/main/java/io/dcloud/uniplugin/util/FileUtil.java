/*
 * Writes a captured bitmap to storage by one of three routes and returns the resulting path. The
 * first uses the app's files directory, the second a plain directory path followed by an optional
 * media scan, and the third a MediaStore insert whose stored path is read back. Every route
 * compresses at quality 100, and the caller picks which one applies. The MediaStore route relies
 * on RELATIVE_PATH, a column that exists only from Android Q onward.
 */
package io.dcloud.uniplugin.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import io.dcloud.common.util.ReflectUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 照片保存：应用私有目录、Android Q 以下的公共目录、Android Q 及以上的 MediaStore。
 */
public class FileUtil {

    /**
     * 通知系统扫描文件，使其出现在相册中
     */
    public static void scanMediaFile(Context context, String path) {
        // A null MIME type lets the scanner infer it, and a null callback means no one is told
        // when the scan completes.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * 保存到应用自己的 files 目录
     */
    public static String saveSandBox(Bitmap bitmap) throws IOException {
        // The name differs between saves only by the millisecond timestamp, and the file is always
        // JPEG whatever the bitmap holds.
        File file = new File(ReflectUtils.getApplicationContext().getFilesDir(), "lq_img_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    /**
     * 保存到公共目录 savePath 下的 fileName.format，保存到相册时扫描该文件
     */
    public static String saveFileUnderAndroidQ(Context context, Bitmap bitmap, String fileName, String format, String savePath, boolean isSave2Album) throws IOException {
        File dir = new File(savePath);
        // The mkdirs result is ignored: if the directory cannot be created, the FileOutputStream
        // below throws and the IOException reaches the caller.
        dir.mkdirs();
        File file = new File(dir, fileName + "." + format);
        try (OutputStream out = new FileOutputStream(file)) {
            // Only "png", in any case, selects PNG; any other format string, such as "webp", is
            // still written as JPEG under a name ending in that format.
            bitmap.compress("png".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        if (isSave2Album) {
            scanMediaFile(context, file.getPath());
        }
        return file.getPath();
    }

    /**
     * 通过 MediaStore 保存到 savePath（外部存储下的相对路径）
     *
     * @return 保存后的文件路径
     */
    public static String saveFileOnAndroidQ(Context context, String savePath, String fileName, Bitmap bitmap, boolean isSave2Album) throws IOException {
        String root = Environment.getExternalStorageDirectory().getPath();
        // MediaStore needs a path relative to external storage: with root /storage/emulated/0, a
        // savePath of /storage/emulated/0/DCIM/Cam becomes DCIM/Cam, and any path outside root
        // falls back to Pictures.
        String relativePath = savePath.startsWith(root + "/") ? savePath.substring(root.length() + 1) : Environment.DIRECTORY_PICTURES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider refuses the row, so that case is raised as an
        // IOException like the other write failures.
        if (uri == null) {
            throw new IOException("MediaStore insert failed");
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The DATA column gives the absolute path the provider actually used, which may differ
        // from the requested name; when it is unavailable, the requested location is rebuilt
        // instead.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        return new File(savePath, fileName + ".jpg").getPath();
    }
}
