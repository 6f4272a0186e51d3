package homedstub;

import android.app.Application;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.util.HashUtils;

import com.melsadex.google.gson.Gson;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.Home;
import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.lib.data.account.RespRegionCode;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalList;
import com.melsadex.join.homed.lib.data.application.weather.RespWeatherList2;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.favorite.RespFavoriteList2;
import com.melsadex.join.homed.lib.data.feemanager.RespCreateOrder;
import com.melsadex.join.homed.lib.data.feemanager.RespPay;
import com.melsadex.join.homed.lib.data.history.RespHistoryList;
import com.melsadex.join.homed.lib.data.homed.RespProgramList;
import com.melsadex.join.homed.lib.data.homed.RespProgramTypeList;
import com.melsadex.join.homed.lib.data.homed.RespUsedLayout;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespAuthorityInfo;
import com.melsadex.join.homed.lib.data.media.RespChannelList;
import com.melsadex.join.homed.lib.data.media.RespEventList;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.lib.data.message.RespNoticesList;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.search.RespHotKeyword;
import com.melsadex.join.homed.lib.data.system.RespSystem;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.homed.pay.data.ReqCreateOrder;
import com.melsadex.join.homed.pay.data.RespOrderStatus;
import com.melsadex.join.homed.pay.data.RespPriceInfo;
import com.melsadex.join.homed.lib.data.feemanager.ReqPay;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.cloud.model.payment.OrderOperation;
import com.melsadex.cloud.model.payment.RespOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScratchAllEndpointsTest {
    Gson gson = new Gson();

    <T> T call(String url, Object params, Class<T> type) {
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setRootUrl(url);
        T t = helper.callServiceSync(RuntimeEnvironment.getApplication(), params, type);
        String js = t == null ? "null" : gson.toJson(t);
        System.out.println("SCRATCH " + url.replaceAll("http://127.0.0.1:\\d+", "") + " -> " + js.substring(0, Math.min(700, js.length())));
        return t;
    }

    RequestParams p(String... kv) {
        RequestParams r = new RequestParams();
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        return r;
    }

    @Test
    public void all() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        String dev = "stbdev0001";
        call(HomedAPI.ACCOUNT_USER_GET_LIST, p("deviceno", dev, "devicetype", "1", "pageidx", "1", "pagenum", "16"), Home.class);
        RespLogin l = call(HomedAPI.ACCOUNT_LOGIN, p("deviceno", dev, "account", "alice", "pwd", HashUtils.calculateMD5("111111")), RespLogin.class);
        String t = l.access_token;
        call(HomedAPI.ACCOUNT_LOGIN, p("deviceno", "nope", "account", "alice", "pwd", HashUtils.calculateMD5("111111")), RespLogin.class);
        call(HomedAPI.ACCOUNT_USER_GET_INFO, p("accesstoken", t, "userid", "2001"), User.class);
        call(HomedAPI.ACCOUNT_USER_VERIFY_PWD, p("accesstoken", t, "userid", "2002", "pwd", HashUtils.calculateMD5("bob2024")), BaseResponse.class);
        call(HomedAPI.SYSTEM_GET, p("accesstoken", t), RespSystem.class);
        call(HomedAPI.ACCOUNT_GET_REGIONCODE, p("accesstoken", t), RespRegionCode.class);
        call(HomedAPI.CONFIG_USERLABEL_GET_LIST, p("accesstoken", t), RespLabelList.class);
        RespProgramTypeList tl = call(HomedAPI.HOMED_PROGRAM_TYPE_GET_LIST, p("accesstoken", t, "label", "0", "depth", "3"), RespProgramTypeList.class);
        System.out.println("SCRATCH layout_ids " + tl.type_list.get(0).children.get(0).layout_ids + " parent " + tl.type_list.get(0).children.get(0).parent);
        call(HomedAPI.HOMED_PROGRAM_TYPE_GET_USED_LAYOUT, p("accesstoken", t, "label", "101"), RespUsedLayout.class);
        RespPatchwalList pw = call(HomedAPI.HOMED_PATCHWALL_GET_LIST, p("accesstoken", t, "label", "101", "pageidx", "1", "pagenum", "4"), RespPatchwalList.class);
        System.out.println("SCRATCH blocks " + pw.type_list.get(0).block_list.size() + " total " + pw.type_list.get(0).total + " poster " + pw.type_list.get(0).block_list.get(0).list.get(0).poster_list.getUrl("246x346"));
        call(HomedAPI.RECOOMEND_GET_TOP_RECOMMEND, p("accesstoken", t, "label", "101|102", "num", "6|3", "datatype", "2"), RespRecommendList.class);
        RespChannelList cl = call(HomedAPI.MEDIA_CHANNEL_GET_LIST, p("accesstoken", t, "pageidx", "1", "pagenum", "3"), RespChannelList.class);
        call(HomedAPI.MEDIA_CHANNEL_GET_INFO, p("accesstoken", t, "chnlid", "4003"), Channel.class);
        call(HomedAPI.MEDIA_CHANNEL_GET_OFF_CHANNEL, p("accesstoken", t), Channel.class);
        long now = System.currentTimeMillis() / 1000;
        RespEventList el = call(HomedAPI.MEDIA_EVENT_GET_LIST, p("accesstoken", t, "chnlid", "4001", "starttime", "" + now, "endtime", "" + (now + 6 * 3600), "pageidx", "1", "pagenum", "10"), RespEventList.class);
        call(HomedAPI.MEDIA_EVENT_GET_INFO, p("accesstoken", t, "eventid", "" + el.event_list.get(0).event_id), Event.class);
        call(HomedAPI.MEDIA_VIDEO_GET_INFO, p("accesstoken", t, "videoid", "7001"), Video.class);
        call(HomedAPI.MEDIA_SERIES_GET_INFO, p("accesstoken", t, "seriesid", "5001", "pageidx", "1", "pagenum", "3", "isdesc", "2"), SeriesInfo.class);
        call(HomedAPI.SEARCH_SEARCH_BY_KEYWORD, p("accesstoken", t, "keyword", "s", "matchingtype", "1", "pageidx", "1", "pagenum", "20"), RespProgramList.class);
        call(HomedAPI.SEARCH_SEARCH_BY_KEYWORD, p("accesstoken", t, "keyword", "城市", "matchingtype", "2", "pageidx", "1", "pagenum", "20"), com.melsadex.join.homed.lib.data.search.RespProgramList.class);
        call(HomedAPI.SEARCH_SEARCH_HOT_KEYWORD, p("accesstoken", t, "keyword", "x", "pageidx", "1", "pagenum", "40"), RespHotKeyword.class);
        call(HomedAPI.FAVORITE_SET, p("accesstoken", t, "id", "7003"), BaseResponse.class);
        call(HomedAPI.FAVORITE_SET, p("accesstoken", t, "id", "4002"), BaseResponse.class);
        call(HomedAPI.FAVORITE_GET_LIST, p("accesstoken", t, "pageidx", "1", "pagenum", "10"), RespFavoriteList2.class);
        call(HomedAPI.FAVORITE_CANCEL, p("accesstoken", t, "id", "7003"), BaseResponse.class);
        call(HomedAPI.FAVORITE_GET_LIST, p("accesstoken", t, "pageidx", "1", "pagenum", "10"), RespFavoriteList2.class);
        call(HomedAPI.MEDIA_VIDEO_SET_OFFTIME, p("accesstoken", t, "videoid", "6002", "offtime", "120"), BaseResponse.class);
        call(HomedAPI.HISTORY_GET_LIST, p("accesstoken", t, "pageidx", "1", "pagenum", "10"), RespHistoryList.class);
        call(HomedAPI.FEEMANAGER_ORDERMANAGER_GET_PRICE_INFO, p("accesstoken", t, "programid", "7001", "programtype", "2"), RespPriceInfo.class);
        call(HomedAPI.MEDIA_GET_AUTHORITY_INFO, p("accesstoken", t, "programid", "7001", "playtype", "demand"), RespAuthorityInfo.class);
        call(HomedAPI.MEDIA_GET_PACKAGE_LIST, p("accesstoken", t, "pageidx", "1", "pagenum", "10"), ResponsePackageidList.class);
        ReqCreateOrder req = new ReqCreateOrder();
        req.accesstoken = t;
        req.buy = new ReqCreateOrder.BuyItem();
        req.buy.targetid = 9001;
        req.buy.priceid = "9001-1";
        req.buy.programid = 7001;
        RespCreateOrder co = call(HomedAPI.FEEMANAGER_ORDERMANAGER_CREATE_ORDER, req, RespCreateOrder.class);
        ReqPay pay = new ReqPay();
        pay.accesstoken = t;
        pay.orderid = co.order_id;
        pay.paymentmode = 2;
        call(HomedAPI.FEEMANAGER_ORDERMANAGER_PAY, pay, RespPay.class);
        call(HomedAPI.HOST_SLAVE + "/feemanager/ordermanager/query_order_status", p("accesstoken", t, "orderid", co.order_id), RespOrderStatus.class);
        stub.markPaid(co.order_id);
        call(HomedAPI.HOST_SLAVE + "/feemanager/ordermanager/query_order_status", p("accesstoken", t, "orderid", co.order_id), RespOrderStatus.class);
        call(HomedAPI.FEEMANAGER_ORDERMANAGER_GET_PRICE_INFO, p("accesstoken", t, "programid", "7001", "programtype", "2"), RespPriceInfo.class);
        call(HomedAPI.FEEMANAGER_ORDERMANAGER_GET_ORDER_LIST, p("accesstoken", t, "userid", "2001"), BaseResponse.class);
        call(HomedAPI.MESSAGE_NOTICES_GET_LIST, p("accesstoken", t, "read", "0", "type", "2002"), RespNoticesList.class);
        Map<String, Object> ns = new HashMap<>();
        ns.put("accesstoken", t);
        ns.put("messageid", "m1001");
        ns.put("status", "1");
        call(HomedAPI.MESSAGE_NOTICES_SET_STATUS, ns, BaseResponse.class);
        call(HomedAPI.MESSAGE_NOTICES_GET_LIST, p("accesstoken", t, "read", "0", "type", "2002"), RespNoticesList.class);
        call(HomedAPI.CONFIG_TAG_GET_LIST, p("accesstoken", t), RespTagList.class);
        Map<String, Object> w = new HashMap<>();
        w.put("accesstoken", t);
        w.put("code", new String[]{"440303"});
        call(HomedAPI.APPLICATION_WEATHER_GET_FORECAST, w, RespWeatherList2.class);
        call(HomedAPI.APPLICATION_PORTAL_GET_LIST, p("accesstoken", t), RespPortalList.class);
        call(HomedAPI.HOST_SLAVE + "/s/order/create", new OrderOperation(), RespOrder.class);
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new URL(pw.type_list.get(0).block_list.get(0).list.get(0).poster_list.getUrl("246x346")));
        System.out.println("SCRATCH png " + img.getWidth() + "x" + img.getHeight());
        stub.stop();
    }
}
