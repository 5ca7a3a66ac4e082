/*
 * Converts NV21 frames to RGBA with RenderScript's YuvToRGB intrinsic. The RenderScript context
 * and the script are created on the first call and reused after that, and the method is
 * synchronized so calls share them one at a time.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

/**
 * 用 RenderScript 把 NV21 数据转换为 RGBA。
 */
public class Nv21Converter {
    private final Context context;
    private RenderScript rs;
    private ScriptIntrinsicYuvToRGB yuvToRgb;

    public Nv21Converter(Context context) {
        this.context = context;
    }

    /**
     * @return w x h 的 RGBA Allocation，失败时为 null
     */
    public synchronized Allocation nv21ToBitmap(byte[] nv21, int w, int h) {
        try {
            if (rs == null) {
                rs = RenderScript.create(context);
                yuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
            }
            // The input is sized by byte count, and the output by w x h, which must match the
            // frame.
            Allocation in = Allocation.createSized(rs, Element.U8(rs), nv21.length);
            Allocation out = Allocation.createTyped(rs, new Type.Builder(rs, Element.RGBA_8888(rs)).setX(w).setY(h).create());
            in.copyFrom(nv21);
            yuvToRgb.setInput(in);
            yuvToRgb.forEach(out);
            // The input allocation is freed here. The returned output belongs to the caller.
            in.destroy();
            return out;
        } catch (Exception e) {
            // Any failure is logged and gives null.
            UniLogUtils.e("NV21 转换失败：" + e);
            return null;
        }
    }
}
