/*
 * Lets the user pick a portal or one of its styles in a full-screen translucent dialog, then
 * applies the choice to the account. Showing the dialog starts an async request for the portal
 * list. A background thread then fetches each portal's styles synchronously and builds one pager
 * item per style, or one item for a portal without styles. The adapter is installed on the UI
 * thread through pager.post. Clicking a thumbnail may first send user labels mapped to that
 * entry's key, then adjusts the account's portal and style and, on success, switches to the same
 * user after a short delay; every failure shows a message for three seconds and dismisses the
 * dialog.
 */
package com.melsadex.join.homed.stbportal;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager2;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalList;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalStyleList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalStyleChooseDialog extends Dialog
{
    static final String TAG = PortalStyleChooseDialog.class.getSimpleName();
    /**
     * Shared by getPortalList, setUserLabel and adjustInfo; each of them sets the root URL right
     * before its call, because the helper keeps whatever URL was set last.
     */
    ServiceHelper sHelper = ServiceHelper.createOneHelper();

    public PortalStyleChooseDialog(Context context)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setContentView(R.layout.portal_dlg_portal_style_choose);
        
        View shadow_bottom = findViewById(R.id.shadow_bottom);
        View shadow_top = findViewById(R.id.shadow_top);
        // The bottom strip goes from alpha 0xEE at its bottom edge to 0xAA at its top; the top
        // strip starts at 0xAA and fades to fully transparent.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, //
                new int[]{ 0xEE000000, 0xAA000000 });
        shadow_bottom.setBackgroundDrawable(gradientDrawable);
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, //
                new int[]{ 0xAA000000, 0 });
        shadow_top.setBackgroundDrawable(gradientDrawable);
        
        pager = (ViewPager2) findViewById(R.id.pager);
        pager.setPageMargin(SysUtils.dp2px(64));
        ThemeSelectorHelper.setupSelector(pager.getViewGroupSelector(), ThemeManager.mainTheme);
        imageFetcher = SharedImageFetcher.getNewFetcher(context, 2);
    }

    ViewPager2 pager;
    ImageFetcher imageFetcher;
    @Override
    public void show()
    {
        // Loading starts on every show, so reopening the dialog requests the portal list again.
        super.show();
        getPortalList();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Any loss of window focus dismisses the dialog, which leads to the cleanup in onStop.
        if(!hasFocus)
        {
            dismiss();
        }
    }
    @Override
    protected void onStop()
    {
        // Removes the pages, clears the shared helper's callbacks and stops image loading before
        // the base class stops the dialog.
        pager.setAdapter(null);
        sHelper.clearCallbackHandler();
        imageFetcher.stopFetcher();
        super.onStop();
    }

    private void getPortalList()
    {
        final RequestParams params = new RequestParams();
        params.put("accesstoken", HomedDataManager.getToken());
        // Only the first page of up to 60 portals is requested, so any portals beyond that are
        // never offered.
        params.put("pageidx", "1");
        params.put("pagenum", "60");

        final String url = HomedAPI.APPLICATION_PORTAL_GET_LIST;
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(url);
        sHelper.callServiceAsync(getContext(), params, RespPortalList.class, new ServiceHelper.ResponseHandlerT<RespPortalList>()
        {

            @Override
            public void onResponse(boolean isRspSuccess, RespPortalList result)
            {
                // Moving on needs a successful call, a non-null body that reports success and a
                // non-null list; an empty list still goes on and yields an empty pager.
                if (isRspSuccess && result != null && result.isSuccess() && result.list != null)
                {
                    getStyleList(result.list);
                }
                else
                {
                    onDataError("获取Portal列表失败");
                }
            }
        });
    }
    
    /**
     * The one failure path for the dialog: the message stays up for 3000 ms and the dialog closes.
     */
    private void onDataError(String err){
        Messager.show(err, 3000);
        dismiss();
    }

    /**
     * Runs on a new thread because callServiceSync blocks. There is one style request per portal,
     * issued in list order, so the pager keeps the portal order and each portal's styles in the
     * order the response gives them.
     */
    private void getStyleList(final List<RespPortalList.Portal> list)
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    final List<PortalStyleItem> itemList = new ArrayList<PortalStyleItem>();
                    // A separate local helper, so this thread never changes the root URL or
                    // serializer of the shared field.
                    ServiceHelper sHelper = ServiceHelper.createOneHelper();
                    sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
                    String url = HomedAPI.APPLICATION_PORTALSTYLE_GET_LIST;
                    sHelper.setRootUrl(url);
                    for(RespPortalList.Portal portal : list){
                        RequestParams params = new RequestParams();
                        params.put("accesstoken", HomedDataManager.getToken());
                        params.put("portalid", String.valueOf(portal.portal_id));
                        params.put("pageidx", "1");
                        params.put("pagenum", "100");
                        RespPortalStyleList resp = sHelper.callServiceSync(getContext(), params, RespPortalStyleList.class);
                        // A null response, a null list or an empty list still gives one item for
                        // the portal with a null style. For example, portal A with no styles and
                        // portal B with styles s1 and s2 give the items A, B/s1 and B/s2.
                        if(resp == null || resp.style_list == null || resp.style_list.size() <= 0){
                            itemList.add(new PortalStyleItem(portal, null));
                        }else{
                            for(RespPortalStyleList.PortalStyle portalStyle : resp.style_list){
                                itemList.add(new PortalStyleItem(portal, portalStyle));
                            }
                        }
                    }
                    
                    // The adapter must be set on the UI thread, so it is posted through the pager.
                    pager.post(new Runnable()
                    {
                        
                        @Override
                        public void run()
                        {
                            pager.setAdapter(new ItemAdapter(itemList));
                        }
                    });
                }
                catch (Exception e)
                {
                    // Any exception discards all items collected so far and fails the whole
                    // dialog.
                    Log.w(TAG, e);
                    onDataError("获取风格列表失败");
                }
            }
        }.start();
    }

    /**
     * One pager entry: a portal with one of its styles, or with a null style meaning the portal
     * alone. Name and thumbnail fall back to the portal when the style is null.
     */
    class PortalStyleItem
    {
        public PortalStyleItem(RespPortalList.Portal portal, RespPortalStyleList.PortalStyle style)
        {
            this.portal = portal;
            this.style = style;
        }

        public RespPortalList.Portal portal;
        public RespPortalStyleList.PortalStyle style;

        public String getThumbUrl()
        {
            if (style != null)
            {
                return style.thumb_url;
            }
            else
            {
                return portal.thumb_url;
            }
        }

        /**
         * Matches the logged-in account: the portal id must match and, when a style is set, the
         * style id too. A portal-only entry counts as current whenever its portal id matches; for
         * example, a login with portal 5 and style 2 marks "5" and "5_2" but not "5_3".
         */
        public boolean isCurrent()
        {
            RespLogin currentLogin = StbApp.currentLogin;
            if (currentLogin == null)
            {
                return false;
            }
            if (portal.portal_id == currentLogin.portal_id)
            {
                if (style == null)
                {
                    return true;
                }
                return style.style_id == currentLogin.style_id;
            }
            return false;
        }

        public String getName()
        {
            if (style != null)
            {
                return style.style_name;
            }
            else
            {
                return portal.portal_name;
            }
        }

        /**
         * Key into BusinessConfig.sPortalStyleAttributesMap: the portal id alone, or the portal
         * and style ids joined by an underscore, e.g. "7" or "7_3".
         */
        public String getKey()
        {
            return portal.portal_id + (style == null ? "" : ("_" + style.style_id));
        }
    }

    /**
     * Creates one page per item, binds its name, its "current" badge and its thumbnail, and
     * handles clicks on the thumbnail.
     */
    class ItemAdapter extends ArrayPagerAdapter<PortalStyleItem> implements View.OnClickListener
    {
        public ItemAdapter(List<PortalStyleItem> list)
        {
            setItems(list);
        }

        /**
         * Each page takes this fraction of the pager width, so about 1/0.20625 ≈ 4.85 pages fit
         * across before margins.
         */
        float pageWidth = 0.20625f;

        @Override
        public float getPageWidth(int position)
        {
            return pageWidth;
        }

        @Override
        public void bindData(View page, int position)
        {
            TextView name = (TextView) page.findViewById(R.id.name);
            ImageView img = (ImageView) page.findViewById(R.id.img);
            TextView current = (TextView) page.findViewById(R.id.current);

            PortalStyleItem data = getItem(position);

            name.setText(data.getName());

            // The badge is set for both branches, so a page is never left showing it for an entry
            // that is not current.
            if (data.isCurrent())
            {
                current.setVisibility(View.VISIBLE);
                current.setText("当前使用版本");
                current.setBackground(StaticResources.buildRoundRect(0xFFDFD9EA, SysUtils.dp2px(20)));
            }
            else
            {
                current.setVisibility(View.GONE);
            }

            // The thumbnail comes from the style, or else from the portal, and is requested at
            // 240dp.
            BaseImageFetchTask task = imageFetcher.getBaseTask(data.getThumbUrl());
            task.setSize(SysUtils.dp2px(240));
            imageFetcher.loadImage(task, img);
            img.setOnClickListener(this);
            // The item is kept as the tag so onClick can tell which entry was clicked.
            img.setTag(data);
        }

        @Override
        protected void onViewDetached(View view)
        {
            ImageView img = (ImageView) view.findViewById(R.id.img);
            ImageWorker.releaseImageView(img);
        }

        @Override
        public View createView(ViewGroup container, int position)
        {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.portal_item_dlg_portal_style,
                    container, false);
            return view;
        }

        @Override
        public void onClick(View v)
        {
            PortalStyleItem data = (PortalStyleItem) v.getTag();
            Map<String, String> map = BusinessConfig.sPortalStyleAttributesMap;
            Log.d(TAG, "portal style attributes map = " + map);
            // If the map holds this entry's key, its value is sent as label ids first and the
            // adjust call follows from that response; otherwise the portal and style are applied
            // at once. Clicking style 3 of portal 7 looks up "7_3".
            if (map != null && map.containsKey(data.getKey()))
            {
                setUserLabel(map.get(data.getKey()), data.portal.portal_id, data.style == null ? null : data.style.style_id);
            }
            else
            {
                adjustInfo(data.portal.portal_id, data.style == null ? null : data.style.style_id);
            }

        }

    }

    /**
     * Request body for the label call, serialized as JSON by the helper; the token is read when
     * the object is built.
     */
    public static class SetUserLabel
    {
        public String accesstoken = HomedDataManager.getToken();
        public String ids = "";
    }

    
    
    /**
     * Whatever the label call returns, adjustInfo runs next, so the portal change goes ahead
     * either way.
     */
    private void setUserLabel(String ids, final int portalId, final Integer styleId){
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(HomedAPI.ACCOUNT_USERLABEL_SET);
        SetUserLabel params = new SetUserLabel();
        params.ids = ids;
        sHelper.callServiceAsync(getContext(), params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>(){

            @Override
            public void onResponse(boolean isRspSuccess, BaseResponse result)
            {
                if(isRspSuccess){
                    result.isSuccess();
                }
                adjustInfo(portalId, styleId);
            }
        });
    }
    
    /**
     * 设置风格
     * @param portalId 选择的portalId 必传
     * @param style_id 可选的风格id，为null时不传
     */
    public  void adjustInfo(int portalId, Integer style_id)
    {
      
        String url = HomedAPI.ACCOUNT_USER_ADJUST_INFO;
        // Built by hand as a JSON string. For a portal-only entry styleid is left out, so only
        // accesstoken and portalid are sent.
        JSONObject params = new JSONObject();
        
        try
        {
            params.put("accesstoken", HomedDataManager.getToken());
            params.put("portalid", portalId);
            if(style_id != null){
                params.put("styleid", style_id);
            }
            Log.d(TAG, "params : portalid=" + portalId + ", styleid=" + style_id);
            sHelper.setRootUrl(url);
            sHelper.callServiceAsync(getContext(), params.toString(), BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>()
            {

                @Override
                public void onResponse(boolean isRspSuccess, BaseResponse result)
                {
                    // A null or unsuccessful result fails the dialog; only a successful result
                    // leads to relogin.
                    if (result == null || !result.isSuccess())
                    {
                        onDataError("设置Portal失败");
                    }else{
                        relogin();
                    }
                }
            });
        }
        catch (JSONException e)
        {
            Log.w(TAG, e);
            onDataError("设置Portal失败");
        } 
    }
    
    /**
     * After 300 ms on the pager's queue, switches to the current login's user name again, shows
     * the switching message for 5000 ms and closes the dialog.
     */
    public void relogin(){
        pager.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                StbApp.sApp.switchUser(StbApp.currentLogin.user_name, null);
                Messager.show(StringConfig.sSwitchingUserData, 5000);
                dismiss();
            }
        }, 300);
    }
}
