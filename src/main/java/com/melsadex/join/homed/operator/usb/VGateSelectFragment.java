/*
 * Shows a picker for VGate devices and lets the user bind one. Creating the view builds a vertical
 * layout with a title, a divider and a device grid, then starts a loop on the main thread that
 * re-reads the "vgate.lan.alive" JSON array every five seconds. Each time that string changes, it
 * is parsed into VGateDeviceInfo items for the grid adapter. An item shows as selected when the
 * "vgate.bind.type" and "vgate.bind.id" system properties match its type and identifier. A click
 * binds the device and finishes the activity, and tearing down the view stops polling and cancels
 * the pending bind unless a device was clicked.
 */
package com.melsadex.join.homed.operator.usb;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VGateSelectFragment extends BaseFragment {
    static final String TAG = "VGateSelectFragment";
    /**
     * Bound to the main looper, so polling and every adapter and view update run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between polls.
     */
    private static final long POLLING_INTERVAL = 5000;
    private ArrayLoopWeightGridAdapter<VGateDeviceInfo> deviceAdapter;
    /**
     * Raw JSON string last passed to the parser; a stored empty string equals this starting value
     * and is therefore never parsed.
     */
    private String lastLanAlive = "";
    /**
     * Set only by an item click; onDestroyView reads it to decide whether to cancel the bind.
     */
    private boolean selected;
    private WeightGridLayout deviceListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ThemeManager.Theme theme = ThemeManager.mainTheme;

        LayoutBuilder builder;
        final Context context = inflater.getContext();
        builder = new LayoutBuilder(context, LinearLayout.class).gravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout root = (LinearLayout) builder.getView();
        root.setOrientation(LinearLayout.VERTICAL);
        theme.setBackground(root, ThemeManager.sImageFetcher);

        deviceListView = new WeightGridLayout(context);
        deviceAdapter = new ArrayLoopWeightGridAdapter<VGateDeviceInfo>(9) {
            @Override
            public void bindData(View convertView, int position) {
                VGateDeviceInfo info = getItem(position);
                TextView tv = (TextView) convertView.findViewById(R.id.name);
                if ("usb".equalsIgnoreCase(info.deviceType)) {
                    tv.setText("USB " + info.productName + ": " + info.serialNumber);
                } else {
                    tv.setText(info.deviceInfo + ": " + info.deviceId);
                }
                // Grid views are reused, so the tag is refreshed on every bind and the click
                // listener reads whichever device the view shows now.
                convertView.setTag(info);
                String bindType = SysUtils.getSysSpProp("vgate.bind.type");
                String bindId = SysUtils.getSysSpProp("vgate.bind.id");
                // The selected mark reflects the properties at bind time; it changes only when
                // bindData runs again.
                convertView.setSelected(TextUtils.equals(bindType, info.deviceType)
                        && TextUtils.equals(bindId, info.getIdentifier()));
            }

            @Override
            public View createView(ViewGroup parent, int position) {
                final float radius = SysUtils.dp2px(theme.posterCornerRaiusDp);
                View item = ThemeWidgetBuilder.buildButton(context, theme, theme.textDp28);

                item.setBackgroundDrawable(ResUtils.getDrawableList(
                        theme.getPrimaryFocusDrawable(radius),
                        theme.getPrimarySelectedDrawable(radius),
                        StaticResources.buildRoundRect(theme.commonItemBgColor, radius)
                        ));
                item.setOnClickListener(v -> {
                    VGateDeviceInfo info = (VGateDeviceInfo) v.getTag();
                    Log.d(TAG, "select device " + info);
                    // Set before finishing so that the later onDestroyView skips cancelBind for
                    // this exit.
                    selected = true;
                    getActivity().finish();
                    DongleBindHelper.setBindDevice(info.deviceType, info.getIdentifier());
                });
                return item;
            }

            @Override
            public int getYSpace() {
                return SysUtils.dp2px(10);
            }
        };
        deviceListView.setAdapter(deviceAdapter);
        ThemeSelectorHelper.setupSelector(deviceListView.getViewGroupSelector(), theme);

        builder.addText(TextView.class).size(theme.textDp28).color(theme.primaryTextColor)
                .text("请选择VGate设备").gravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL)
                .layout(-1, -2).padding(0, 15, 0, 10);
        builder.add(View.class).layout(-1, 2).bg(theme.getPrimaryFocusDrawable(0));
        builder.add(deviceListView, true).padding(60, 10, 60, 10);

        // The first poll is posted immediately instead of waiting one interval.
        handler.post(pollingRunnable);

        return (View) builder.rootView();
    }

    private Runnable pollingRunnable = new Runnable() {
        @Override
        public void run() {
            updateDeviceList();
            // Reschedules itself after each run, so it keeps polling until onDestroyView removes
            // it.
            handler.postDelayed(this, POLLING_INTERVAL);
        }
    };

    void updateDeviceList() {
        String lan_alive = KVStore.defaultStore().getAppKV("vgate.lan.alive");
        // A null or unchanged string is skipped, so the adapter is rebuilt only when the store's
        // value changes, at most once per five-second poll.
        if (lan_alive != null && !lan_alive.equals(lastLanAlive)) {
            // The string is recorded before parsing, so a malformed value is tried once and not
            // again on later polls.
            lastLanAlive = lan_alive;
            parseAndUpdateList(lastLanAlive);
            // Focus goes to the grid after each refresh so the remote control can move through the
            // new items.
            if (!deviceListView.hasFocus()) {
                deviceListView.requestFocus();
            }
        }
    }

    private void parseAndUpdateList(String lanAlive) {
        try {
            // A malformed string or a non-object element throws JSONException, which leaves the
            // previously shown list in place.
            JSONArray jsa = new JSONArray(lanAlive);
            List<VGateDeviceInfo> newDeviceList = new ArrayList<>();
            for (int i = 0; i < jsa.length(); i++) {
                JSONObject jobj = jsa.getJSONObject(i);
                VGateDeviceInfo info = new VGateDeviceInfo(jobj);
                newDeviceList.add(info);
            }

            // Orientation is set before the items on every refresh.
            deviceAdapter.setOrientation(ArrayLoopWeightGridAdapter.ORIENTATION_VERTICAL);
            deviceAdapter.setItems(newDeviceList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the polling loop, which would otherwise keep posting and touching views after they
        // are released.
        handler.removeCallbacks(pollingRunnable);
        // Leaving the picker without clicking a device cancels the bind in progress.
        if (!selected) {
            Log.d(TAG, "onDestroyView cancelBind");
            DongleBindHelper.cancelBind();
        }
    }
}
