/*
 * Builds a table-shaped watermark from a JS map: an optional title line, up to six rows of up to
 * eight weighted cells, and an optional footer. The table sits on a white background whose alpha
 * comes from the style map. Each updateData call clears the inner panel and rebuilds every child
 * view, then aligns the view and places it at three fifths of the screen width. newInstance caches
 * one view and replaces it only when a different Context asks.
 */
package io.dcloud.uniplugin.view.watermark.table;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 表格水印：标题、最多 6 行 8 列的表格、页脚。每个 Context 一个实例。
 */
public class WaterMark4Table extends BaseWaterMark implements WaterMarkCallBack {
    private static final int MAX_ROWS = 6;
    private static final int MAX_COLUMNS = 8;
    private static WaterMark4Table instance;
    /**
     * This vertical container holds the title, the row lines and the footer; it is rebuilt on
     * every update while the outer view keeps its placement.
     */
    private final LinearLayout panel;

    public static WaterMark4Table newInstance(Context context) {
        if (instance == null || instance.getContext() != context) {
            instance = new WaterMark4Table(context);
        }
        return instance;
    }

    private WaterMark4Table(Context context) {
        super(context);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        addView(panel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void initWaterMark() {
        panel.removeAllViews();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateData(Map<String, Object> map) {
        // Starting from an empty panel stops rows from an earlier update from piling up.
        initWaterMark();
        // Any of these maps may be absent; the DataUtil getters accept null maps, so a missing
        // title or footer map just yields defaults.
        Map<String, Object> style = (Map<String, Object>) map.get("style");
        Map<String, Object> textStyle = (Map<String, Object>) map.get("textStyle");
        Map<String, Object> title = (Map<String, Object>) map.get("title");
        Map<String, Object> footer = (Map<String, Object>) map.get("footer");
        List<Map<String, Object>> columns = (List<Map<String, Object>>) map.get("columns");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) map.get("data");
        if (columns == null) {
            columns = Collections.emptyList();
        }
        if (rows == null) {
            rows = Collections.emptyList();
        }

        // The title shows unless flag is exactly "false", and a Boolean false also reads as
        // "false"; a missing title map still shows the default text, while the footer below needs
        // flag exactly "true".
        if (!"false".equals(DataUtil.getStringValue(title, "flag", "true"))) {
            panel.addView(newText(DataUtil.getStringValue(title, "text", "标题"), textStyle, null));
        }
        // Extra rows and columns are dropped, so 10 rows and 12 columns render as 6 by 8; subList
        // gives views rather than copies.
        for (Map<String, Object> row : rows.subList(0, Math.min(MAX_ROWS, rows.size()))) {
            LinearLayout line = new LinearLayout(getContext());
            for (Map<String, Object> column : columns.subList(0, Math.min(MAX_COLUMNS, columns.size()))) {
                // Each cell reads the row value under the column's key and appends the unit: key
                // temp with unit °C gives 25°C, or just °C when the row lacks temp.
                String text = DataUtil.getStringValue(row, DataUtil.getStringValue(column, "key"), "")
                        + DataUtil.getStringValue(column, "unit", "");
                // The column's own textStyle is the first style map, and the table-wide textStyle
                // is passed as the second.
                TextView cell = newText(text, (Map<String, Object>) column.get("textStyle"), textStyle);
                String tagKey = DataUtil.getStringValue(column, "tagKey");
                // A column with a tagKey colours each cell from that field of the row;
                // Color.parseColor throws IllegalArgumentException on an unrecognised string such
                // as "reddish".
                String tagColor = tagKey == null ? null : DataUtil.getStringValue(row, tagKey);
                if (tagColor != null) {
                    cell.setBackgroundColor(Color.parseColor(tagColor));
                }
                // Zero width plus a weight splits the horizontal line by weights, so weights 1, 2,
                // 1 give a quarter, a half and a quarter of the row.
                line.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,
                        DataUtil.getIntValue(column, "weight", 1)));
            }
            panel.addView(line);
        }
        if ("true".equals(DataUtil.getStringValue(footer, "flag", "false"))) {
            panel.addView(newText(DataUtil.getStringValue(footer, "text", ""), textStyle, null));
        }
        //底色的透明度即水印的透明度
        panel.setBackgroundColor(Color.argb(getAlpha255(style), 255, 255, 255));

        setAlignment(style);
        // The width is three fifths of the screen, so a 1080 px screen gives 648 px; multiplying
        // before dividing keeps the integer result exact here. The zero offsets leave positioning
        // to setAlignment.
        placeInParent(getResources().getDisplayMetrics().widthPixels * 3 / 5, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
    }

    /**
     * Builds one label; style may be null, and fallback is handed to setTextStyle unchanged.
     */
    private TextView newText(String text, Map<String, Object> style, Map<String, Object> fallback) {
        TextView view = new TextView(getContext());
        view.setText(text);
        setTextStyle(view, style, fallback);
        return view;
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
