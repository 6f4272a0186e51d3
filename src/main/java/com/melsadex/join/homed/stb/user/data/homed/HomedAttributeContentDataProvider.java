/*
 * Edits one user attribute, a config type shown as a list of options, and saves the choice as user
 * labels. setAttribute must be called before getCurrentContentList or modify, since both read the
 * config and label list it stores. modify maps the chosen name to a label, updates userLabelList,
 * fills in unset types and uploads all label ids. On success it fetches portal styles, applies the
 * first one, then switches user and opens the home screen after short delays.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalStyleList;
import com.melsadex.join.homed.lib.data.userlabel.RespConfigList;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_4;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.network.OnResponseListener;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomedAttributeContentDataProvider extends CommonDataProvider_4 {
    /**
     * Value shown in the content item. When it is empty, the type's first option is used.
     */
    public String edit_value;
    /**
     * Searched by getConfigType and getConfiglabel to resolve type ids and option names.
     */
    public List<RespConfigList.ConfigType> configList;
    private List<String> optionsValueList;

    RespConfigList.ConfigType config;
    List<RespLabelList.LabelItem> userLabelList;
    /**
     * Its full type list decides which types addMissingLabel fills in.
     */
    RespConfigList respConfigList;

    /**
     * The lists are stored by reference, so the label edits made by addLabel change the caller's
     * userLabelList as well.
     */
    public void setAttribute(RespConfigList.ConfigType config, List<RespLabelList.LabelItem> userLabelList,
                      List<RespConfigList.ConfigType> typeList, RespConfigList respConfigList) {
        this.config = config;
        this.userLabelList = userLabelList;
        this.configList = typeList;
        this.respConfigList = respConfigList;
    }

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        Log.d(TAG, "getCurrentContentList");
        optionsValueList = new ArrayList<>();
        currentContentList.clear();

        // The first option with a matching selected item becomes the shown value.
        for (RespConfigList.ConfigLabel label : config.user_label_list) {
            if(getSelectedItem(label.id) != null) {
                edit_value = label.name;
                break;
            }
        }

        // The type must have at least one option; get(0) on an empty list throws
        // IndexOutOfBoundsException.
        if (TextUtils.isEmpty(edit_value))
            edit_value = config.user_label_list.get(0).name;

        for (RespConfigList.ConfigLabel label : config.user_label_list) {
            optionsValueList.add(label.name);
        }
        Log.d(TAG, "value: " + edit_value);
        currentContentList.add(new ContentItem_4(config.type_name, edit_value, optionsValueList));

        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void modify(String data, String nameId) {
        super.modify(data, nameId);
        // data is an option name. It is resolved to a label by searching every config type, then
        // stored under the current config's type id.
        addLabel(getConfiglabel(data), config.type_id);
    }

    /**
     * Returns the first type with the given id, or null if configList is unset or has no match.
     */
    RespConfigList.ConfigType getConfigType(long typeId) {
        if (configList != null)
            for (RespConfigList.ConfigType type : configList) {
                if (type.type_id == typeId) {
                    return type;
                }
            }
        return null;
    }

    /**
     * Synchronized on the provider so two concurrent calls cannot interleave their edits of
     * userLabelList.
     */
    synchronized void addLabel(RespConfigList.ConfigLabel configLabel, long typeId) {
        Log.d(TAG, "addlabel");
        RespLabelList.LabelItem item = new RespLabelList.LabelItem();

        RespConfigList.ConfigType configType = getConfigType(typeId);
        item.label_id = configLabel.id;
        item.type_id = configType.type_id;


        // The old entry for the same label is removed so it is not stored twice. For a mutex type,
        // every other label of that type is removed too. For example, with labels A and B of mutex
        // type 5 selected, adding C leaves only C for type 5. For a non-mutex type, A, B and C are
        // all kept. Iterator.remove allows removal while iterating.
        Iterator<RespLabelList.LabelItem> iterator = userLabelList.iterator();

        while (iterator.hasNext()) {
            RespLabelList.LabelItem labelItem = iterator.next();
            if (labelItem.label_id == item.label_id) {
                iterator.remove();
            } else {
                if (configType.mutex) {
                    if (labelItem.type_id == typeId) {
                        iterator.remove();
                    }
                }
            }
        }

        userLabelList.add(item);

        // The whole label list is uploaded, not just the change.
        setUserLabel();
    }

    /**
     * Returns -1, 0 or 1 by comparing the two values, as Long.compare does.
     */
    private int longCompare(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    private void setUserLabel() {
        Log.d(TAG, "setUserLabel");
        ServiceHelper sHelper = ServiceHelper.getHelper();
        // JSON serialization is set so the SetUserLabel object is sent as a JSON body.
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(HomedAPI.ACCOUNT_USERLABEL_SET);
        SetUserLabel params = new SetUserLabel();

        // Runs before sorting, so added entries are both ordered and included in ids.
        addMissingLabel();

        // Ascending type id. Collections.sort is stable, so labels of the same type keep their
        // relative order.
        Collections.sort(userLabelList, new Comparator<RespLabelList.LabelItem>() {
            @Override
            public int compare(RespLabelList.LabelItem lhs, RespLabelList.LabelItem rhs) {
                return longCompare(lhs.type_id, rhs.type_id);
            }
        });

        // Label ids are joined with "|". For example, ids 7, 12 and 30 become "7|12|30".
        for (RespLabelList.LabelItem i : userLabelList) {
            if (params.ids.length() > 0) {
                params.ids += "|";
            }
            params.ids += i.label_id;
        }

        sHelper.callServiceAsync(mActivity, params, BaseResponse.class,
                new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                    @Override
                    public void onResponse(boolean success, BaseResponse response) {
                        // Success needs both a completed call and a successful response. Otherwise
                        // only the error message is shown.
                        if (success && response.isSuccess()) {
                            Messager.show("设置用户属性成功", 3000);
                            // The style fetch is delayed 300 ms after the success message.
                            uiHandler.postDelayed(new Runnable() {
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
     * Each type in respConfigList that has no entry in userLabelList gets one carrying only its
     * type id. The exception is type 10003 with at least one option, which is given its first
     * option's id.
     */
    void addMissingLabel() {
        if(respConfigList!=null) {
            for (RespConfigList.ConfigType type : respConfigList.list) {
                if(getSelectedType(type.type_id)==null) {
                    RespLabelList.LabelItem item = new RespLabelList.LabelItem();
                    item.type_id = type.type_id;
                    if (type.type_id == 10003 && type.user_label_list != null && type.user_label_list.size() > 0) {
                        item.label_id = type.user_label_list.get(0).id;
                    }
                    Log.d(TAG, "add missing label for " + type.type_name + "/" + type.type_id);
                    userLabelList.add(item);
                }
            }
        }
    }

    /**
     * Requests the first page, up to 100 styles, for the logged-in user's portal.
     */
    private void getStyleList() {
        Log.d(TAG, "getStyleList");
        RequestParams params = new RequestParams();
        params.put("accesstoken", HomedDataManager.getToken());
        params.put("portalid", String.valueOf(StbApp.currentLogin.portal_id));
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        String url = HomedConf.HOST_SLAVE + "/application/portalstyle/get_list";
        Network.getServiceHelper().setRootUrl(url);
        Network.getServiceHelper().callServiceAsync(mActivity, params, RespPortalStyleList.class,
                new ServiceHelper.ResponseHandlerT<RespPortalStyleList>() {
                    @Override
                    public void onResponse(boolean success, RespPortalStyleList response) {
                        // A failed call does nothing. A completed call with an unsuccessful or
                        // empty result skips the style change and still switches user and goes
                        // home.
                        if (success) {
                            if (response != null && response.isSuccess() && response.style_list.size() > 0) {
                                // Only the first style in the list is applied.
                                HomedAttributeContentDataProvider.this.setStyle(response.style_list.get(0));
                            } else {
                                Log.d(TAG, "Failed to get style info, just update data");
                                uiHandler.postDelayed(new Runnable() {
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
     * Posts the user id and style id as JSON. On success it shows the style name, then after 300
     * ms switches to the current user again and opens the home screen.
     */
    private void setStyle(final RespPortalStyleList.PortalStyle style) {
        Log.d(TAG, "setStyle");
        String url = HomedAPI.ACCOUNT_USER_ADJUST_INFO;
        JSONObject params = new JSONObject();
        try {
            params.put("accesstoken", HomedDataManager.getToken());
            params.put("userid", String.valueOf(HomedDataManager.getUserId()));
            params.put("styleid", style.style_id);
            Log.d(TAG, "params : " + params.toString());
            Network.post(mActivity, url, params, new OnResponseListener() {
                @Override
                public void onSuccess() {
                    Messager.show("portal风格更换为:" + style.style_name, 3000);
                    uiHandler.postDelayed(new Runnable() {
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

    private void gotoHome() {
        Intent i = EntryRouter.getRealHome();

        startActivity(i);
    }

    /**
     * Request body for the label upload. The access token is read when the instance is created.
     */
    public static class SetUserLabel {
        public String accesstoken = HomedDataManager.getToken();
        public String ids = "";
    }

    /**
     * Returns the first item with the given type id, or null if the list is unset or has no match.
     */
    RespLabelList.LabelItem getSelectedType(long typeId) {
        if(userLabelList!=null) {
            for (RespLabelList.LabelItem item : userLabelList) {
                if (item.type_id == typeId) {
                    return item;
                }
            }
        }
        return null;
    }


    /**
     * The first match across all types wins, so an option name used by two types resolves to the
     * label of the type listed first.
     */
    RespConfigList.ConfigLabel getConfiglabel(String name) {
        if(configList!=null) {
            for (RespConfigList.ConfigType config : configList) {
                for (RespConfigList.ConfigLabel label : config.user_label_list) {
                    if (label.name.equals(name)) {
                        return label;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first item in list order whose label_id equals labelId.
     */
    RespLabelList.LabelItem getSelectedItem(long labelId) {
        // Returns null when setAttribute has not supplied a list.
        if(userLabelList!=null) {
            for (RespLabelList.LabelItem item : userLabelList) {
                Log.d(TAG, labelId + "----" + item.label_id);
                if (item.label_id == labelId) {
                    return item;
                }
            }
        }
        return null;
    }

}
