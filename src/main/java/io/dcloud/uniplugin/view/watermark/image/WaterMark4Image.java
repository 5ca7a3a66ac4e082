/*
 * Image watermark. updateData decodes a base64 picture and rounds its corners, then frames it with
 * a bordered, rounded background. It sizes the icon and this panel and aligns the panel in its
 * RelativeLayout parent with pixel margins. The panel is its own rotation target and always shifts
 * when turned by the base-class listener. updateData may be called again to refresh the same
 * ImageView, but the panel must already be attached to a RelativeLayout before the first call.
 */
package io.dcloud.uniplugin.view.watermark.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.dcloud.uniplugin.util.BitmapUtil;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.Map;

public class WaterMark4Image extends BaseWaterMark implements WaterMarkCallBack {
    private ImageView iconView;

    public WaterMark4Image(Context context) {
        super(context);
        iconView = new ImageView(context);
    }

    @Override
    public void initWaterMark() {

    }

    @Override
    public void updateData(Map<String, Object> map) {
        String base64Image = DataUtil.getStringValue(map, "base64");
        // Missing or empty data returns early and leaves the current image and layout untouched.
        if (base64Image == null || "".equals(base64Image)) {
            return;
        }

        // Only the PNG and JPEG data-URL prefixes are stripped. Base64.decode throws
        // IllegalArgumentException on malformed input, and BitmapFactory returns null for bytes it
        // cannot decode.
        base64Image = base64Image.replace("data:image/png;base64,", "")
                .replace("data:image/jpeg;base64,", "");
        byte[] imageData = Base64.decode(base64Image, Base64.DEFAULT);
        //圆角半径按屏幕像素密度换算
        int desiredRadius = DataUtil.getIntValue(map, "corner", 0);
        // Example: corner 8 at density 2.75 gives 22 after truncation; this one radius serves
        // every rounded corner.
        desiredRadius = (int) (desiredRadius * density);
        int width = DataUtil.getIntValue(map, "width", ViewGroup.LayoutParams.WRAP_CONTENT);
        int height = DataUtil.getIntValue(map, "height", ViewGroup.LayoutParams.WRAP_CONTENT);
        int borderWidth = DataUtil.getIntValue(map, "borderWidth", 4);
        int cornerLeftTop = DataUtil.getIntValue(map, "cornerLeftTop", 0);
        int cornerLeftBottom = DataUtil.getIntValue(map, "cornerLeftBottom", 0);
        int cornerRightTop = DataUtil.getIntValue(map, "cornerRightTop", 0);
        int cornerRightBottom = DataUtil.getIntValue(map, "cornerRightBottom", 0);
        int transparent = DataUtil.getIntValue(map, "alpha", 0);
        int borderAlpha = DataUtil.getIntValue(map, "borderAlpha", 0);

        String borderColor = DataUtil.getStringValue(map, "borderColor", "#E00300");
        positionHorizontal = DataUtil.getStringValue(map, "positionHorizontal", "right");
        positionVertical = DataUtil.getStringValue(map, "positionVertical", "top");
        Bitmap decoded = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        Bitmap bitmap = BitmapUtil.fillet(decoded, desiredRadius, cornerLeftTop, cornerRightTop, cornerRightBottom, cornerLeftBottom, transparent);

        //水印面板
        this.setGravity(Gravity.CENTER);

        GradientDrawable gradientDrawable = new GradientDrawable();
        // The per-corner values act as flags for the border: any positive value takes the scaled
        // radius, and zero or a negative value gives a square corner.
        cornerLeftTop = cornerLeftTop > 0 ? desiredRadius : 0;
        cornerLeftBottom = cornerLeftBottom > 0 ? desiredRadius : 0;
        cornerRightTop = cornerRightTop > 0 ? desiredRadius : 0;
        cornerRightBottom = cornerRightBottom > 0 ? desiredRadius : 0;
        gradientDrawable.setAlpha(Utils.getAlphaValue255(borderAlpha));
        // GradientDrawable takes x and y radius pairs in the order top-left, top-right,
        // bottom-right, bottom-left.
        gradientDrawable.setCornerRadii(new float[]{cornerLeftTop, cornerLeftTop, cornerRightTop, cornerRightTop, cornerRightBottom, cornerRightBottom, cornerLeftBottom, cornerLeftBottom});
        gradientDrawable.setStroke(borderWidth, Color.parseColor(borderColor));
        this.setBackground(gradientDrawable);
        //Icon图片
        iconView.setTag("iconView");
        iconView.setImageBitmap(bitmap);
        // The icon is added only once, so repeated updates reuse the same ImageView. The
        // getLayoutParams call below is non-null only after this add.
        if (iconView.getParent() == null) {
            this.addView(iconView);
        }
        //Icon图片适配水印面板
        ViewGroup.LayoutParams iconLayoutParams = iconView.getLayoutParams();
        iconLayoutParams.width = width;
        iconLayoutParams.height = height;
        iconView.setLayoutParams(iconLayoutParams);

        //水印面板适配添加到屏幕上时的位置
        RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        // The panel is one border width larger than the icon: 200 by 120 with border 4 gives 204
        // by 124. A wrap-content side stays wrap-content.
        panelParams.width = width < 0 ? width : width + borderWidth;
        panelParams.height = height < 0 ? height : height + borderWidth;

        //水平对齐，默认居右
        int relativeHorizontal = RelativeLayout.ALIGN_PARENT_RIGHT;
        switch (positionHorizontal) {
            case "left":
                relativeHorizontal = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case "center":
                relativeHorizontal = RelativeLayout.CENTER_HORIZONTAL;
                break;
        }
        //垂直对齐，默认居顶
        int relativeVertical = RelativeLayout.ALIGN_PARENT_TOP;
        switch (positionVertical) {
            case "bottom":
                relativeVertical = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            case "center":
                relativeVertical = RelativeLayout.CENTER_VERTICAL;
                break;
        }
        panelParams.addRule(relativeHorizontal);
        panelParams.addRule(relativeVertical);
        int offsetLeft = DataUtil.getIntValue(map, "offsetLeft", 0);
        int offsetBottom = DataUtil.getIntValue(map, "offsetBottom", 0);
        int offsetRight = DataUtil.getIntValue(map, "offsetRight", 0);
        int offsetTop = DataUtil.getIntValue(map, "offsetTop", 0);
        // The offsets are used as raw pixels, unlike corner, which is scaled by density.
        panelParams.leftMargin = offsetLeft;
        panelParams.bottomMargin = offsetBottom;
        panelParams.rightMargin = offsetRight;
        panelParams.topMargin = offsetTop;
        this.setLayoutParams(panelParams);
    }

    @Override
    protected View getWaterMarkPanelView() {
        // The panel's own width and height feed the rotation shift in the base class.
        return this;
    }

    @Override
    public String getWaterMarkName() {
        // Returns the fully qualified class name,
        // io.dcloud.uniplugin.view.watermark.image.WaterMark4Image.
        return this.getClass().getName();
    }

    @Override
    protected boolean isMoveWhenRotate() {
        // The base listener therefore shifts this panel by half its width-height difference
        // whenever it turns sideways.
        return true;
    }
}
