/*
 * Drives the video editor flow end to end. The module asks for storage permission and starts the
 * album activity for a result; the album lists videos from the media store; the picked video
 * travels back to the page and on to JS. Tests add videos to the media store with addVideo, open
 * the album with openAlbum, choose a row with pick, and replay the album's result with
 * returnToPage. They must run in that order, since each step reads the activity the one before
 * started or finished. Duration limits come from the JSON passed to openVideoEditor, in seconds.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.android.HelloH5.videoeditor.ui.activity.VideoAlbumActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Map;

public class GPVideoModuleTest extends PageTestBase {
    /**
     * Both storage permissions. openAlbum grants them together, and the refusal test denies them
     * together.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** A video in the media store; returns its file's path. */
    private String addVideo(String name, long durationMs) {
        // Only the name, the duration in milliseconds and the folder are set. The store fills in
        // the file path, which is read back from its DATA column.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies");
        Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** Opens the editor with the limits and returns the album it started. */
    private VideoAlbumActivity openAlbum(String limits) {
        // With storage already granted, the module starts the album directly. peek leaves that
        // start request queued for returnToPage to take later, and its intent builds the album as
        // the host would.
        grant(STORAGE);
        page.videoModule.openVideoEditor(JSON.parseObject(limits), page.callback("openVideoEditor"));
        Intent intent = shadowOf(page).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(VideoAlbumActivity.class, intent).setup().get();
    }

    /** Picks the album's row whose first line is the name. */
    @SuppressWarnings("unchecked")
    private void pick(VideoAlbumActivity album, String name) {
        // The album's list is the first child of its content view. Each item is a map holding at
        // least name and length.
        ListView list = (ListView) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((Map<String, Object>) list.getItemAtPosition(i)).get("name"))) {
                // Clicks every row with a matching name, passing no view.
                list.performItemClick(null, i, i);
            }
        }
    }

    /** The album's result, as the host hands it to the module. */
    private void returnToPage(VideoAlbumActivity album) {
        // Takes the queued album start request and replays the album's result code and intent to
        // the page, as if the album had returned.
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(request, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
    }

    @Test
    public void openVideoEditorReturnsThePickedVideoCutToMaxDuration() {
        addVideo("short.mp4", 4000);
        String longVideo = addVideo("long.mp4", 20000);
        // Only the long video gets a readable track in the shadow extractor, since it is the one
        // that gets cut.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 16, 16);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(longVideo), format, new byte[]{1, 2, 3, 4});
        VideoAlbumActivity album = openAlbum("{\"minDuration\":3,\"maxDuration\":10}");
        ListView list = (ListView) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
        // Both videos are listed whatever the limits. The length shows as minutes:seconds, so
        // 20000 ms reads 0:20.
        assertEquals(2, list.getCount());
        assertEquals("0:20", ((Map<?, ?>) list.getItemAtPosition(1)).get("length"));

        pick(album, "long.mp4");
        // Picking a valid video finishes the album at once.
        assertTrue(album.isFinishing());
        returnToPage(album);

        String outputPath = (String) page.receivedAs("openVideoEditor").get(0);
        // 20 s exceeds maxDuration 10, so JS gets a new, non-empty file under videoeditor/video in
        // the app's external files directory instead of the source path.
        assertNotEquals(longVideo, outputPath);
        assertTrue(new File(outputPath).length() > 0);
        assertEquals(new File(app.getExternalFilesDir(null), "videoeditor/video").getPath(), new File(outputPath).getParent());
    }

    @Test
    public void aVideoWithinTheLimitsIsReturnedAsItIs() {
        // 6 s meets minDuration 3 and no maximum is set, so the original path comes back
        // unchanged.
        String video = addVideo("ok.mp4", 6000);
        VideoAlbumActivity album = openAlbum("{\"minDuration\":3}");
        pick(album, "ok.mp4");
        returnToPage(album);
        assertEquals(video, page.receivedAs("openVideoEditor").get(0));
    }

    @Test
    public void aTooShortVideoIsRefusedAndTheListStays() {
        // 2 s is below the 3 s minimum. The album stays open, and a toast gives the limit
        // formatted as 3.0 seconds.
        addVideo("short.mp4", 2000);
        VideoAlbumActivity album = openAlbum("{\"minDuration\":3,\"maxDuration\":10}");
        pick(album, "short.mp4");
        assertFalse(album.isFinishing());
        assertEquals("视频时长不能少于3.0秒", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedStoragePermissionShowsAToastAndOpensNothing() {
        // Storage is not granted, so the module first launches the system permission request.
        // Replaying it with both permissions denied, under the platform's extra names, shows the
        // refusal toast and starts no album.
        page.videoModule.openVideoEditor(JSON.parseObject("{}"), page.callback("openVideoEditor"));
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        assertEquals("给点权限行不行？", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivityForResult());
    }

    @Test
    public void backFromTheAlbumGivesJsNothing() {
        VideoAlbumActivity album = openAlbum("{}");
        // Back leaves the result code as canceled, and the page then answers JS nothing.
        album.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(album).getResultCode());
        returnToPage(album);
        assertTrue(page.receivedAs("openVideoEditor").isEmpty());
    }

    @Test
    public void testFunctionsAnswerSuccess() {
        // testAsyncFunc answers its callback with code success, and testSyncFunc returns a map
        // with the same code directly.
        page.videoModule.testAsyncFunc(null, page.callback("testAsyncFunc"));
        assertEquals("{\"code\":\"success\"}", page.receivedAs("testAsyncFunc").get(0).toString());
        assertEquals("success", page.videoModule.testSyncFunc().get("code"));
    }
}
