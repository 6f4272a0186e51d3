/*
 * Shows a screen where the user picks labels for each configuration type, then saves them and
 * reloads the portal. onCreate binds the views and starts a chain of calls: the config list loads
 * first, then the user's current labels, and only then the grid is shown, with one row per type
 * (ConfigTypeAdapter) and a row of label cells inside each (ConfigLabelAdapter). Clicking a cell
 * adds or removes an entry in the shared userLabelList and sets edited. OK fills in types that
 * have no selection, sorts the list, and sends it. After that succeeds, the first portal style is
 * applied, the user is switched and the home screen opens.
 */
package com.melsadex.join.homed.stb.user.jx.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalStyleList;
import com.melsadex.join.homed.lib.data.userlabel.RespConfigList;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.network.OnResponseListener;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.typeface.ChannelIcon;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAttributesActivity extends Activity implements View.OnClickListener {
    static final String TAG = UserAttributesActivity.class.getSimpleName();

    SelectorRelativeLayout root;
    WeightGridLayout gridLayout;
    Button ok;
    Button cancel;
    /**
     * Config types from the server, minus those filterConfigList removes; the outer grid shows
     * these.
     */
    List<RespConfigList.ConfigType> confgList;
    /**
     * Keeps the unfiltered server response, so addMissingLabel also sees types that are hidden
     * from the grid.
     */
    RespConfigList respConfigList;
    /**
     * Current selection, each entry pairing a label_id with its type_id; it is null until
     * getLabelList answers, and then is never null.
     */
    List<RespLabelList.LabelItem> userLabelList;
    ThemeManager.Theme theme;
    int dp20 = StbApp.dp2px(20);
    boolean edited = false;   // 记录是否有过编辑选中操作

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_attributes);
        initViews();
        getConfigList();
    }

    /**
     * Linear scan that returns the first type with this id, or null when the list isn't loaded or
     * has no match.
     */
    RespConfigList.ConfigType getConfigType(long typeId) {
        if (confgList != null) {
            for (RespConfigList.ConfigType type : confgList) {
                if (type.type_id == typeId) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first selected entry with this label id; a non-null result is what marks a cell
     * as checked.
     */
    RespLabelList.LabelItem getSelectedItem(long labelId) {
        if (userLabelList != null) {
            for (RespLabelList.LabelItem item : userLabelList) {
                if (item.label_id == labelId) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first selected entry of this type; addMissingLabel uses null here to find types
     * with nothing chosen.
     */
    RespLabelList.LabelItem getSelectedType(long typeId) {
        if (userLabelList != null) {
            for (RespLabelList.LabelItem item : userLabelList) {
                if (item.type_id == typeId) {
                    return item;
                }
            }
        }

        return null;
    }
    
    /**
     * Adds a label and drops any earlier entry with the same label id, so clicking twice never
     * stores a duplicate. For a mutex type it also drops every other label of that type. For
     * example, with label 5 of mutex type 2 selected, adding label 7 of type 2 leaves only 7; if
     * the type is not mutex, both stay.
     */
    synchronized void addLabel(RespConfigList.ConfigLabel configLabel, long typeId) {
        RespLabelList.LabelItem item = new RespLabelList.LabelItem();
        RespConfigList.ConfigType configType = getConfigType(typeId);

        item.label_id = configLabel.id;
        item.type_id = configType.type_id;

        // The iterator's remove is used because calling userLabelList.remove inside the for-each
        // would throw a ConcurrentModificationException.
        for (Iterator<RespLabelList.LabelItem> it = userLabelList.iterator();it.hasNext();) {
            RespLabelList.LabelItem labelItem = it.next();

            if (labelItem.label_id == item.label_id) {
                it.remove();
            } else if (configType.mutex) {
                if (labelItem.type_id == typeId) {
                    it.remove();
                }
            }
        }

        userLabelList.add(item);
        edited = true;
    }

    /**
     * Removes every entry with this label id, not only the first one.
     */
    synchronized void removeLabel(RespConfigList.ConfigLabel label) {
        for (Iterator<RespLabelList.LabelItem> it = userLabelList.iterator();it.hasNext();) {
            RespLabelList.LabelItem labelItem = it.next();

            if (labelItem.label_id == label.id) {
                it.remove();
            }
        }

        edited = true;
    }

    /**
     * First request in the chain; it asks for page 1 with up to 20 types.
     */
    private void getConfigList() {
        ServiceHelper sHelper = ServiceHelper.getHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(HomedAPI.CONFIG_USERLABEL_GET_LIST);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pageidx", "1");
        params.put("pagenum", "20");

        sHelper.callServiceAsync(this, params, RespConfigList.class, new ServiceHelper.ResponseHandlerT<RespConfigList>() {
            @Override
            public void onResponse(boolean b, RespConfigList result) {
                if (b && result.isSuccess()) {
                    respConfigList = result;
                    // Filters a copy so that respConfigList.list keeps the full set.
                    confgList = filterConfigList(new ArrayList<RespConfigList.ConfigType>(result.list));
                    // The labels are fetched only after confgList is set, because the grid adapter
                    // reads it.
                    getLabelList();
                } else {
                    onDataError();
                }
            }
        });
    }

    /**
     * Removes type 10003 in place and returns the same list; that type never gets a row in the
     * grid.
     */
    private List<RespConfigList.ConfigType> filterConfigList(List<RespConfigList.ConfigType> list) {
        for (Iterator<RespConfigList.ConfigType> it = list.iterator();it.hasNext();) {
            RespConfigList.ConfigType labelItem = it .next();

            if (labelItem.type_id == 10003) {
                it.remove();
            }
        }

        return list;
    }

    private void onDataError() {
        finish();
    }

    /**
     * Loads the user's existing labels; unlike a config failure, a failure here still opens the
     * grid, with nothing selected.
     */
    private void getLabelList() {
        ServiceHelper sHelper = ServiceHelper.getHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(HomedAPI.ACCOUNT_USERLABEL_GET_LIST);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pageidx", "1");
        params.put("pagenum", "20");

        sHelper.callServiceAsync(this, params, RespLabelList.class, new ServiceHelper.ResponseHandlerT<RespLabelList>() {
            @Override
            public void onResponse(boolean b, RespLabelList result) {
                if (b && result.isSuccess()) {
                    // A successful response whose list is null still falls through to the empty
                    // list below.
                    userLabelList = result.list;
                }

                if (userLabelList == null) {
                    userLabelList = new ArrayList<>();
                }

                showSelectionGrid();
            }
        });
    }

    /**
     * Runs only after both lists are ready; the adapter takes confgList when it is constructed.
     */
    private void showSelectionGrid() {
        gridLayout.setAdapter(new ConfigTypeAdapter());
        gridLayout.requestFocus();
    }

    private void initViews() {
        root = (SelectorRelativeLayout)findViewById(R.id.root);
        gridLayout = (WeightGridLayout)findViewById(R.id.grid);
        ok = (Button)findViewById(R.id.ok);
        cancel = (Button)findViewById(R.id.cancel);
        theme = ThemeManager.mainTheme;

        applyTheme(ok);
        applyTheme(cancel);
    }

    /**
     * Uses one state list for focused and normal colors, and routes clicks to onClick.
     */
    void applyTheme(Button btn) {
        btn.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#727989")));
        btn.setTypeface(theme.primaryTypeface);
        btn.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, Color.parseColor("#b6bdc3")));
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ok) {
            setUserLabel();
        } else if (id == R.id.cancel) {
            finish();
        }
    }

    /**
     * Request body for the save call; the token is read when the object is built.
     */
    public static class SetUserLabel {
        public String accesstoken = HomedDataManager.getToken();
        public String ids = "";         // 以 | 分隔的标签 ID
    }

    /**
     * Adds one entry for each type in the unfiltered list that has no selection, with only type_id
     * set. For the hidden type 10003 it also sets the first of its labels, when there is one.
     */
    void addMissingLabel() {
        if (respConfigList != null) {
            for (RespConfigList.ConfigType configType : respConfigList.list) {
                if (getSelectedType(configType.type_id) == null) {   // 该类型没有选中项
                    RespLabelList.LabelItem item = new RespLabelList.LabelItem();

                    item.type_id = configType.type_id;

                    if (configType.type_id == 10003 && configType.user_label_list != null && configType.user_label_list.size() > 0) {
                        item.label_id = configType.user_label_list.get(0).id;
                    }

                    Log.d(TAG, "add missing label for " + configType.type_name + "/" + configType.type_id);
                    userLabelList.add(item);
                }
            }
        }
    }

    private void setUserLabel() {   // 提交用户属性选择。
        // An untouched selection closes the screen without a request.
        if (!edited) {
            finish();
            return;
        }

        ServiceHelper sHelper = ServiceHelper.getHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(HomedAPI.ACCOUNT_USERLABEL_SET);
        SetUserLabel params = new SetUserLabel();

        addMissingLabel();   // 补全必选项。
        // Sorting by type_id sets the order of ids in the request, whatever order the cells were
        // clicked in.
        Collections.sort(userLabelList, new Comparator<RespLabelList.LabelItem>() {
            @Override
            public int compare(RespLabelList.LabelItem lhs, RespLabelList.LabelItem rhs) {
                return longCompare(lhs.type_id, rhs.type_id);
            }
        });

        // Joins label ids with '|', adding the separator only after the first id. For example,
        // entries (type 3, label 12) and (type 1, label 4) sort to "4|12".
        for (RespLabelList.LabelItem item : userLabelList) {
            if (params.ids.length() > 0) {
                params.ids += "|";
            }

            params.ids += item.label_id;
        }

        sHelper.callServiceAsync(this, params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean b, BaseResponse baseResponse) {
                if (b && baseResponse.isSuccess()) {
                    Messager.show("设置用户属性成功", 3000);
                    // Waits 300 ms before the style lookup; on failure only a message is shown and
                    // the screen stays open.
                    gridLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getStyleList();
                        }
                    }, 300);
                } else {
                    Messager.show("设置用户属性异常", 3000);
                }
            }
        });
    }

    /**
     * Asks for up to 100 styles of the current portal through Network's helper, not through
     * ServiceHelper.getHelper.
     */
    private void getStyleList() {

        RequestParams params = new RequestParams();
        params.put("accesstoken", HomedDataManager.getToken());

        params.put("portalid", String.valueOf(StbApp.currentLogin.portal_id));
        params.put("pageidx", "1");
        params.put("pagenum", "100");

        String url = HomedConf.HOST_SLAVE + "/application/portalstyle/get_list";

        Network.getServiceHelper().setRootUrl(url);
        Network.getServiceHelper().callServiceAsync(this, params, RespPortalStyleList.class, new ServiceHelper.ResponseHandlerT<RespPortalStyleList>() {
            @Override
            public void onResponse(boolean b, RespPortalStyleList result) {
                // A failed call does nothing further and leaves this screen open. A successful
                // call with no styles still switches the user and goes home, only without changing
                // the style.
                if (b) {
                    if (result != null && result.isSuccess() && result.style_list.size() > 0 ) {
                        setStyle(result.style_list.get(0));
                    } else {
                        Log.d(TAG, "Failed to get style info, just update data");

                        gridLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                StbApp.sApp.switchUser(StbApp.currentLogin.user_name, null);
                                gotoHome();
                            }
                        }, 300);
                    }
                }
            }
        });
    }

    /**
     * Posts the chosen style id with the token and user id. Only on success does it switch the
     * user and open home after 300 ms; a JSON error in building the body is just printed.
     */
    public void setStyle(final RespPortalStyleList.PortalStyle style) {
        String url = HomedAPI.ACCOUNT_USER_ADJUST_INFO;
        JSONObject params = new JSONObject();

        try {
            params.put("accesstoken", HomedDataManager.getToken());
            params.put("userid", String.valueOf(HomedDataManager.getUserId()));
            params.put("styleid", style.style_id);

            Log.d(TAG, "params : " + params.toString());

            Network.post(this, url, params, new OnResponseListener() {
                @Override
                public void onSuccess() {
                    Messager.show("portal风格更换为:" + style.style_name, 3000);

                    gridLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            StbApp.sApp.switchUser(StbApp.currentLogin.user_name, null);
                            gotoHome();
                        }
                    }, 300);
                }

                @Override
                public void onFailed(Exception e) {
                    Messager.show("风格更换失败", 3000);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes after starting home so this screen is not kept behind it.
     */
    private void gotoHome() {
        Intent home = EntryRouter.getRealHome();
        startActivity(home);
        finish();
    }

    /**
     * Compares with explicit branches instead of returning lhs - rhs, because casting that long
     * difference to int can give the wrong sign. For example, (2, 5) gives -1 and (5, 5) gives 0.
     */
    public static int longCompare(long lhs, long rhs) {
        return lhs < rhs? -1 : (lhs == rhs? 0 : 1);
    }

    /**
     * Outer grid: three rows in a vertical stack with no wrap-around, one per filtered config
     * type, spaced 40dp apart.
     */
    class ConfigTypeAdapter extends ArrayLoopWeightGridAdapter<RespConfigList.ConfigType> {
        public ConfigTypeAdapter() {
            super(3);
            setEnableLoop(false);
            setOrientation(ArrayLoopWeightGridAdapter.ORIENTATION_VERTICAL);
            setItems(confgList);
        }

        @Override
        public int getYSpace() {
            return dp20 * 2;
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item_label_grid, parent, false);
            return root;
        }

        @Override
        public void bindData(View convertView, int position) {
            RespConfigList.ConfigType item = getItem(position);
            TextView textView = (TextView)convertView.findViewById(R.id.label);

            textView.setTypeface(theme.primaryTypeface);
            textView.setTextColor(theme.primaryTextColor);
            String name = item.type_name;
            // For example, a four-character name "ABCD" shows as "CD：", while names of two
            // characters or fewer are kept as they are.
            if (name.length() > 2) {
                name = name.substring(name.length() - 2, name.length());  // 只保留最后两个字
            }
            textView.setText(name + "：");

            WeightGridLayout grid = (WeightGridLayout) convertView.findViewById(R.id.h_grid);
            // Each row gets a new label adapter each time it is bound, so the checked state is
            // always read again from userLabelList.
            grid.setAdapter(new ConfigLabelAdapter(item));
        }
    }

    /**
     * Inner grid: the labels of one type in a horizontal row of five columns; each cell click
     * toggles that label.
     */
    class ConfigLabelAdapter extends ArrayLoopWeightGridAdapter<RespConfigList.ConfigLabel> implements View.OnClickListener {
        RespConfigList.ConfigType configType;

        public ConfigLabelAdapter(RespConfigList.ConfigType configType) {
            super(5);
            this.configType = configType;
            setEnableLoop(false);
            setOrientation(ORIENTATION_HORIZONTAL);
            setItems(configType.user_label_list);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item_attribute, parent, false);
            // The adapter is the click listener for every cell, and it finds the label through the
            // view tag set in bindData.
            root.setOnClickListener(this);
            return root;
        }

        @Override
        public void bindData(View convertView, int position) {
            RespConfigList.ConfigLabel label = getItem(position);
            boolean checked = getSelectedItem(label.id) != null;

            convertView.setBackground(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#f1f1f1")));

            TextView checkText = (TextView)convertView.findViewById(R.id.check_mark);
            TextView name = (TextView)convertView.findViewById(R.id.name);

            ChannelIcon.applyTypeface(checkText);
            name.setTypeface(theme.primaryTypeface);

            checkText.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, Color.parseColor("#2982f8")));
            name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, Color.parseColor("#6d6d6d")));

            name.setText(label.name);
            name.setSingleLine();

            // The check mark is an icon-font glyph, shown only when the label is in userLabelList.
            checkText.setText(checked?  checkText.getResources().getString(R.string.iconfont_check_mark) : "");
            convertView.setTag(label);
        }

        @Override
        public void onClick(View v) {
            RespConfigList.ConfigLabel label = (RespConfigList.ConfigLabel)v.getTag();
            boolean checked = getSelectedItem(label.id) != null;

            // Toggles against the current selection. Only this row is redrawn, which is enough
            // because a mutex add only removes labels of the same type.
            if (checked) {
                removeLabel(label);
            } else {
                addLabel(label, configType.type_id);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getXSpace() {
            return dp20;
        }
    }
}
