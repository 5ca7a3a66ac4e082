/*
 * Contract letting watermark views be reset, refilled from JS data, and identified.
 */
package io.dcloud.uniplugin.view.watermark;

import java.util.Map;

/**
 * 水印视图：按 JS 传来的数据初始化与更新。
 */
public interface WaterMarkCallBack {
    void initWaterMark();

    void updateData(Map<String, Object> map);

    String getWaterMarkName();
}
