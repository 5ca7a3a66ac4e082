/*
 * Shows a watermark panel made of a vertical list of rows through a RecyclerView and refills it
 * from JS maps. newInstance caches one view and rebuilds it only when asked for a different
 * Context, so repeated calls from one page share the same panel and adapter. updateData passes
 * rows and corner settings to the adapter, then stores the anchor strings and places the panel
 * with the map's width and offsets. The panel intercepts every touch, so child rows never receive
 * touches themselves.
 */
package io.dcloud.uniplugin.view.watermark.project;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniplugin.WaterMarkItemAdapter;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 文字水印：一列文字行（WaterMarkItemAdapter），位置与圆角的设置同图片水印。每个 Context 一个实例。
 */
public class WaterMark4Project extends BaseWaterMark implements WaterMarkCallBack {
    /**
     * This is the single cached view; because it is static, it holds its Context until a call with
     * another Context replaces it.
     */
    private static WaterMark4Project instance;
    private final WaterMarkItemAdapter adapter;

    public static WaterMark4Project newInstance(Context context) {
        // The identity check means a different Context, such as a recreated activity, gets a fresh
        // view instead of one bound to the old page.
        if (instance == null || instance.getContext() != context) {
            instance = new WaterMark4Project(context);
        }
        return instance;
    }

    private WaterMark4Project(Context context) {
        super(context);
        adapter = new WaterMarkItemAdapter(context, new ArrayList<>());
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void initWaterMark() {
        // Clearing uses empty rows and zero corners, the same adapter state a map without "data"
        // leaves behind.
        adapter.updateData(Collections.emptyList(), 0, 0, 0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateData(Map<String, Object> map) {
        // This is an unchecked cast: "data" must be a List or a ClassCastException is thrown here,
        // and the element types are checked only when the adapter reads them.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) map.get("data");
        if (rows == null) {
            initWaterMark();
        } else {
            // Only the corner radius is scaled by density, so 8 at density 3.0 becomes 24 px,
            // while the two corner flags pass through unchanged.
            int corner = (int) (DataUtil.getIntValue(map, "corner", 0) * density);
            adapter.updateData(rows, corner, DataUtil.getIntValue(map, "cornerLeftBottom", 0),
                    DataUtil.getIntValue(map, "cornerRightBottom", 0));
        }
        // Position strings default to left and top when the key is missing or holds something
        // other than a string, number or boolean.
        positionHorizontal = DataUtil.getStringValue(map, "positionHorizontal", "left");
        positionVertical = DataUtil.getStringValue(map, "positionVertical", "top");
        // Width defaults to WRAP_CONTENT and height always wraps; the offsets are passed as
        // offsetLeft, offsetTop, offsetRight and offsetBottom.
        placeInParent(DataUtil.getIntValue(map, "width", LayoutParams.WRAP_CONTENT), LayoutParams.WRAP_CONTENT,
                DataUtil.getIntValue(map, "offsetLeft", 0), DataUtil.getIntValue(map, "offsetTop", 0),
                DataUtil.getIntValue(map, "offsetRight", 0), DataUtil.getIntValue(map, "offsetBottom", 0));
    }

    /**
     * 整个面板是一个水印：触摸交给面板自己，点击事件才能到达 JS
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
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
