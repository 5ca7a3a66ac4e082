/*
 * Shows each map in a list as one styled TextView row reading "key: value", or the value alone
 * when the key is empty. Each map supplies text color, background, alignment, font size, bold and
 * alpha, with defaults when absent. updateData swaps the rows in place and sets the bottom-corner
 * rounding, which only the last row receives.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;

import java.util.List;
import java.util.Map;

public class WaterMarkItemAdapter extends RecyclerView.Adapter<WaterMarkItemAdapter.ViewHolder> {
    private List<Map<String, Object>> data;
    private Context context;
    /**
     * Set only through updateData; all three stay 0 until then, so no row is rounded.
     */
    private int corner;//圆角
    private int leftBottom;//左下有圆角
    private int rightBottom;//右下有圆角

    public WaterMarkItemAdapter(Context context, List<Map<String, Object>> data) {
        this.data = data;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.layout_list_item, parent, false);
        return new ViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // key and value must be Strings or the casts throw ClassCastException.
        Map<String, Object> map = data.get(position);
        String key = (String) map.get("key");
        String text = (String) map.get("value");
        //字体颜色
        String color = DataUtil.getStringValue(map, "color", "#000000");
        //背景颜色
        String backgroundColor = DataUtil.getStringValue(map, "background", "-1");
        //对齐
        String align = DataUtil.getStringValue(map, "align", "left");
        //字号
        int fontSize = DataUtil.getIntValue(map, "fontSize", 14);
        //使用粗体
        int bold = DataUtil.getIntValue(map, "bold", 0);
        //透明度0-100
        int alpha = DataUtil.getIntValue(map, "alpha", 50);
        holder.textView.setTextColor(Color.parseColor(color));
        // The plain setTextSize overload takes scaled pixels (sp).
        holder.textView.setTextSize(fontSize);
        GradientDrawable g = new GradientDrawable();
        g.setAlpha(Utils.getAlphaValue255(alpha));
        if (!"-1".equals(backgroundColor)) {
            g.setColor(Color.parseColor(backgroundColor));
        }
        //如果是最后一栏 设置圆角
        if (position == data.size() - 1 && corner > 0 && (leftBottom > 0 || rightBottom > 0)) {
            int leftbottomradius = 0, rightbottomradius = 0;
            if (leftBottom > 0) {
                leftbottomradius = corner;
            }
            if (rightBottom > 0) {
                rightbottomradius = corner;
            }
            //左上和右上没圆角 所以0
            g.setCornerRadii(new float[]{0, 0, 0, 0, rightbottomradius, rightbottomradius, leftbottomradius, leftbottomradius});
        }
        holder.textView.setBackground(g);
        //默认左对齐
        if (!"left".equals(align)) {
            // Any value other than "left" or "center", such as "right" or a typo, aligns right.
            holder.textView.setGravity("center".equals(align) ? Gravity.CENTER : Gravity.RIGHT);
        } else {
            holder.textView.setGravity(Gravity.LEFT);
        }
        holder.textView.getPaint().setFakeBoldText(bold > 0);
        // A null or empty key shows the value alone; key "Name" with value "Ann" shows "Name:
        // Ann".
        if (key == null || "".equals(key)) {
            key = "";
        } else {
            key += ": ";
        }
        holder.textView.setText(key + text);
    }

    public void updateData(List<Map<String, Object>> mapArrayList, int corner, int leftBottom, int rightBottom) {
        this.corner = corner;
        this.leftBottom = leftBottom;
        this.rightBottom = rightBottom;
        // Clears and refills the list given to the constructor rather than replacing it.
        this.data.clear();
        this.data.addAll(mapArrayList);
        // Rebinds every row, so a changed corner setting reaches the last row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        }
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
        }
    }
}
