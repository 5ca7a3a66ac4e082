/*
 * Lists the device's videos from MediaStore with name and m:ss length. When one is tapped, it
 * checks the length against the limits on GPVideoModule. If the video is too long, it is shortened
 * by copying its samples into a new MP4 without re-encoding. The activity then finishes with the
 * path of the chosen or shortened file.
 */
package com.android.HelloH5.videoeditor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.HelloH5.videoeditor.utils.VideoUtil;

import io.dcloud.uniplugin.GPVideoModule;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 视频相册与剪辑：列出设备上的视频，选中的视频按 GPVideoModule 的时长限制处理后，
 * 以 RESULT_OK 和 "outputPath" 返回。
 */
public class VideoAlbumActivity extends Activity {
    private final List<Map<String, Object>> videos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The projection's order fixes the column indexes 0, 1 and 2 read below.
        String[] projection = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)) {
            // A null cursor skips the loop, which leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                long duration = cursor.getLong(1);
                Map<String, Object> video = new HashMap<>();
                video.put("name", cursor.getString(0));
                // Duration is in milliseconds; for example, 125000 gives 125000 / 60000 = 2 and
                // 125000 / 1000 % 60 = 5, so "2:05".
                video.put("length", String.format(Locale.US, "%d:%02d", duration / 60000, duration / 1000 % 60));
                video.put("duration", duration);
                video.put("path", cursor.getString(2));
                videos.add(video);
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new SimpleAdapter(this, videos, android.R.layout.simple_list_item_2,
                new String[]{"name", "length"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // The position indexes the same list the adapter shows, so the tapped row maps to its
        // video.
        listView.setOnItemClickListener((parent, view, position, id) -> pick(videos.get(position)));
        setContentView(listView);
    }

    /**
     * 短于 minDuration：提示并留在列表；长于 maxDuration：截取前 maxDuration 秒；否则原样使用
     */
    private void pick(Map<String, Object> video) {
        // Durations are in milliseconds and the limits are in seconds, hence the factor of 1000;
        // with minDuration 3, a 2500 ms video is refused.
        long duration = (Long) video.get("duration");
        String path = (String) video.get("path");
        Float minDuration = GPVideoModule.minDuration;
        Float maxDuration = GPVideoModule.maxDuration;
        if (minDuration != null && duration < minDuration * 1000) {
            Toast.makeText(this, "视频时长不能少于" + minDuration + "秒", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            if (maxDuration != null && duration > maxDuration * 1000) {
                // Seconds are converted to microseconds for sample times; for example, maxDuration
                // 15 gives 15,000,000.
                path = cut(path, (long) (maxDuration * 1000000));
            }
        } catch (IOException | RuntimeException e) {
            // On failure, no result is set and the list stays open.
            Toast.makeText(this, "视频剪辑失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("outputPath", path));
        finish();
    }

    /**
     * 不重新编码，把 endUs 之前的数据复制到新文件
     */
    private String cut(String path, long endUs) throws IOException {
        // Each cut gets a new file named with the current time, in the app's videoeditor/video
        // directory.
        File out = new File(VideoUtil.getSaveEditThumbnailDir(this, "video"), "edit_" + System.currentTimeMillis() + ".mp4");
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(path);
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // tracks maps each extractor track index to its muxer track index. Every track is
            // selected, so samples from all tracks come back interleaved.
            int[] tracks = new int[extractor.getTrackCount()];
            // The buffer is at least 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE of any
            // track.
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                tracks[i] = muxer.addTrack(format);
                extractor.selectTrack(i);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            // MediaMuxer takes tracks only before start, so start follows the loop that adds them
            // all.
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int size;
            // Copying ends when readSampleData returns -1 at the end of the data, or at the first
            // sample, in read order, whose time is past endUs.
            while ((size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= endUs) {
                info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            // stop() finishes writing the MP4. The finally block releases the extractor, and the
            // muxer too if it was created, even when an exception is thrown.
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
        return out.getPath();
    }
}
