/*
 * Builds the path videoeditor/<name> under the app's external files directory, creates the
 * directories, and returns the path.
 */
package com.android.HelloH5.videoeditor.utils;

import android.content.Context;

import java.io.File;

public class VideoUtil {

    /**
     * 视频编辑的目录 name（如封面图 "pic"），位于应用自己的目录下，不存在时创建
     */
    public static String getSaveEditThumbnailDir(Context context, String name) {
        File dir = new File(context.getExternalFilesDir(null), "videoeditor/" + name);
        dir.mkdirs();
        return dir.getPath();
    }
}
