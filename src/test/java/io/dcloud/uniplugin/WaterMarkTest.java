/*
 * Checks the four watermark kinds the page camera places in its watermark root: image, table, tag
 * and text, each set from JS data. The tests show that a repeated call updates views in place and
 * a shorter list drops the extra views. Empty or null data removes that kind. A click reports the
 * item's type, index and data to JS. A taken photo has the marks drawn in, and the marks turn with
 * the device. Image views are tagged img plus their index and tag views tag plus their index,
 * which is how the tests find them.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniplugin.example.Device;
import io.dcloud.uniplugin.view.watermark.image.WaterMark4Image;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;
import io.dcloud.uniplugin.view.watermark.tag.WaterMark4Tag;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Native graphics make bitmaps really encode, decode and draw, which the PNG data and the photo
 * pixel checks rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaterMarkTest extends PageTestBase {

    private ViewGroup root() {
        return page.findViewById(R.id.mWaterMarkRootView);
    }

    /**
     * Arguments alternate key then value, and each key must be a String. An odd count fails on the
     * last key.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Encodes a 10 x 10 PNG of one colour as a data URI, the form the image watermark reads from
     * base64.
     */
    private static String pngBase64(int color) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void imageWaterMarkIsAddedUpdatedInPlaceAndRemoved() {
        // The second call changes only width. It must reuse the same view, leaving one child in
        // the root and one image inside it.
        Map<String, Object> image = map("base64", pngBase64(Color.RED), "width", 40, "height", 20);
        page.camera.setImageWaterMark(Collections.singletonList(image));
        WaterMark4Image view = (WaterMark4Image) root().findViewWithTag("img0");
        image.put("width", 60);
        page.camera.setImageWaterMark(Collections.singletonList(image));

        assertEquals(1, root().getChildCount());
        assertSame(view, root().getChildAt(0));
        assertEquals(1, view.getChildCount());
        // The view's width is the given width plus 4, so 60 gives 64. Once width is removed, it
        // falls back to WRAP_CONTENT.
        assertEquals(60 + 4, view.getLayoutParams().width);
        image.remove("width");
        page.camera.setImageWaterMark(Collections.singletonList(image));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.getLayoutParams().width);
        // null removes the image watermark entirely.
        page.camera.setImageWaterMark(null);
        assertEquals(0, root().getChildCount());
    }

    @Test
    public void tableWaterMarkShowsAtMostSixRowsOfEightColumnsWithItsDefaults() {
        // Nine columns and seven rows exceed the limits, so only eight columns and six rows are
        // shown.
        List<Map<String, Object>> columns = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            columns.add(map("key", "c" + i, "unit", "g", "tagKey", "color"));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Each row has a value only in c0, and carries a color under the key that every column
            // names as its tagKey.
            rows.add(map("c0", i, "color", "#FF00FF00"));
        }
        Map<String, Object> table = map("columns", columns, "data", rows);
        page.camera.setTableWaterMark(table);
        // Setting the same table twice still leaves a single table in the root.
        page.camera.setTableWaterMark(table);

        // newInstance yields the table the page already shows; its panel reflects the later footer
        // update.
        WaterMark4Table view = WaterMark4Table.newInstance(page);
        assertEquals(1, root().getChildCount());
        LinearLayout panel = (LinearLayout) view.getChildAt(0);
        // One title row plus six data rows. The title text defaults to the fixed string asserted
        // next.
        assertEquals(1 + 6, panel.getChildCount());
        assertEquals("标题", ((TextView) panel.getChildAt(0)).getText().toString());
        LinearLayout firstRow = (LinearLayout) panel.getChildAt(1);
        assertEquals(8, firstRow.getChildCount());
        // The first cell shows the value 0 with the column's unit g appended.
        assertEquals("0g", ((TextView) firstRow.getChildAt(0)).getText().toString());

        // With the title off and the footer on, the panel still has seven children, and the footer
        // "end" is now last, at index 6.
        table.put("title", map("flag", false));
        table.put("footer", map("flag", true, "text", "end"));
        page.camera.setTableWaterMark(table);
        assertEquals("end", ((TextView) panel.getChildAt(6)).getText().toString());
        // An empty map removes the table.
        page.camera.setTableWaterMark(new HashMap<>());
        assertEquals(0, root().getChildCount());
    }

    @Test
    public void tagWaterMarksAreOneViewPerItemUpdatedInPlaceAndRemoved() {
        page.camera.setTagWaterMark(Arrays.asList(map("title", "A"), map("title", "B")));
        WaterMark4Tag first = (WaterMark4Tag) root().findViewWithTag("tag0");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) first.getLayoutParams();
        // With no style, a tag aligns to the parent's left and top.
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_LEFT) & params.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        // alignLeft and alignTop set to false move the tag to the right and bottom. x then becomes
        // the right margin, 7.
        Map<String, Object> style = map("alignLeft", false, "alignTop", false, "x", 7);
        // The new first item reuses the view tagged tag0 and only replaces its title.
        page.camera.setTagWaterMark(Arrays.asList(map("title", "C", "style", style), map("title", "B")));

        assertEquals(2, root().getChildCount());
        assertSame(first, root().findViewWithTag("tag0"));
        assertEquals("C", ((TextView) first.getChildAt(0)).getText().toString());
        params = (RelativeLayout.LayoutParams) first.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) & params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_LEFT));
        assertEquals(7, params.rightMargin);
        // An empty list removes every tag.
        page.camera.setTagWaterMark(new ArrayList<>());
        assertEquals(0, root().getChildCount());
    }

    @Test
    public void imageAndTagListsThatGrowAndShrinkShowOneViewPerItemAndClickTheirOwnData() {
        Map<String, Object> image = map("base64", pngBase64(Color.RED));
        // Growing from one image to two and from two tags to three gives five views, and each new
        // item gets the next indexed tag.
        page.camera.setImageWaterMark(Collections.singletonList(image));
        page.camera.setImageWaterMark(Arrays.asList(image, map("base64", pngBase64(Color.BLUE))));
        page.camera.setTagWaterMark(Arrays.asList(map("title", "Inspected"), map("title", "Late")));
        page.camera.setTagWaterMark(Arrays.asList(map("title", "A"), map("title", "B"), map("title", "C")));
        assertEquals(5, root().getChildCount());
        assertEquals("C", ((TextView) ((ViewGroup) root().findViewWithTag("tag2")).getChildAt(0)).getText().toString());

        Map<String, Object> ok = map("title", "Ok");
        // Shrinking to two tags and one image leaves three views, dropping tag2 and img1. Clicks
        // report type 4 for a tag and 2 for an image, with the index and the very map passed in.
        page.camera.setTagWaterMark(Arrays.asList(map("title", "A"), ok));
        page.camera.setImageWaterMark(Collections.singletonList(image));
        assertEquals(3, root().getChildCount());
        assertNull(root().findViewWithTag("tag2"));
        assertNull(root().findViewWithTag("img1"));
        root().findViewWithTag("tag1").performClick();
        root().findViewWithTag("img0").performClick();
        assertEquals(Arrays.asList(map("type", 4, "index", 1, "data", ok), map("type", 2, "index", 0, "data", image)),
                page.receivedAs("onWaterMarkClick"));
    }

    @Test
    public void textWaterMarkListsItsRowsAndIsRemovedWithEmptyData() {
        // A row shows "key: value"; a row with an empty key shows its value alone.
        List<Map<String, Object>> rows = new ArrayList<>(Arrays.asList(map("key", "Site", "value", "North"), map("key", "", "value", "Day 3")));
        page.camera.setTextWaterMark(map("data", rows));
        // The text list lays out on the main looper, so the looper is idled before its children
        // are read.
        ShadowLooper.idleMainLooper();
        // The text mark's list is the first child of the root's first view.
        RecyclerView list = (RecyclerView) ((ViewGroup) root().getChildAt(0)).getChildAt(0);
        assertEquals("Site: North", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Day 3", ((TextView) list.getChildAt(1)).getText().toString());

        // After one row is removed, setting again updates the same list to one child and keeps one
        // text view in the root. null then removes it.
        rows.remove(1);
        page.camera.setTextWaterMark(map("data", rows));
        ShadowLooper.idleMainLooper();
        assertEquals(1, root().getChildCount());
        assertEquals(1, list.getChildCount());
        page.camera.setTextWaterMark(null);
        assertEquals(0, root().getChildCount());
    }

    @Test
    public void photoHasTheWaterMarksDrawnIn() throws Exception {
        // Preview is started so takePhoto has a frame. The 100 x 100 tag at the top-left shows
        // white at (5,5), and the red 100 x 100 image at the bottom shows in the far corner. The
        // centre keeps the device's photo colour.
        startPreview();
        Map<String, Object> style = map("width", 100, "height", 100, "alpha", 1);
        page.camera.setTagWaterMark(Collections.singletonList(map("title", "", "style", style)));
        page.camera.setImageWaterMark(Collections.singletonList(map("base64", pngBase64(Color.RED),
                "width", 100, "height", 100, "positionVertical", "bottom", "borderWidth", 0)));
        // Pending layout must run so the marks have sizes before the photo is drawn.
        ShadowLooper.idleMainLooper();
        page.camera.takePhoto(null, page.callback("takePhoto"));

        // takePhoto answers with a JSON string whose imagePath is the saved file.
        String path = new JSONObject((String) page.receivedAs("takePhoto").get(0)).getString("imagePath");
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertColor(Color.WHITE, photo.getPixel(5, 5));
        assertColor(Color.RED, photo.getPixel(photo.getWidth() - 5, photo.getHeight() - 5));
        assertColor(Device.PHOTO_COLOR, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void clicksReachJsWithTheWaterMarksData() {
        Map<String, Object> tag = map("title", "B");
        Map<String, Object> text = map("data", new ArrayList<>());
        page.camera.setTagWaterMark(Arrays.asList(map("title", "A"), tag));
        page.camera.setTextWaterMark(text);
        page.camera.setImageWaterMark(Collections.singletonList(map("base64", pngBase64(Color.RED))));

        // The root holds tag0, tag1, the text mark and img0 in the order they were added, so child
        // 2 is the text mark. Clicks reach JS as onWaterMarkClick in click order, and the text
        // mark reports type 1, index 0 and its own data map.
        root().findViewWithTag("tag1").performClick();
        root().findViewWithTag("img0").performClick();
        root().getChildAt(2).performClick();

        List<Object> clicks = page.receivedAs("onWaterMarkClick");
        assertEquals(map("type", 4, "index", 1, "data", tag), clicks.get(0));
        assertEquals(2, ((Map<String, Object>) clicks.get(1)).get("type"));
        assertEquals(map("type", 1, "index", 0, "data", text), clicks.get(2));
    }

    @Test
    public void waterMarksAndThePhotoDirectionTurnWithTheDevice() {
        page.camera.setTagWaterMark(Collections.singletonList(map("title", "A")));
        // Turning the device to 90 rotates the marks to 270 and sets the direction to right.
        // Turning to 180 gives a rotation of 180 and reverse.
        Device.turn(app, 90);
        assertEquals(270f, root().getChildAt(0).getRotation(), 0);
        assertEquals("right", page.camera.direction);
        Device.turn(app, 180);
        assertEquals(180f, root().getChildAt(0).getRotation(), 0);
        assertEquals("reverse", page.camera.direction);

        // With auto-rotate off, a turn to 270 leaves the marks at their last rotation but still
        // sets the direction to left. The flag is static, so it is turned back on at once.
        BaseCamera.isAutoRotate = false;
        Device.turn(app, 270);
        BaseCamera.isAutoRotate = true;
        assertEquals(180f, root().getChildAt(0).getRotation(), 0);
        assertEquals("left", page.camera.direction);
    }
}
