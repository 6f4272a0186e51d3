/*
 * Lists the ROM versions a cloud service offers and starts an upgrade for the one clicked. Once
 * the activity exists, getDeviceData asks the dongle for its upload data asynchronously and wraps
 * it into the JSON params. getList then posts those params to the URL from getRomUrl, and the
 * reply fills a vertical grid adapter. Each grid button carries its RomItem as a tag, and a click
 * builds the upgrade intent from it. Subclasses can replace both the URL and the device-data step,
 * as both are protected.
 */
package com.melsadex.join.homed.operator.usb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * ROM versions the cloud offers for a device ("dongle_rom_list": the dongle's). The list service
 * gets the device's upload data in params; picking an entry flashes it.
 */
public class DongleRomListFragment extends BaseFragment {
    static final String TAG = "DongleRomListFragment";

    /**
     * One version entry from the list reply; release_id, version, file and md5 go into the upgrade
     * intent, and version_note goes only into the button text.
     */
    public static class RomItem {
        public String release_id;
        public String version;
        public String file;
        public String md5;
        public String version_note;
    }

    public static class RomListResp {
        public String reply;
        public String message;
        public List<RomItem> result;

        /**
         * Case-insensitive match on "ok"; a null reply counts as failure.
         */
        public boolean isSuccess() {
            return "ok".equalsIgnoreCase(reply);
        }
    }

    /**
     * JSON body of the list request, filled by getDeviceData().
     */
    protected String params = "{}";
    private ArrayLoopWeightGridAdapter<RomItem> romAdapter;
    private WeightGridLayout romListView;
    /**
     * One helper per fragment, reconfigured at each getList call.
     */
    private final ServiceHelper serviceHelper = ServiceHelper.createOneHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ThemeManager.Theme theme = ThemeManager.mainTheme;
        final Context context = inflater.getContext();
        LayoutBuilder builder = new LayoutBuilder(context, LinearLayout.class).gravity(Gravity.CENTER_HORIZONTAL)
                .orientation(LinearLayout.VERTICAL);
        theme.setBackground((View) builder.getView(), ThemeManager.sImageFetcher);

        romListView = new WeightGridLayout(context);
        romAdapter = new ArrayLoopWeightGridAdapter<RomItem>(9) {
            @Override
            public void bindData(View convertView, int position) {
                RomItem item = getItem(position);
                TextView tv = (TextView) convertView.findViewById(R.id.name);
                // Button text is the version, plus two spaces and the note when there is one, e.g.
                // "1.2.0  fixes".
                tv.setText(item.version + (item.version_note != null ? "  " + item.version_note : ""));
                // The click listener set in createView reads this tag, so it is reset on every
                // bind for the button to upgrade the item it now shows.
                convertView.setTag(item);
            }

            @Override
            public View createView(ViewGroup parent, int position) {
                View item = ThemeWidgetBuilder.buildButton(context, theme, theme.textDp28);
                item.setBackgroundDrawable(theme.getStateListBgDrawable(SysUtils.dp2px(theme.posterCornerRaiusDp), false));
                item.setOnClickListener(v -> upgradeRom((RomItem) v.getTag()));
                return item;
            }

            @Override
            public int getYSpace() {
                return SysUtils.dp2px(10);
            }
        };
        romAdapter.setOrientation(ArrayLoopWeightGridAdapter.ORIENTATION_VERTICAL);
        romListView.setAdapter(romAdapter);
        ThemeSelectorHelper.setupSelector(romListView.getViewGroupSelector(), theme);

        builder.addText(TextView.class).size(theme.textDp28).color(theme.primaryTextColor)
                .text("请选择要升级的版本").gravity(Gravity.CENTER).layout(-1, -2).padding(0, 15, 0, 10);
        builder.add(View.class).layout(-1, 2).bg(theme.getPrimaryFocusDrawable(0));
        builder.add(romListView, true).padding(60, 10, 60, 10);
        return (View) builder.rootView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so romAdapter exists before any reply is handled.
        getDeviceData();
    }

    protected String getRomUrl() {
        return DongleUpgradeApi.apiRomList();
    }

    /**
     * Reads the dongle's upload data into params, then loads the list.
     */
    protected void getDeviceData() {
        // When the dongle is closed the list is still fetched, with the default "{}" body; when it
        // is open, the list waits for the upload data.
        if (DongleManager.sMe.isDongleOpened()) {
            boolean ret = DongleManager.sMe.protocol.getDongleUploadData(new DongleProtocol.AsyncCallback<String>() {
                @Override
                public void onResult(String data) {
                    JSONObject json = new JSONObject();
                    try {
                        // params becomes a one-key object of the form {"upload_data": data} before
                        // the list is requested.
                        json.put("upload_data", data);
                    } catch (JSONException e) {
                        Log.w(TAG, e);
                    }
                    params = json.toString();
                    getList();
                }
            });
            // A false return means the read could not be started: the message is shown and no list
            // is requested, so the grid stays empty.
            if (!ret) {
                Messager.show("获取设备信息失败", 3000);
            }
        } else {
            Messager.show("设备未连接", 3000);
            getList();
        }
    }

    protected void getList() {
        Log.d(TAG, "getList " + getRomUrl() + ", params = " + params);
        // The helper is set up anew for each call with the URL from getRomUrl, so a subclass
        // override takes effect.
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        serviceHelper.setRootUrl(getRomUrl());
        serviceHelper.setContentType(DongleUpgradeApi.CONTENT_TYPE);
        serviceHelper.callServiceAsync(StbApp.sApp, params, RomListResp.class, new ServiceHelper.ResponseHandlerT<RomListResp>() {
            @Override
            public void onResponse(boolean success, RomListResp result) {
                // A missing reply, a reply other than ok, or a null list all show the failure
                // text, with the server message appended after a comma when there is one; an empty
                // list still counts as success.
                if (result == null || !result.isSuccess() || result.result == null) {
                    Messager.show("获取版本列表失败" + (result != null && result.message != null ? "，" + result.message : ""), 3000);
                    return;
                }
                Log.d(TAG, "getList size = " + result.result.size());
                romAdapter.setItems(result.result);
                // Focus moves to the grid so the remote can pick a version right away.
                romListView.requestFocus();
            }
        });
    }

    public void upgradeRom(RomItem item) {
        // release_id is not one of getUpgradeIntent's arguments, so it is added as an extra.
        Intent intent = DongleUpgradeFragment.getUpgradeIntent(1, null, item.version, item.file, item.md5);
        intent.putExtra("release_id", item.release_id);
        startActivity(intent);
    }
}
