/*
 * Shows a single-label watermark driven by a JS map. updateData clears the label, sets its text
 * and text style, and fills the whole view with white at the style's alpha. It then aligns the
 * view and places it using the style's size and x/y offsets. Instances come from the public
 * constructor, with no per-Context cache.
 */
package io.dcloud.uniplugin.view.watermark.tag;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.Map;

/**
 * 水印标签：一段标题文字，位置、大小、透明度与文字样式可设置。
 */
public class WaterMark4Tag extends BaseWaterMark implements WaterMarkCallBack {
    private final TextView titleView;

    public WaterMark4Tag(Context context) {
        super(context);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        // The label fills the view and centres its text, so a fixed width and height from style
        // keep the title centred in that box.
        addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public void initWaterMark() {
        titleView.setText("");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateData(Map<String, Object> map) {
        initWaterMark();
        Map<String, Object> style = (Map<String, Object>) map.get("style");
        titleView.setText(DataUtil.getStringValue(map, "title", ""));
        // The text style is nested under style.textStyle, and a missing style map passes null.
        setTextStyle(titleView, style == null ? null : (Map<String, Object>) style.get("textStyle"), null);
        // The translucent white background goes on the whole view rather than on the label.
        setBackgroundColor(Color.argb(getAlpha255(style), 255, 255, 255));

        setAlignment(style);
        // x and y are each passed twice, for the horizontal and vertical offset pairs, so x=10,
        // y=20 gives 10, 20, 10, 20.
        int x = DataUtil.getIntValue(style, "x", 0);
        int y = DataUtil.getIntValue(style, "y", 0);
        placeInParent(DataUtil.getIntValue(style, "width", LayoutParams.WRAP_CONTENT),
                DataUtil.getIntValue(style, "height", LayoutParams.WRAP_CONTENT), x, y, x, y);
    }

    @Override
    protected View getWaterMarkPanelView() {
        return this;
    }

    @Override
    public String getWaterMarkName() {
        return this.getClass().getName();
    }

    @Override
    protected boolean isMoveWhenRotate() {
        return true;
    }
}
