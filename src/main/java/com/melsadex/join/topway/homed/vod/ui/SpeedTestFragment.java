/*
 * Shows download statistics for the current stream in a grid and refreshes them every second while
 * visible. Each refresh parses the JSON string from player property 7002, copies selected fields
 * into the string fields and sets a new adapter of seven label-value items. onShow starts the
 * timer through mHandler, handleFragmentMessage posts the next tick on each MSG_REFRESH, and
 * onHide removes pending ticks so the loop stops. Clicking the button closes the panel.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.R;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SpeedTestFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * The what code for the refresh loop; messages with any other code go to the base handler.
     */
    static final int MSG_REFRESH = 10;
    WeightGridLayout grid;
    /**
     * These defaults are shown until the player returns a property; missing or unparsable data
     * leaves the last values in place.
     */
    String speed = "0kb";
    String size = "0kb";
    String ip = "0.0.0.0";
    String cdn = "CDN域名";
    String startSpeed = "0kb";
    String maxSpeed = "0kb";
    String minSpeed = "0kb";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        View speedv = inflater.inflate(R.layout.live_frag_speed_test, 
                                       container, false);

        grid = (WeightGridLayout) speedv.findViewById(R.id.grid);
        Button btn = speedv.findViewById(R.id.btn);
        
        ThemeManager.Theme t = ThemeManager.mainTheme;
        btn.setBackgroundDrawable(ResUtils.getDrawableList(t.primaryFocusColor, t.commonItemBgColor));
        btn.setTextColor(ResUtils.getColorList(t.primaryTextFocusColor, t.primaryTextColor));
        btn.setOnClickListener(this);
        return speedv;
    }

    @Override
    public void onShow()
    {
        buildItems();
        getView().requestFocus();
        // The first rebuild happens at once and the next a second later; from then on each handled
        // MSG_REFRESH posts the following one.
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 1000);
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void handleFragmentMessage(Message msg)
    {
        if (msg.what == MSG_REFRESH) {
            buildItems();
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 1000);
        } else {
            super.handleFragmentMessage(msg);
        }
    }

    @Override
    public void onHide()
    {
        // Without this removal, the self-posting message would keep rebuilding the grid after the
        // panel is hidden.
        mHandler.removeMessages(MSG_REFRESH);
    }

    @Override
    public void onDataChange(int what, Object v)
    {
    }

    private void buildItems()
    {
        updateProp();
        List<Item> list = new ArrayList<Item>(7);
        list.add(new Item("下载速度：", speed));
        list.add(new Item("下载码流：", size));
        list.add(new Item("外网IP：", ip));
        list.add(new Item("启动下载：", startSpeed));
        list.add(new Item("最大下载：", maxSpeed));
        list.add(new Item("平均下载：", minSpeed));
        list.add(new Item("CDN域名：", cdn));
        // A new adapter each tick replaces all seven items instead of updating them in place.
        ItemAdapter adapter = new ItemAdapter(list);
        grid.setAdapter(adapter);
    }

    private void updateProp()
    {
        // With no player control, the fields keep their previous values.
        if (getVodActivity().videoPlayerControl == null) return;
        String prop = getVodActivity().videoPlayerControl.getProp(7002);
        Log.d(TAG, "updateProp prop=" + prop);
        if (prop != null) {
            try {
                // Invalid JSON throws here, before any field is assigned; it is logged and all
                // fields keep their previous values.
                JSONObject jobj = new JSONObject(prop);
                speed = getValue(jobj, "realtime_speed", "kb");
                size = getValue(jobj, "download_size", "k");
                // IP and domain get no unit, and a missing key gives an empty string.
                ip = jobj.optString("IP");
                cdn = jobj.optString("domain");
                startSpeed = getValue(jobj, "start_speed", "kb");
                maxSpeed = getValue(jobj, "max_speed", "kb");
                minSpeed = getValue(jobj, "min_speed", "kb");
            } catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * The unit is added only to a non-empty value: realtime_speed "512" with "kb" gives "512kb",
     * while a missing key stays "" rather than a bare "kb".
     */
    String getValue(JSONObject jobj, String key, String suffix)
    {
        String val = jobj.optString(key);
        if (!TextUtils.isEmpty(val)) val += suffix;
        return val;
    }

    class ItemAdapter extends ArrayLoopWeightGridAdapter<Item>
    {
        public ItemAdapter(List<Item> items)
        {
            super(12);
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            setLineSize(3);
            setItems(items);
        }

        @Override
        public View createView(ViewGroup parent, int viewType)
        {
            TextView textView = new TextView(parent.getContext());
            textView.setTextColor(0xffffffff);
            textView.setTextSize(22);
            textView.setSingleLine();
            return textView;
        }

        @Override
        public void bindData(View convertView, int position)
        {
            TextView tv = (TextView) convertView;
            Item data = getItem(position);
            // Only the value sits inside the font tag, so Html.fromHtml colors the value and
            // leaves the label plain.
            tv.setText(Html.fromHtml(data.label+"<font color='#FFB400'>"+data.value+"</font>"));
        }
    }

    class Item
    {
        public String label;
        public String value;

        public Item(String label, String value)
        {
            this.label = label;
            this.value = value;
        }
    }

    @Override
    public void onClick(View v)
    {
        getUIManager().hideFragment(this);
    }
}
