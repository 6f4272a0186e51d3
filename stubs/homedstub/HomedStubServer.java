/*
 * Serves the app's Homed HTTP calls from an in-memory HomedStubData and relays WebSocket messages
 * between connected devices. Each HTTP request goes through handle(). Images, lyrics, EDTV pages
 * and streams are answered by their path pattern. Any other path is looked up in the routes that
 * addRoutes() fills, and its query plus its form or JSON body are read into a Req. The route then
 * runs while holding the server's monitor, the same lock that markPaid, markBought and the other
 * test calls take. The caller comes from accesstoken or access_token in data.tokens (a login adds
 * one), and the home comes from that user or from deviceno. A Refusal thrown by a route becomes a
 * 200 reply with ret and ret_msg, or with code and msg under /s/, and any other runtime failure
 * becomes a 500.
 */
package homedstub;

import android.os.SystemProperties;
import android.util.Log;

import com.melsadex.google.gson.Gson;
import com.melsadex.google.gson.GsonBuilder;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import homedstub.HomedStubData.Ad;
import homedstub.HomedStubData.CartItem;
import homedstub.HomedStubData.Column;
import homedstub.HomedStubData.Home;
import homedstub.HomedStubData.Interaction;
import homedstub.HomedStubData.Item;
import homedstub.HomedStubData.Notice;
import homedstub.HomedStubData.Order;
import homedstub.HomedStubData.Package;
import homedstub.HomedStubData.Playlist;
import homedstub.HomedStubData.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the operator's Homed servers, which can't be had here: the access host (accounts,
 * users, orders of a user, the family's child lock), the slave host (column tree, patch walls,
 * programme lists, subjects, news, cameras, songs and their lyrics, stars, rankings, playlists,
 * channels and programme guide, channel locks, films and series, search, favourites, history, fee
 * manager, settings, weather, user labels, portals), the message, EDTV and bonus point hosts (which
 * default to the slave host), the order service of the maker's cloud (/s/order/create) as the
 * package pay page and the shop call it (orders of packages and of goods, a user's orders by status), the
 * shop's cart (/s/cart/operate), its todo service's TV id (/s/todolist/tvmiddleware/v1/gettvid), the
 * operator's portal theme at the theme url, the image host of the posters and of the cloud orders' pay
 * codes, which gets plain placeholder PNGs, and the streaming host, whose live, time-shift, catch-up, VOD and song streams
 * are small MPEG-TS bodies that name their item; and the Homed WebSocket server (/chat, on a port of
 * its own), which learns which box and user each connection is and hands a message for another
 * device (f02, dstdeviceid) to that device. It answers from HomedStubData: a
 * login checks the user table, lists filter and page by the request, search matches names, what
 * the app adds or removes stays; an order stays unpaid unless a test calls markPaid. It listens on
 * 127.0.0.1 at a free port; startAndPointApp() starts it and points the app's host settings at it.
 */
public class HomedStubServer {
    static final String TAG = "HomedStubServer";

    static final long RET_NO_DEVICE = 9001;
    static final long RET_NO_USER = 9002;
    static final long RET_WRONG_PWD = 9003;
    static final long RET_BAD_TOKEN = 9004;
    static final long RET_NOT_FOUND = 9005;
    static final long RET_NOT_IN_HOME = 9006;
    static final long RET_DONE = 9007;
    static final long RET_NO_BALANCE = 10011;

    static final String[] LABELS = {"标准", "少儿", "长辈"};
    /** The system icons a user can choose (icon ids 1 to ICONS). */
    static final int ICONS = 6;

    static final String[] POSTER_SIZES = {"246x346", "320x400", "246x138", "480x270", "640x338", "1920x1080", "140x140"};
    /** The poster sizes the request being answered asks (postersize), which a server scales its posters to. */
    private String askedSizes = "";

    /** Layout id to its cells {x, y, w, h} in dp. */
    static final Map<Integer, int[][]> LAYOUTS = new HashMap<>();

    static {
        LAYOUTS.put(1, row(6, 180, 250, 15));
        LAYOUTS.put(2, row(4, 280, 158, 15));
        LAYOUTS.put(3, row(5, 218, 123, 15));
    }

    interface Api {
        Object call(Req r);
    }

    /** A refused request: the reply carries its ret and message. */
    static class Refusal extends RuntimeException {
        final long ret;

        Refusal(long ret, String msg) {
            super(msg);
            this.ret = ret;
        }
    }

    /** The parameters of a request (query, then a form or JSON body) and who makes it. */
    class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, Object> body = new HashMap<>();
        User user;
        Home home;

        String p(String name) {
            String v = params.get(name);
            if (v == null && body.get(name) != null) {
                v = text(body.get(name));
            }
            return v;
        }

        String p(String name, String def) {
            String v = p(name);
            return v == null || v.isEmpty() ? def : v;
        }

        long num(String name, long def) {
            try {
                return Long.parseLong(p(name, String.valueOf(def)).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        User user() {
            if (user == null) {
                throw new Refusal(RET_BAD_TOKEN, "无效的访问令牌");
            }
            return user;
        }

        Home home() {
            if (home == null) {
                throw new Refusal(RET_NO_DEVICE, "设备未注册");
            }
            return home;
        }

        Item item(String name) {
            Item item = data.items.get(num(name, -1));
            if (item == null) {
                throw new Refusal(RET_NOT_FOUND, "内容不存在");
            }
            return item;
        }

        <T> List<T> page(List<T> all) {
            int num = (int) Math.max(1, num("pagenum", 20));
            int from = (int) Math.max(0, (num("pageidx", 1) - 1) * num);
            return from >= all.size() ? new ArrayList<T>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + num)));
        }
    }

    private final HomedStubData data;
    private final HttpServer server;
    private final String base;
    private final Map<String, Api> routes = new HashMap<>();
    private final Chat chat;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private int orderSeq;
    /** The picture codes given out, by picture id; the SMS-code request checks (and uses up) one. */
    private final Map<Integer, String> pictureCodes = new HashMap<>();
    private int picSeq;
    /** The number and the SMS code sent last for each user name; validate_verify_code and bind_account check it. */
    private final Map<String, String[]> verifyCodes = new HashMap<>();
    private final Random random = new Random();
    private final String secret = UUID.randomUUID().toString();

    /**
     * Starts a server on its own data and points the app at it: the Homed hosts, the box's device
     * number, the cloud hosts and the theme url (system properties read when the app sets up its
     * hosts), and HomedConf/HomedAPI for calls made before that. The app keeps the hosts it read
     * for the life of its process, which the tests of one JVM share: the server takes the port of
     * the one started before, which it stops.
     */
    public static synchronized HomedStubServer startAndPointApp() throws IOException {
        int port = sLast != null ? sLast.server.getAddress().getPort() : 0;
        int wsPort = sLast != null ? sLast.chat.getPort() : 0;
        if (sLast != null) {
            sLast.stop();
        }
        sLast = new HomedStubServer(new HomedStubData(), port, wsPort);
        sLast.pointApp();
        return sLast;
    }

    private static HomedStubServer sLast;

    public HomedStubServer(HomedStubData data) throws IOException {
        this(data, 0, 0);
    }

    HomedStubServer(HomedStubData data, int port, int wsPort) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        addRoutes();
        server.createContext("/", this::handle);
        server.start();
        chat = new Chat(wsPort);
        chat.start();
        try {
            chat.started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public String getBaseUrl() {
        return base;
    }

    public HomedStubData getData() {
        return data;
    }

    public void stop() {
        server.stop(0);
        try {
            chat.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A test's own call: the order is paid from now on. */
    public synchronized void markPaid(String orderId) {
        Order o = data.orders.get(orderId);
        if (o != null) {
            o.paid = true;
        }
    }

    /** A test's own look at what the user reads: the code the last picture given out shows (null once checked). */
    public synchronized String lastPictureCode() {
        return pictureCodes.get(picSeq);
    }

    /** A test's own look at what the user reads: the last SMS code sent for the user (null once checked). */
    public synchronized String lastSmsCode(String userName) {
        String[] sent = verifyCodes.get(userName);
        return sent != null ? sent[1] : null;
    }

    /** A test's own call: the user has bought the package at its first price, paid. */
    public synchronized void markBought(String userName, long packageId) {
        for (Package p : data.packages) {
            if (p.id == packageId) {
                newOrder(data.userByName(userName), p.id, p.prices.keySet().iterator().next()).paid = true;
            }
        }
    }

    public void pointApp() {
        SystemProperties.set("persist.sys.homed.slave", base);
        SystemProperties.set("persist.sys.homed.access", base);
        String ws = "ws://127.0.0.1:" + chat.getPort() + "/chat";
        SystemProperties.set("persist.sys.homed.ws", ws);
        SystemProperties.set("persist.sys.homed.test.host", "127.0.0.1");
        SystemProperties.set("persist.sys.homed.test.deviceno", HomedStubData.DEVICE_NO);
        SystemProperties.set("persist.sys.homed.themeurl", base + "/theme/theme.json");
        SystemProperties.set("persist.sys.ipanel.cloud_host", base);
        SystemProperties.set("persist.sys.ipanel.cloud_host_secure", base);
        HomedConf.HOST_SLAVE = base;
        HomedConf.HOST_ACCESS = base;
        HomedConf.HOST_WS = ws;
        // a run may switch on the box's WebSocket test server, as setprop would on the box
        String testPort = System.getProperty("persist.sys.homed.wstestport");
        if (testPort != null) {
            SystemProperties.set("persist.sys.homed.wstestport", testPort);
        }
        HomedAPI.update();
    }

    private void addRoutes() {
        // account (access host)
        routes.put("/account/login", this::login);
        routes.put("/account/user/get_list", this::userList);
        routes.put("/account/user/get_info", r -> user(target(r)));
        routes.put("/account/user/verify_pwd", r -> {
            User u = target(r);
            if (u.verifyPwdMd5 == null) {
                checkPwd(u, r.p("pwd"));
            } else if (!u.verifyPwdMd5.equalsIgnoreCase(r.p("pwd", ""))) {
                throw new Refusal(RET_WRONG_PWD, "密码错误");
            }
            return ok();
        });
        routes.put("/account/user/adjust_pwd", r -> {
            checkPwd(r.user(), r.p("oldpwd"));
            r.user.pwdMd5 = r.p("newpwd", r.user.pwdMd5).toLowerCase();
            return ok();
        });
        routes.put("/account/user/adjust_info", this::adjustInfo);
        // a new phone number: a picture code, then an SMS code sent to the number (printed here, as the SMS gateway
        // would send it), which binds the number
        routes.put("/account/user/get_picture_code", r -> {
            String code = String.format("%04d", random.nextInt(10000));
            int picid = ++picSeq;
            pictureCodes.put(picid, code);
            Map<String, Object> m = ok();
            m.put("picid", picid);
            try {
                m.put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(codePicture(code)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return m;
        });
        routes.put("/account/user/v2/get_verify_code", r -> {
            User u = named(r.p("username"));
            if (!r.p("pincode", "").equals(pictureCodes.remove((int) r.num("picid", 0)))) {
                throw new Refusal(RET_WRONG_PWD, "图形验证码错误");
            }
            String account = r.p("account", "");
            if (!account.matches("1\\d{10}")) {
                throw new Refusal(RET_NOT_FOUND, "手机号码不正确");
            }
            String code = String.format("%04d", random.nextInt(10000));
            verifyCodes.put(u.name, new String[]{account, code});
            System.out.println("SMS to " + account + ": " + code + " (verify code of " + u.name + ")");
            return ok();
        });
        routes.put("/account/user/validate_verify_code", r -> {
            verified(named(r.p("username")), r.p("verifycode"));
            return ok();
        });
        routes.put("/account/user/bind_account", r -> {
            User u = r.user != null ? r.user : named(r.p("username"));
            if (r.user == null) {
                checkPwd(u, r.p("pwd"));
            }
            u.telephone = verified(u, r.p("verifycode"));
            return ok();
        });
        routes.put("/account/icon/get_list", r -> {
            List<Object> icons = new ArrayList<>();
            for (int i = 1; i <= ICONS; i++) {
                icons.add(obj("icon_id", (long) i, "icon_url", obj("140x140", base + "/img/icon" + i + "/140x140.png")));
            }
            Map<String, Object> m = ok();
            m.put("icon_list", r.page(icons));
            return m;
        });
        routes.put("/account/device/get_list", r -> {
            User u = member(r, "userid");
            List<Object> devices = new ArrayList<>();
            if (data.tokens.containsValue(u)) {
                devices.add(obj("device_id", u.home.deviceId, "device_no", u.home.deviceNo, "device_type", 1L,
                        "device_name", "机顶盒 " + u.home.deviceNo));
            }
            Map<String, Object> m = ok();
            m.put("device_list", devices);
            return m;
        });
        routes.put("/account/forced_logout", r -> {
            User u = member(r, "userid");
            if (!u.home.deviceNo.equalsIgnoreCase(r.p("deviceno", ""))) {
                throw new Refusal(RET_NO_DEVICE, "设备未登录");
            }
            data.tokens.values().removeIf(t -> t == u);
            return ok();
        });
        routes.put("/account/get_regioncode", r -> {
            Map<String, Object> m = ok();
            m.put("regioncode", 440303L);
            m.put("address", obj("city_code", "440300", "city_name", "海滨市", "district_code", "440303", "district_name", "东区"));
            return m;
        });
        routes.put("/account/userlabel/get_list", r -> labels(r, false));
        routes.put("/config/userlabel/get_list", r -> labels(r, true));
        routes.put("/account/userlabel/set", r -> {
            for (Long id : ids(r.p("ids", r.p("userlabel", "")))) {
                if (id >= 1 && id <= LABELS.length) {
                    r.user().labelId = id;
                }
            }
            return ok();
        });
        routes.put("/theme/theme.json", r -> data.theme);
        // column tree, lists and patch walls
        routes.put("/homed/programtype/get_list", this::typeList);
        routes.put("/homed/programtype/get_used_layout", this::usedLayout);
        routes.put("/homed/program/get_list", r -> list(r, column(r, "label").allItems()));
        routes.put("/subject/program/get_list", r -> list(r, column(r, "subjectid").allItems()));
        routes.put("/homed/patchwall/get_list", this::patchWall);
        routes.put("/recommend/get_top_recommend", this::topRecommend);
        routes.put("/homed/program/enter", r -> ok());
        // channels and programme guide
        routes.put("/media/channel/get_list", r -> {
            Map<String, Object> m = ok();
            List<Object> list = new ArrayList<>();
            for (Item c : r.page(data.channels)) {
                list.add(channel(c, r.user));
            }
            m.put("total", data.channels.size());
            m.put("chnl_list", list);
            List<Object> groups = new ArrayList<>();
            for (Item c : data.channels) {
                Map<String, Object> g = obj("group_id", group(c), "group_name", c.pkg != null ? c.pkg.name : "免费频道");
                if (!groups.contains(g)) {
                    groups.add(g);
                }
            }
            m.put("group_list", groups);
            return m;
        });
        routes.put("/media/channel/get_info", r -> reply(channel(channelOf(r.item("chnlid")), r.user)));
        // the mosaic channel: its page shows the channels in a grid, five a row, each cell with its channel and sound
        routes.put("/media/mosaicchannel/get_list", r -> {
            Map<String, Object> m = ok();
            m.put("total", 1);
            m.put("list", r.page(Collections.singletonList(mosaicChannel())));
            return m;
        });
        routes.put("/media/mosaicchannel/get_info", r -> {
            if (r.item("chnlid") != data.mosaic) {
                throw new Refusal(RET_NOT_FOUND, "频道不存在");
            }
            List<Object> cells = new ArrayList<>();
            for (int i = 0; i < data.channels.size(); i++) {
                Item c = data.channels.get(i);
                cells.add(obj("logic_cell_type", 1, "chnl_id", c.id, "mosaic_idx", Collections.singletonList(i), "audio_pid", 101 + i,
                        "pic_url", base + "/img/p" + c.id + "/246x138.png"));
            }
            int rows = (data.channels.size() + 4) / 5;
            Map<String, Object> page = obj("page_id", data.mosaic.id, "page_idx", 1,
                    "mosaic_style", "0-5-" + rows + "-" + data.channels.size(),
                    "demand_url", Collections.singletonList(liveUrl(data.mosaic)),
                    "location", obj("screenWidth", 1280, "screenHeight", 720, "x", 40, "y", 60, "width", 1200, "height", 600,
                            "horizontalSpace", 10, "verticalSpace", 10),
                    "logic_cell_list", cells);
            Map<String, Object> m = reply(mosaicChannel());
            m.put("page_total", 1);
            m.put("page_list", Collections.singletonList(page));
            return m;
        });
        routes.put("/media/channel/get_off_channel", r -> {
            Item c = data.items.get(r.user().offChannelId);
            return reply(channel(c != null ? c : data.channels.get(0), r.user));
        });
        routes.put("/media/channel/set_off_channel", r -> {
            r.user().offChannelId = channelOf(r.item("chnlid")).id;
            return ok();
        });
        routes.put("/media/event/get_list", this::eventList);
        routes.put("/media/event/get_info", r -> reply(event(eventOf(r.item("eventid")), r.user)));
        routes.put("/media/event/set_order", r -> {
            Item e = eventOf(r.item("eventid"));
            if (!r.user().reminders.contains(e.id)) {
                r.user.reminders.add(e.id);
            }
            return ok();
        });
        routes.put("/media/event/cancel_order", r -> {
            r.user().reminders.remove(r.item("eventid").id);
            return ok();
        });
        routes.put("/media/event/get_order_list", r -> {
            List<Object> list = new ArrayList<>();
            for (Long id : r.user().reminders) {
                list.add(event(data.items.get(id), r.user));
            }
            Map<String, Object> m = ok();
            m.put("total", list.size());
            m.put("event_list", r.page(list));
            return m;
        });
        routes.put("/media/event/set_offtime", r -> played(r, eventOf(r.item("eventid"))));
        // films and series
        routes.put("/media/video/get_info", r -> reply(video(videoOf(r.item("videoid")), r.user)));
        routes.put("/media/series/get_info", this::series);
        routes.put("/media/series/get_video_list", this::series);
        routes.put("/media/video/set_offtime", r -> played(r, videoOf(r.item("videoid"))));
        routes.put("/media/get_authority_info", this::authority);
        routes.put("/recommend/get_recommend_by_id", this::related);
        routes.put("/recommend/get_recommend_by_user", r -> {
            List<Item> out = new ArrayList<>();
            for (Item item : searchable()) {
                if (item.type == 2 && !r.user().history.containsKey(item.id) && out.size() < r.num("num", 12)) {
                    out.add(item);
                }
            }
            Map<String, Object> m = ok();
            m.put("total", out.size());
            m.put("list", programs(out, r.user));
            // the list as the recommendation pages read it (RespRecommendList2)
            m.put("recommend_list", m.get("list"));
            return m;
        });
        routes.put("/statistic/user/get_summary", this::summary);
        // a film as a server-described page (component.VodDataSource): its details and a button that favours it
        routes.put("/component/vod_page", r -> {
            Item v = videoOf(r.item("videoid"));
            Object fav = obj("normal", obj("text", "收藏"), "click_action", obj("url", "/favorite/set", "params", obj("id", String.valueOf(v.id))));
            return obj("type", "vod_page", "item", obj("id", String.valueOf(v.id), "name", v.name, "type", 2, "url", base + "/vod/" + v.id + ".ts"),
                    "details", obj("type", "details", "top", obj("type", "details_top", "title", v.name, "content", v.desc, "buttons", Collections.singletonList(fav))));
        });
        // search
        routes.put("/search/search_by_keyword", this::search);
        routes.put("/search/search_hot_keyword", this::hotKeywords);
        routes.put("/bs/", this::slotSearch);
        // favourites and history
        // function 2: the series followed, 3: the stars followed; else the favourites
        routes.put("/favorite/get_list", r -> {
            Map<String, Object> m = ok();
            if ("3".equals(r.p("function"))) {
                List<Object> list = new ArrayList<>();
                for (Long id : r.page(r.user().followedStars)) {
                    list.add(obj("id", id, "name", starName(id), "poster_list", posters("star" + id)));
                }
                m.put("total", r.user.followedStars.size());
                m.put("favorite_list", list);
                return m;
            }
            List<Item> all = userItems("2".equals(r.p("function")) ? r.user().followedSeries : r.user().favorites, r.num("type", 0));
            List<Object> list = new ArrayList<>();
            for (Item item : r.page(all)) {
                Map<String, Object> p = program(item, r.user);
                if (!item.episodes.isEmpty()) {
                    // a series: the latest episode
                    p.put("series_idx", String.valueOf(item.episodes.size()));
                }
                list.add(p);
            }
            m.put("total", all.size());
            m.put("favorite_list", list);
            return m;
        });
        routes.put("/favorite/set", r -> {
            if ("3".equals(r.p("function"))) {
                long star = r.num("id", -1);
                if (starName(star) == null) {
                    throw new Refusal(RET_NOT_FOUND, "明星不存在");
                }
                r.user().followedStars.remove(star);
                r.user.followedStars.add(0, star);
                return ok();
            }
            if ("2".equals(r.p("function"))) {
                Item item = r.item(r.p("seriesid") != null ? "seriesid" : "id");
                long series = item.series != null ? item.series.id : item.id;
                r.user().followedSeries.remove(series);
                r.user.followedSeries.add(0, series);
                return ok();
            }
            long id = data.columns.containsKey(r.num("id", -1)) ? r.num("id", -1) : r.item("id").id;
            r.user().favorites.remove(id);
            r.user.favorites.add(0, id);
            return ok();
        });
        routes.put("/favorite/cancel", r -> {
            String function = r.p("function", "");
            (function.equals("2") ? r.user().followedSeries : function.equals("3") ? r.user().followedStars : r.user().favorites)
                    .removeAll(ids(r.p("id", "")));
            return ok();
        });
        routes.put("/history/get_list", this::history);
        routes.put("/history/delete", r -> {
            for (Long id : ids(r.p("programid", ""))) {
                r.user().history.remove(id);
            }
            return ok();
        });
        // fee manager and the cloud's order service
        routes.put("/feemanager/ordermanager/get_price_info", this::priceInfo);
        routes.put("/feemanager/ordermanager/get_package_list", this::packageList);
        routes.put("/feemanager/ordermanager/get_package_info", r -> {
            Map<String, Object> m = reply(packageOf(r.num("packageid", -1), r.user));
            m.put("extend", "{\"upgradepackage\":\"\"}");
            return m;
        });
        routes.put("/feemanager/ordermanager/create_order", this::createOrder);
        routes.put("/feemanager/ordermanager/pay", r -> {
            Order o = order(r.p("orderid"));
            if (r.num("paymentmode", 0) == 1 && o.amount > 0) {
                // the accounts hold no money (the box shows 剩余金额：0元): the balance doesn't cover a price
                throw new Refusal(RET_NO_BALANCE, "余额不足");
            }
            o.payId = "P" + o.id;
            Map<String, Object> m = ok();
            m.put("pay_id", o.payId);
            m.put("code_url", base + "/pay/qr?orderid=" + o.id);
            return m;
        });
        routes.put("/feemanager/ordermanager/query_order_status", r -> {
            Order o = data.orders.get(r.p("orderid"));
            Map<String, Object> m = ok();
            m.put("order_status", o == null ? 2 : o.paid ? 1 : 0);
            return m;
        });
        routes.put("/feemanager/ordermanager/get_order_list", this::orderList);
        routes.put("/s/order/create", this::cloudOrder);
        routes.put("/s/cart/operate", this::cart);
        // messages, settings, weather, portals
        routes.put("/message/notices/get_list", this::notices);
        routes.put("/message/notices/set_status", r -> {
            if ("1".equals(r.p("status")) && !r.user().readNotices.contains(r.p("messageid"))) {
                r.user.readNotices.add(r.p("messageid"));
            }
            return ok();
        });
        // EDTV interactions (their host defaults to the slave host): those of a channel in the time asked, and one's page
        routes.put("/EDTV/get_interaction", this::interactions);
        routes.put("/EDTV/get_interaction_info", r -> {
            r.user();
            Interaction i = interaction(r.num("interactionid", -1));
            Map<String, Object> m = ok();
            m.put("template_url", base + "/edtv/" + i.id + "/");
            m.put("content", obj("title", i.title, "text", i.text));
            return m;
        });
        // image ads of an ad slot (also the video ads the player asks for: none)
        routes.put("/ad/get_list", r -> {
            r.user();
            List<Object> list = new ArrayList<>();
            for (Ad ad : data.ads) {
                if (ad.slot.equals(r.p("adslotid"))) {
                    list.add(obj("adsoltid", ad.slot, "adid", ad.id, "ad_url", base + "/img/" + ad.id + "/560x200.png",
                            "show_time", String.valueOf(ad.show), "interval_time", String.valueOf(ad.interval)));
                }
            }
            Map<String, Object> m = ok();
            m.put("version", data.dayStart);
            m.put("list", list);
            return m;
        });
        routes.put("/system/get", r -> {
            Map<String, Object> m = ok();
            m.put("control", r.user().control);
            return m;
        });
        routes.put("/system/set", r -> {
            User u = member(r, "userid");
            for (Map.Entry<String, Object> e : r.body.entrySet()) {
                if ("control".equals(e.getKey()) && e.getValue() instanceof Map) {
                    // the settings themselves (userprofileon, launch_to, ...), as system/get gives them back
                    for (Map.Entry<?, ?> c : ((Map<?, ?>) e.getValue()).entrySet()) {
                        u.control.put(String.valueOf(c.getKey()), text(c.getValue()));
                    }
                } else if (!"accesstoken".equals(e.getKey()) && !"userid".equals(e.getKey())) {
                    u.control.put(e.getKey(), text(e.getValue()));
                }
            }
            return ok();
        });
        routes.put("/application/weather/get_weather_forecast", this::weather);
        routes.put("/application/portal/get_list", r -> {
            Map<String, Object> m = ok();
            m.put("list", Arrays.asList(obj("portal_id", 1, "portal_name", "标准版", "thumb_url", base + "/img/portal1/320x180.png"),
                    obj("portal_id", 2, "portal_name", "简洁版", "thumb_url", base + "/img/portal2/320x180.png")));
            return m;
        });
        routes.put("/application/portalstyle/get_list", r -> {
            Map<String, Object> m = ok();
            m.put("style_list", Arrays.asList(obj("style_id", 1, "style_name", "深蓝", "thumb_url", base + "/img/style1/320x180.png"),
                    obj("style_id", 2, "style_name", "暖橙", "thumb_url", base + "/img/style2/320x180.png")));
            return m;
        });
        // subjects (columns), news, cameras, rankings, playlists
        routes.put("/subject/get_info", r -> {
            Column c = column(r, "subjectid");
            return reply(obj("id", c.id, "name", c.name, "poster_list", posters("col" + c.id),
                    "is_favorite", r.user != null && r.user.favorites.contains(c.id) ? 1 : 0));
        });
        routes.put("/news/get_info", r -> {
            Item n = typed(r.item("newsid"), 8);
            List<Object> content = new ArrayList<>();
            content.add(obj("type", "image", "text", base + "/img/p" + n.id + "/640x338.png"));
            for (String para : n.desc.split("\n")) {
                content.add(obj("type", "text", "text", para));
            }
            Map<String, Object> m = ok();
            m.put("info", obj("id", n.id, "title", n.name, "content", content));
            return m;
        });
        routes.put("/monitor/channel/get_info", r -> {
            Item c = typed(r.item("chnlid"), 9);
            return reply(obj("id", c.id, "chnl_id", c.id, "name", c.name, "demand_url", Collections.singletonList(liveUrl(c)),
                    "play_token", "PT" + c.id + "-" + UUID.randomUUID()));
        });
        routes.put("/top/get_list", this::top);
        // the search page's hot list without a keyword: the same ranking
        routes.put("/rank/get_list", this::top);
        routes.put("/media/music/get_info", r -> {
            Item song = typed(r.item("musicid"), 5);
            return reply(obj("music_id", song.id, "music_name", song.name, "singer_name", song.actors, "lyricist", song.director,
                    "composer", song.director, "duration", song.duration, "poster_list", posters("p" + song.id),
                    "play_token", "PT" + song.id + "-" + UUID.randomUUID(), "lyric_url", base + "/lyric/" + song.id + ".lrc",
                    "attribute_info", Collections.singletonList(obj("url", base + "/music/" + song.id + ".mp3", "quality", "1", "format", "mp3"))));
        });
        routes.put("/baike/get_info", r -> {
            String name = star(r);
            int works = starWorks(name).size();
            return reply(obj("name", name, "desc", name + "，演员、歌手。", "abstract", name + "，参演作品" + works + "部。",
                    "card_info", "代表作品：" + works + "部", "poster_list", posters("star" + r.p("lemmaid"))));
        });
        routes.put("/baike/get_related_works", r -> {
            List<Item> all = starWorks(star(r));
            List<Object> works = new ArrayList<>();
            for (Item item : r.page(all)) {
                Map<String, Object> work = program(item, r.user);
                work.put("series_name", item.name);
                // a work is named by its series; a film or a song (its music video) is a series of its own
                if ((item.type == 2 || item.type == 5) && item.episodes.isEmpty() && item.series == null) {
                    work.put("series_id", item.id);
                }
                works.add(work);
            }
            Map<String, Object> m = ok();
            m.put("total", all.size());
            m.put("relatedWorks", works);
            return m;
        });
        routes.put("/playlist/get_list", r -> {
            List<Object> all = new ArrayList<>();
            for (Playlist p : playlists(r)) {
                all.add(obj("id", String.valueOf(p.id), "name", p.name, "program_num", p.items.size()));
            }
            Map<String, Object> m = ok();
            m.put("total", all.size());
            m.put("list", r.page(all));
            return m;
        });
        routes.put("/playlist/program/get_list", r -> {
            for (Playlist p : playlists(r)) {
                if (p.id == r.num("playlistid", -1)) {
                    List<Item> all = userItems(p.items, 0);
                    List<Object> lite = new ArrayList<>();
                    for (Item item : r.page(all)) {
                        lite.add(obj("program_id", String.valueOf(item.id), "program_name", item.name));
                    }
                    Map<String, Object> m = list(r, all);
                    m.put("program_list", lite);
                    return m;
                }
            }
            throw new Refusal(RET_NOT_FOUND, "片单不存在");
        });
        // channel locks and the child lock of the family (parental password, restrictions)
        routes.put("/lock/set", r -> {
            User u = member(r, "userid");
            Item c = channelOf(r.item("id"));
            if (!u.locks.contains(c.id)) {
                u.locks.add(c.id);
            }
            return ok();
        });
        routes.put("/lock/cancel", r -> {
            member(r, "userid").locks.remove(r.item("id").id);
            return ok();
        });
        routes.put("/account/admin/verify_pwd", r -> {
            checkAdminPwd(r.user().home, r.p("pwd"));
            return ok();
        });
        routes.put("/account/admin/passwd", r -> {
            Home h = r.user().home;
            if (h.adminPwdMd5 != null) {
                checkAdminPwd(h, r.p("oldpwd"));
            }
            h.adminPwdMd5 = r.p("newpwd", h.adminPwdMd5).toLowerCase();
            return ok();
        });
        routes.put("/account/admin/get_restrict", r -> {
            User u = member(r, "userid");
            Map<String, Object> m = reply(restrict(u));
            m.put("restric_pwd", u.home.adminPwdMd5 != null ? 1 : 0);
            return m;
        });
        routes.put("/account/admin/set_restrict", r -> {
            User u = member(r, "userid");
            if (r.p("pwd") != null) {
                checkAdminPwd(u.home, r.p("pwd"));
            }
            restrict(u).put("mode", r.num("mode", 0));
            return ok();
        });
        routes.put("/account/admin/timelimit", r -> {
            Map<String, Object> work = new LinkedHashMap<>();
            for (String key : new String[]{"switch", "duration", "single_duration", "used", "workstart", "workend", "workperiod"}) {
                Object v = r.body.containsKey(key) ? plain(r.body.get(key)) : r.params.containsKey(key) ? r.num(key, 0) : null;
                if (v != null) {
                    work.put(key, v);
                }
            }
            restrict(member(r, "userid")).put("work_time", work);
            return ok();
        });
        routes.put("/account/admin/set_usedtime", r -> {
            ((Map<String, Object>) restrict(member(r, "userid")).get("work_time")).put("used", r.num("used_time", 0));
            return ok();
        });
        routes.put("/account/admin/paylimit", r -> {
            restrict(member(r, "userid")).put("expense_limit", plain(r.body.get("expenselimit")));
            return ok();
        });
        routes.put("/account/admin/identity_verify", r -> {
            restrict(member(r, "userid")).put("identity_verify", r.num("switch", 0));
            return ok();
        });
        routes.put("/account/admin/set_lockstatus", r -> {
            Map<String, Object> restrict = restrict(member(r, "targetid"));
            restrict.put("lock_status", r.num("lock_status", 0));
            restrict.put("lock_status_time", System.currentTimeMillis() / 1000);
            return ok();
        });
        // bonus points (their host defaults to the slave host)
        routes.put("/bonuspoint/member/get_info", r -> {
            Map<String, Object> m = ok();
            m.put("point", r.user().points);
            m.put("is_signed", r.user.signedDay == today() ? 1 : 0);
            return m;
        });
        routes.put("/bonuspoint/account/sign", r -> {
            if (r.user().signedDay == today()) {
                throw new Refusal(RET_DONE, "今日已签到");
            }
            r.user.signedDay = today();
            r.user.points += 5;
            return ok();
        });
        routes.put("/bonuspoint/member/task/get_list", r -> {
            List<Object> list = new ArrayList<>();
            for (Object[] t : tasks(r.user())) {
                list.add(obj("task_id", t[0], "task_name", t[1], "point", t[2],
                        "status", r.user.claimedTasks.contains(t[0]) ? 2 : (Boolean) t[3] ? 1 : 0));
            }
            Map<String, Object> m = ok();
            m.put("list", list);
            return m;
        });
        routes.put("/bonuspoint/member/claim", r -> {
            for (Object[] t : tasks(r.user())) {
                if (t[0].equals(r.p("taskid")) && (Boolean) t[3] && !r.user.claimedTasks.contains(t[0])) {
                    r.user.claimedTasks.add((String) t[0]);
                    r.user.points += (Integer) t[2];
                    return ok();
                }
            }
            throw new Refusal(RET_DONE, "任务未完成或已领取");
        });
        // the cloud's todo service: the TV id of a box, by its Android id
        routes.put("/s/todolist/tvmiddleware/v1/gettvid", r -> {
            Object build = r.body.get("build");
            String key = build instanceof Map ? String.valueOf(((Map<?, ?>) build).get("android_id")) : String.valueOf(r.body.hashCode());
            String tv = data.tvIds.get(key);
            if (tv == null) {
                tv = "TV" + (100001 + data.tvIds.size());
                data.tvIds.put(key, tv);
            }
            return obj("error_code", 0, "reply", "ok", "result", obj("tv_id", tv, "app_id", "homedstb",
                    "app_key", HomedStubData.md5(tv + secret)));
        });
    }

    // ------------------------------------------------------------------ WebSocket

    /** Who a WebSocket connection is: the box's device number (f00 1000) and its login (f00 10001). */
    static class Peer {
        String deviceNo;
        String userId;
        String deviceId;
    }

    /**
     * The Homed WebSocket server: each connection tells who it is (f00), and a message for another
     * device (f02 with dstdeviceid: a phone's remote key, a push) goes to the connections of that device.
     */
    class Chat extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Chat(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(new Peer());
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            int sep = message.indexOf('|');
            Map<?, ?> body = sep > 0 ? gson.fromJson(message.substring(sep + 1), Map.class) : null;
            if (body == null) {
                return;
            }
            String function = message.substring(0, sep);
            Peer peer = conn.getAttachment();
            long action = body.get("actiontype") instanceof Number ? ((Number) body.get("actiontype")).longValue() : 0;
            if ("f00".equals(function) && action == 1000) {
                peer.deviceNo = text(body.get("deviceno"));
            } else if ("f00".equals(function) && action == 10001) {
                peer.userId = text(body.get("userid"));
                peer.deviceId = text(body.get("deviceid"));
            } else if ("f02".equals(function) && body.get("dstdeviceid") != null) {
                String to = text(body.get("dstdeviceid"));
                for (WebSocket c : getConnections()) {
                    Peer p = c.getAttachment();
                    if (c != conn && p != null && to.equals(p.deviceId)) {
                        c.send(message);
                    }
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            Log.w(TAG, "websocket " + ex);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/img/") || path.startsWith("/theme/img/") || path.equals("/pay/qr")) {
                // posters, the theme's images, and the pay code image of a cloud order (a plain placeholder too)
                send(ex, 200, "image/png", placeholder(path));
                return;
            }
            if (path.matches("/lyric/\\d+\\.lrc")) {
                send(ex, 200, "text/plain; charset=utf-8", lyric(path));
                return;
            }
            if (path.matches("/edtv/\\d+/template/index_stb\\.html")) {
                send(ex, 200, "text/html; charset=utf-8", edtvPage(path));
                return;
            }
            if (path.matches("/(live|shift|vod|lookback)/\\d+\\.ts|/music/\\d+\\.mp3")) {
                stream(ex, path);
                return;
            }
            Api api = routes.get(path);
            if (api == null) {
                Log.w(TAG, "no such endpoint " + ex.getRequestURI());
                send(ex, 404, "text/plain", ("no endpoint " + path).getBytes("UTF-8"));
                return;
            }
            Req r = new Req();
            parse(ex.getRequestURI().getRawQuery(), r.params);
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8").trim();
            if (body.startsWith("{")) {
                r.body.putAll(gson.fromJson(body, Map.class));
            } else {
                parse(body, r.params);
            }
            Object reply;
            synchronized (this) {
                r.user = data.tokens.get(r.p("accesstoken", r.p("access_token", "")));
                r.home = r.user != null ? r.user.home : data.homeByDevice(r.p("deviceno"));
                askedSizes = r.p("postersize", "");
                try {
                    reply = api.call(r);
                } catch (Refusal e) {
                    reply = path.startsWith("/s/") ? obj("code", e.ret, "msg", e.getMessage())
                            : obj("ret", e.ret, "ret_msg", e.getMessage());
                }
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes("UTF-8"));
        } catch (RuntimeException e) {
            Log.w(TAG, "failed " + ex.getRequestURI(), e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** A JSON value as request text: whole numbers without ".0", objects as JSON. */
    private String text(Object v) {
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
            return String.valueOf(((Double) v).longValue());
        }
        return v instanceof String ? (String) v : gson.toJson(v);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> ok() {
        return obj("ret", 0L, "ret_msg", "success");
    }

    /** An object reply: ret and message in front of its fields. */
    static Map<String, Object> reply(Map<String, Object> fields) {
        Map<String, Object> m = ok();
        m.putAll(fields);
        return m;
    }

    static List<Long> ids(String list) {
        List<Long> out = new ArrayList<>();
        for (String s : list.split("[,|]")) {
            try {
                out.add(Long.parseLong(s.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    static int[][] row(int count, int w, int h, int gap) {
        int[][] cells = new int[count][];
        for (int i = 0; i < count; i++) {
            cells[i] = new int[]{i * (w + gap), 0, w, h};
        }
        return cells;
    }

    // ------------------------------------------------------------------ accounts

    private Object login(Req r) {
        User u = data.userByName(r.p("account", ""));
        if (u == null) {
            throw new Refusal(RET_NO_USER, "用户不存在");
        }
        if (r.home() != u.home) {
            throw new Refusal(RET_NOT_IN_HOME, "用户不属于该设备所在的家庭");
        }
        checkPwd(u, r.p("pwd"));
        String token = "T" + u.id + "-" + UUID.randomUUID().toString().replace("-", "");
        data.tokens.put(token, u);
        u.home.lastUserName = u.name;
        Map<String, Object> m = ok();
        m.putAll(obj("access_token", token, "user_id", u.id, "user_name", u.name, "nick_name", u.nick,
                "home_id", u.home.id, "device_id", u.home.deviceId, "is_super_user", u.superUser ? 1 : 0,
                "mode_id", String.valueOf(u.labelId), "userlabel_id", String.valueOf(u.labelId),
                "portal_id", u.portalId, "style_id", u.styleId, "regioncode", "440303", "area_code", "440303",
                "icon_url", icon(u)));
        return m;
    }

    private void checkPwd(User u, String pwdMd5) {
        if (pwdMd5 == null || !u.pwdMd5.equalsIgnoreCase(pwdMd5)) {
            throw new Refusal(RET_WRONG_PWD, "密码错误");
        }
    }

    private User named(String name) {
        User u = data.userByName(String.valueOf(name));
        if (u == null) {
            throw new Refusal(RET_NO_USER, "用户不存在");
        }
        return u;
    }

    /** The number the user's last SMS code went to, when code is that code, which is then used up. */
    private String verified(User u, String code) {
        String[] sent = verifyCodes.get(u.name);
        if (sent == null || !sent[1].equals(code)) {
            throw new Refusal(RET_WRONG_PWD, "验证码错误");
        }
        verifyCodes.remove(u.name);
        return sent[0];
    }

    /** The user a request names by userid, else the one logged in. */
    private User target(Req r) {
        User u = r.p("userid") != null ? data.userById(r.num("userid", -1)) : r.user();
        if (u == null) {
            throw new Refusal(RET_NO_USER, "用户不存在");
        }
        return u;
    }

    private Object userList(Req r) {
        Home h = r.home();
        List<User> all = data.usersOf(h);
        List<Object> list = new ArrayList<>();
        User bind = null;
        for (User u : all) {
            bind = bind == null && u.superUser ? u : bind;
        }
        for (User u : r.page(all)) {
            list.add(user(u));
        }
        Map<String, Object> m = ok();
        m.putAll(obj("home_id", h.id, "home_name", h.name, "home_status", 0,
                "is_super_user", r.user != null && r.user.superUser ? 1 : 0,
                "bind_user_id", bind != null ? bind.id : 0L, "bind_user_name", bind != null ? bind.name : null,
                "last_user_name", h.lastUserName, "user_list", list));
        return m;
    }

    private Map<String, Object> user(User u) {
        Map<String, Object> m = ok();
        m.putAll(obj("user_id", u.id, "user_name", u.name, "nick_name", u.nick, "show_name", 2,
                "verify_passwd", u.verifyPwd ? 1 : 0, "is_super_user", u.superUser ? 1 : 0, "status", 0,
                "userlabel_id", u.labelId, "mode_id", String.valueOf(u.labelId), "portal_id", u.portalId,
                "style_id", u.styleId, "icon_url", icon(u), "last_device_no", u.home.deviceNo,
                "gender", u.gender, "telephone", u.telephone, "address", u.address,
                "rank_id", u.rank, "rank_name", HomedStubData.RANKS[u.rank - 1],
                "home_list", Collections.singletonList(obj("home_id", u.home.id, "home_name", u.home.name, "home_status", 1,
                        "is_super_user", u.superUser ? 1 : 0))));
        return m;
    }

    private Object adjustInfo(Req r) {
        User u = r.user();
        u.nick = r.p("nickname", u.nick);
        u.portalId = (int) r.num("portalid", u.portalId);
        u.styleId = (int) r.num("styleid", u.styleId);
        u.labelId = r.num("userlabel", u.labelId);
        u.iconId = r.num("iconid", u.iconId);
        return ok();
    }

    private Map<String, Object> icon(User u) {
        return obj("140x140", base + "/img/" + (u.iconId > 0 ? "icon" + u.iconId : "user" + u.id) + "/140x140.png");
    }

    /**
     * The label types and their labels (config, one type "模式" whose labels exclude each other), else the labels of the
     * user; both with the modes to switch to.
     */
    private Object labels(Req r, boolean config) {
        List<Object> labels = new ArrayList<>();
        List<Object> combos = new ArrayList<>();
        for (int i = 0; i < LABELS.length; i++) {
            labels.add(obj("id", (long) i + 1, "name", LABELS[i]));
            combos.add(obj("id", String.valueOf(i + 1), "name", LABELS[i] + "模式", "mode_id", String.valueOf(i + 1),
                    "posterlist", posters("mode" + (i + 1))));
        }
        Map<String, Object> m = ok();
        m.put("list", config ? Collections.singletonList(obj("type_id", 1L, "type_name", "模式", "mutex", true, "user_label_list", labels))
                : Collections.singletonList(obj("type_id", 1L, "type_name", "模式", "label_id", r.user().labelId,
                "label_name", r.user.labelId >= 1 && r.user.labelId <= LABELS.length ? LABELS[(int) r.user.labelId - 1] : null)));
        m.put("comb_list", combos);
        return m;
    }

    /** A user of the requester's family: the one a parameter names, else the requester. */
    private User member(Req r, String param) {
        User u = r.p(param) != null ? data.userById(r.num(param, -1)) : r.user();
        if (u == null || u.home != r.user().home) {
            throw new Refusal(RET_NO_USER, "用户不存在");
        }
        return u;
    }

    private void checkAdminPwd(Home h, String pwdMd5) {
        if (pwdMd5 == null || h.adminPwdMd5 == null || !h.adminPwdMd5.equalsIgnoreCase(pwdMd5)) {
            throw new Refusal(RET_WRONG_PWD, "密码错误");
        }
    }

    /** The restrictions of a user, with their defaults (none) the first time. */
    private static Map<String, Object> restrict(User u) {
        if (u.restrict.isEmpty()) {
            u.restrict.putAll(obj("mode", 0L, "lock_status", 0L, "lock_status_time", 0L, "identity_verify", 0L,
                    "work_time", obj("switch", 0L, "duration", 0L, "single_duration", 0L, "used", 0L), "expense_limit", new ArrayList<>()));
        }
        return u.restrict;
    }

    /** A JSON value with its whole numbers as longs. */
    private static Object plain(Object v) {
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
            return ((Double) v).longValue();
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) {
                out.add(plain(o));
            }
            return out;
        }
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return out;
        }
        return v;
    }

    private static long today() {
        return Math.floorDiv(System.currentTimeMillis() / 1000 + 8 * 3600, 86400);
    }

    /** The bonus point tasks: {id, name, points, done}. */
    private static List<Object[]> tasks(User u) {
        return Arrays.asList(new Object[]{"watch", "观看一个节目", 10, !u.history.isEmpty()},
                new Object[]{"favorite", "收藏一个节目", 5, !u.favorites.isEmpty()});
    }

    // ------------------------------------------------------------------ columns

    private Column column(Req r, String param) {
        long id = r.num(param, 0);
        Column c = id == 0 ? data.root : data.columns.get(id);
        if (c == null) {
            throw new Refusal(RET_NOT_FOUND, "栏目不存在");
        }
        return c;
    }

    private Object typeList(Req r) {
        Map<String, Object> m = ok();
        String placed = r.user != null ? r.user.control.get("column") : null;
        Map<?, ?> places = placed != null ? gson.fromJson(placed, Map.class) : new HashMap<>();
        // with the user labels' modes the box keeps the places per label: {"<label>":{"<id>":{"idx":n}}}
        if (r.user != null && places.get(String.valueOf(r.user.labelId)) instanceof Map) {
            places = (Map<?, ?>) places.get(String.valueOf(r.user.labelId));
        }
        m.put("type_list", Collections.singletonList(type(column(r, "label"), (int) r.num("depth", 1), places)));
        return m;
    }

    /**
     * The index of a column among its siblings. A movable column of the home the user placed (system/set
     * "column", {"<id>":{"idx":n}}, 0 hidden) has its place, one not placed 10000 and more.
     */
    private long columnIdx(Column c, Map<?, ?> placed) {
        long pos = c.parent != null ? c.parent.children.indexOf(c) + 1 : 0;
        if (c.parent != data.root || c.fixed) {
            return pos;
        }
        Object place = placed.get(String.valueOf(c.id));
        long idx = place instanceof Map && ((Map<?, ?>) place).get("idx") instanceof Number ? ((Number) ((Map<?, ?>) place).get("idx")).longValue() : 0;
        return idx > 0 ? idx : 10000 + pos;
    }

    private Map<String, Object> type(Column c, int depth, Map<?, ?> placed) {
        Map<String, Object> m = obj("id", c.id, "name", c.name, "subcolumn", 0, "columnidx", columnIdx(c, placed),
                "labelPosition", c.labelPosition, "fixed", c.fixed || c.parent != data.root ? 1 : 0,
                "program_property", obj("content_type", c.items.isEmpty() ? 0L : c.items.get(0).contentType),
                "poster_list", posters("col" + c.id));
        if (c.layoutId > 0) {
            // the layout of each block; an ad block's (the theme's layout) with its ad slot, as a poster line (no video)
            List<Object> layouts = new ArrayList<>();
            for (Column b : blocksOf(c)) {
                Map<String, Object> layout = obj("layoutid", String.valueOf(b.layoutId));
                if (b == c && !b.items.isEmpty() && b.items.get(0).type == 1) {
                    layout.put("play", 1);
                }
                if (b.adSlot != null) {
                    layout.put("adid", b.adSlot);
                    layout.put("play", 3);
                }
                layouts.add(layout);
            }
            m.put("layout_ids", gson.toJson(obj("list", layouts)));
        }
        if (depth > 0 && !c.children.isEmpty()) {
            List<Column> sorted = new ArrayList<>(c.children);
            sorted.sort((a, b) -> Long.compare(columnIdx(a, placed), columnIdx(b, placed)));
            List<Object> children = new ArrayList<>();
            for (Column child : sorted) {
                children.add(type(child, depth - 1, placed));
            }
            m.put("children", children);
        }
        return m;
    }

    private Object usedLayout(Req r) {
        List<Object> infos = new ArrayList<>();
        List<Integer> done = new ArrayList<>();
        for (Column b : blocksOf(column(r, "label"))) {
            if (done.contains(b.layoutId) || !LAYOUTS.containsKey(b.layoutId)) {
                continue;
            }
            done.add(b.layoutId);
            List<Object> cells = new ArrayList<>();
            // each cell one programme of the block (type 0; types 1 and 3 are cells that lay out a subject's own list)
            for (int[] cell : LAYOUTS.get(b.layoutId)) {
                cells.add(obj("id", "c" + (cells.size() + 1), "type", 0, "x", cell[0], "y", cell[1], "w", cell[2], "h", cell[3],
                        "medianame", 1));
            }
            infos.add(obj("layout_id", b.layoutId, "cells", cells));
        }
        Map<String, Object> m = ok();
        m.put("layout_info", infos);
        return m;
    }

    private Object patchWall(Req r) {
        Column c = column(r, "label");
        List<Column> blocks = blocksOf(c);
        List<Object> list = new ArrayList<>();
        for (Column b : r.page(blocks)) {
            List<Item> items = b.allItems();
            int size = LAYOUTS.containsKey(b.layoutId) ? LAYOUTS.get(b.layoutId).length : items.size();
            Map<String, Object> layout = obj("layoutid", String.valueOf(b.layoutId));
            if (b.adSlot != null) {
                layout.put("adid", b.adSlot);
                layout.put("play", 3);
            }
            list.add(obj("sub_id", b.id, "sub_name", b.name, "blockidx", list.size() + 1,
                    "blocklayout", gson.toJson(layout),
                    "elementtotal", items.size(), "list", programs(items.subList(0, Math.min(size, items.size())), r.user)));
        }
        Map<String, Object> m = ok();
        m.put("type_list", Collections.singletonList(obj("total", blocks.size(),
                "update_info", obj("layout_time", data.dayStart), "block_list", list)));
        return m;
    }

    private Object topRecommend(Req r) {
        String[] labels = r.p("label", "").split("\\|");
        String[] nums = r.p("num", "").split("\\|");
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            Column c = data.columns.get(ids(labels[i]).isEmpty() ? -1L : ids(labels[i]).get(0));
            if (c == null) {
                continue;
            }
            List<Item> items = c.allItems();
            for (Column b : c.blocks) {
                for (Item item : b.allItems()) {
                    if (!items.contains(item)) {
                        items.add(item);
                    }
                }
            }
            int num = i < nums.length && !ids(nums[i]).isEmpty() ? ids(nums[i]).get(0).intValue() : 6;
            out.add(obj("label", labels[i], "name", c.name, "num", num,
                    "list", programs(items.subList(0, Math.min(num, items.size())), r.user)));
        }
        Map<String, Object> m = ok();
        m.put("recommend_list", out);
        return m;
    }

    /** A reply of the page the request asks for of the items, and the size of the whole list. */
    private Map<String, Object> list(Req r, List<Item> all) {
        Map<String, Object> m = ok();
        m.put("total", all.size());
        m.put("list", programs(r.page(all), r.user));
        return m;
    }

    /** The columns whose blocks make the patch wall of a column: its own, else the column itself. */
    static List<Column> blocksOf(Column c) {
        return c.blocks.isEmpty() ? Collections.singletonList(c) : c.blocks;
    }

    // ------------------------------------------------------------------ items

    private Map<String, Object> posters(String key) {
        Map<String, Object> list = new LinkedHashMap<>();
        for (String size : (String.join(",", POSTER_SIZES) + "," + askedSizes).split(",")) {
            if (size.matches("\\d+x\\d+")) {
                list.put(size, size + ".png");
            }
        }
        return obj("dir", base + "/img/" + key + "/", "list", list);
    }

    private List<Object> programs(List<Item> items, User user) {
        List<Object> out = new ArrayList<>();
        for (Item item : items) {
            out.add(program(item, user));
        }
        return out;
    }

    /** An item as a list entry (Program). */
    private Map<String, Object> program(Item item, User user) {
        Map<String, Object> m = obj("id", item.id, "name", item.name, "type", item.type, "content_type", item.contentType,
                "poster_list", posters("p" + item.id), "desc", item.desc,
                "is_favorite", user != null && user.favorites.contains(item.id) ? 1 : 0,
                "is_purchased", data.purchased(user, item) ? 1 : 0, "score", item.score);
        if (item.column != null) {
            m.put("label", String.valueOf(item.column.id));
            m.put("label_name", item.column.name);
        }
        if (item.type == 1) {
            // a channel has live posters too (live_dir, live_list), which the live pages read for it
            Map<String, Object> live = posters("live" + item.id);
            ((Map<String, Object>) m.get("poster_list")).putAll(obj("live_dir", live.get("dir"), "live_list", live.get("list")));
            m.putAll(obj("chnl_id", item.id, "chnl_name", item.name, "channel_num", item.number, "chnl_type", 1,
                    "is_tstv", 1, "url", Collections.singletonList(liveUrl(item)), "pf_info", pf(item)));
        } else if (item.type == 4) {
            m.putAll(obj("chnl_id", item.channel.id, "chnl_name", item.channel.name, "start_time", item.start,
                    "end_time", item.end, "duration", (long) item.duration));
        } else if (!item.episodes.isEmpty()) {
            m.putAll(obj("series_id", item.id, "series_total", item.episodes.size(), "series_num", item.episodes.size(),
                    "current_idx", String.valueOf(item.episodes.size()), "actors", item.actors, "director", item.director,
                    "abstract", item.desc));
        } else {
            // a film is a series of its own (its details page looks it up as one)
            m.putAll(obj("video_id", item.id, "series_id", item.series != null ? item.series.id : item.type == 2 ? item.id : 0L,
                    "series_idx", item.series != null ? String.valueOf(item.episode) : null, "duration", (long) item.duration,
                    "actors", item.actors, "director", item.director, "abstract", item.desc, "release_time", item.year));
        }
        return m;
    }

    private String liveUrl(Item channel) {
        return base + "/live/" + channel.id + ".ts";
    }

    private List<Object> pf(Item channel) {
        long now = System.currentTimeMillis() / 1000;
        List<Object> pf = new ArrayList<>();
        for (Item e : Arrays.asList(data.eventAt(channel, now), data.eventAt(channel, now + 7200))) {
            if (e != null) {
                pf.add(obj("id", e.id, "name", e.name, "start_time", e.start, "end_time", e.end));
            }
        }
        return pf;
    }

    private Map<String, Object> mosaicChannel() {
        return obj("chnl_id", data.mosaic.id, "str_chnl_id", String.valueOf(data.mosaic.id), "chnl_name", data.mosaic.name,
                "mosaic_id", data.mosaic.id);
    }

    private Item channelOf(Item item) {
        if (item.type != 1) {
            throw new Refusal(RET_NOT_FOUND, "频道不存在");
        }
        return item;
    }

    private static Item typed(Item item, int type) {
        if (item.type != type) {
            throw new Refusal(RET_NOT_FOUND, "内容不存在");
        }
        return item;
    }

    private Item eventOf(Item item) {
        if (item.type != 4) {
            throw new Refusal(RET_NOT_FOUND, "节目不存在");
        }
        return item;
    }

    private Item videoOf(Item item) {
        if (item.type != 2 && item.type != 5 || !item.episodes.isEmpty()) {
            throw new Refusal(RET_NOT_FOUND, "视频不存在");
        }
        return item;
    }

    /** The channel group of a channel: that of its package, else that of its column (free channels). */
    private static String group(Item channel) {
        return String.valueOf(channel.pkg != null ? channel.pkg.id : channel.column.id);
    }

    private Map<String, Object> channel(Item c, User user) {
        return obj("chnl_id", c.id, "chnl_name", c.name, "chnl_num", c.number, "label", group(c), "chnl_type", 1, "is_tstv", 1,
                "is_livetv", 1, "support_playback", 1, "max_shift_time", 7200,
                "url", Collections.singletonList(liveUrl(c)), "livetv_url", Collections.singletonList(liveUrl(c)),
                "tstv_url", Collections.singletonList(base + "/shift/" + c.id + ".ts"),
                "poster_list", posters("p" + c.id), "pf_info", pf(c),
                "is_favorite", user != null && user.favorites.contains(c.id) ? 1 : 0,
                "is_lock", user != null && user.locks.contains(c.id) ? 1 : 0,
                // a channel's purchase state: 2 bought (or free), 0 not bought
                "is_purchased", data.purchased(user, c) ? 2 : 0,
                "play_token", "PT" + c.id + "-" + UUID.randomUUID(), "shift_play_token", "ST" + c.id + "-" + UUID.randomUUID(),
                "package_id", c.pkg != null ? String.valueOf(c.pkg.id) : null);
    }

    private Map<String, Object> event(Item e, User user) {
        boolean past = e.end < System.currentTimeMillis() / 1000;
        return obj("event_id", e.id, "event_name", e.name, "start_time", e.start, "end_time", e.end,
                "chnl_id", e.channel.id, "chnl_name", e.channel.name, "poster_list", posters("p" + e.id),
                "is_order", user != null && user.reminders.contains(e.id) ? 1 : 0,
                "is_purchased", data.purchased(user, e.channel) ? 1 : 0,
                "demand_url", past ? Collections.singletonList(base + "/lookback/" + e.id + ".ts") : null);
    }

    private Object eventList(Req r) {
        Item c = channelOf(r.item("chnlid"));
        long from = r.num("starttime", 0);
        long to = r.num("endtime", Long.MAX_VALUE);
        List<Object> events = new ArrayList<>();
        for (int slot = 0; slot < 3 * HomedStubData.SLOTS.length; slot++) {
            Item e = data.items.get(c.id * 100 + slot);
            if (e.end > from && e.start < to) {
                events.add(event(e, r.user));
            }
        }
        Map<String, Object> m = ok();
        m.put("total", events.size());
        m.put("event_list", r.page(events));
        return m;
    }

    private Map<String, Object> video(Item v, User user) {
        Item s = v.series;
        Map<String, Object> m = obj("video_id", String.valueOf(v.id), "video_name", v.name, "content_type", v.contentType,
                "series_id", s != null ? s.id : 0L, "series_name", s != null ? s.name : null,
                "series_idx", s != null ? String.valueOf(v.episode) : null, "video_idx", s != null ? String.valueOf(v.episode) : null,
                "series_total", s != null ? s.episodes.size() : 0, "duration", v.duration, "abstract", v.desc,
                "desc", v.desc, "actors", v.actors, "director", v.director, "year", v.year, "screen_time", v.year, "score", v.score, "poster_list", posters("p" + v.id),
                "demand_url", Collections.singletonList(base + "/vod/" + v.id + ".ts"),
                "is_favorite", user != null && user.favorites.contains(v.id) ? 1 : 0,
                "is_purchased", data.purchased(user, v) ? 1 : 0,
                // as the authority answers: a play token, and 5 minutes of trial when unpaid
                "play_token", "PT" + v.id + "-" + UUID.randomUUID(), "free_trial_time", data.purchased(user, v) ? 0L : 300L);
        if (v.price > 0) {
            // an edition of goods: its original and current price (the same), and its pictures
            m.putAll(obj("country", String.valueOf(v.price), "languages", String.valueOf(v.price),
                    "picture_dir", Collections.singletonList(obj("type", 1, "dir", base + "/img/p" + v.id + "/")),
                    "pictures", Collections.singletonList(obj("type", 1, "list", Collections.singletonList("1080x1080.png")))));
        }
        return m;
    }

    private Object series(Req r) {
        Item s = r.item("seriesid");
        // a film (or a song, as its music video) is a series of one video
        List<Item> eps = new ArrayList<>((s.type == 2 || s.type == 5) && s.episodes.isEmpty() && s.series == null ? Collections.singletonList(s) : s.episodes);
        if (eps.isEmpty()) {
            throw new Refusal(RET_NOT_FOUND, "剧集不存在");
        }
        if ("1".equals(r.p("isdesc"))) {
            Collections.reverse(eps);
        }
        List<Object> videos = new ArrayList<>();
        for (Item v : r.page(eps)) {
            videos.add(video(v, r.user));
        }
        Map<String, Object> m = ok();
        // its videos are numbered 1, 2, … (idx_type 1: episodes, not dated issues)
        m.putAll(obj("seriesid", s.id, "series_name", s.name, "series_num", eps.size(), "series_total", eps.size(),
                "current_idx", String.valueOf(eps.size()), "content_type", s.contentType, "abstract", s.desc,
                "series_desc", s.desc, "score", s.score, "idx_type", 1, "actors", s.actors, "director", s.director, "year", s.year, "poster_list", posters("p" + s.id),
                "series_poster_list", posters("p" + s.id),
                "is_favorite", r.user != null && r.user.favorites.contains(s.id) ? 1 : 0,
                "is_purchased", data.purchased(r.user, s) ? 1 : 0, "video_list", videos));
        if (s.type == 26) {
            m.put("second_lang_name", s.name);
        }
        return m;
    }

    /** Where the user stopped playing an item: it goes to the front of the history. */
    private Object played(Req r, Item item) {
        User u = r.user();
        u.history.remove(item.id);
        u.history.put(item.id, r.num("offtime", 0));
        return ok();
    }

    private Object authority(Req r) {
        Item item = r.item("programid");
        Map<String, Object> m = ok();
        boolean paid = data.purchased(r.user, item.type == 4 ? item.channel : item);
        String url = item.type == 1 ? liveUrl(item) : base + (item.type == 4 ? "/lookback/" : "/vod/") + item.id + ".ts";
        m.putAll(obj("is_purchased", paid ? 1 : 0, "play_token", "PT" + item.id + "-" + UUID.randomUUID(),
                "play_url", Collections.singletonList(url), "free_trial_time", paid ? 0L : 300L,
                "package_code", item.pkg != null ? item.pkg.code : null));
        return m;
    }

    /**
     * The programmes related to an item (an episode counts as its series): the others of its column, its director
     * or one of its actors.
     */
    private Object related(Req r) {
        Item item = r.item("id");
        // a programme of the guide is related as its channel is
        Item of = item.series != null ? item.series : item.type == 4 ? item.channel : item;
        List<Item> out = new ArrayList<>();
        for (Item other : searchable()) {
            boolean actor = false;
            for (String a : of.actors.split(" ")) {
                actor |= !a.isEmpty() && Arrays.asList(other.actors.split(" ")).contains(a);
            }
            if (other != of && other.type == of.type
                    && (other.column == of.column || actor || !of.director.isEmpty() && of.director.equals(other.director))) {
                out.add(other);
            }
        }
        List<Item> some = out.subList(0, (int) Math.min(out.size(), r.num("num", out.size())));
        Map<String, Object> m = ok();
        m.put("recommend_list", Collections.singletonList(obj("name", "相关推荐", "num", some.size(), "list", programs(some, r.user))));
        return m;
    }

    // ------------------------------------------------------------------ search, favourites, history

    private List<Item> searchable() {
        List<Item> out = new ArrayList<>();
        for (Item item : data.items.values()) {
            if (item.column != null) {
                out.add(item);
            }
        }
        return out;
    }

    private List<Item> matches(Req r) {
        String kw = r.p("keyword", "").toLowerCase();
        long contentType = r.num("contenttype", 0);
        Column label = data.columns.get(r.num("label", 0));
        List<Item> out = new ArrayList<>();
        for (Item item : label != null && label.parent != null ? label.allItems() : searchable()) {
            boolean hit = kw.isEmpty() || item.name.toLowerCase().contains(kw) || item.initials.startsWith(kw);
            if (hit && (contentType == 0 || item.contentType == contentType)) {
                out.add(item);
            }
        }
        return out;
    }

    private Object search(Req r) {
        if (r.p("keyword", "").isEmpty()) {
            throw new Refusal(RET_NOT_FOUND, "缺少关键字");
        }
        List<Item> all = matches(r);
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (Item item : all) {
            if (item.contentType > 0) {
                counts.put(item.contentType, counts.containsKey(item.contentType) ? counts.get(item.contentType) + 1 : 1);
            }
        }
        List<String> typeCounts = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : counts.entrySet()) {
            typeCounts.add(e.getKey() + "|" + e.getValue());
        }
        Map<String, Object> m = list(r, all);
        m.put("result_count", obj("contenttype_count", typeCounts));
        return m;
    }

    /**
     * The voice search's slots (/bs/): the films, series and channels that match each slot given (name,
     * a person in searchText or person, a kind of column in category or modifier, a year in startyear),
     * count of them from startindex (from 1).
     */
    private Object slotSearch(Req r) {
        List<Item> all = new ArrayList<>();
        for (Item item : searchable()) {
            String year = r.p("startyear", "");
            if ((item.type == 1 || item.type == 2) && (slot(item.name, r.p("name")) || item.initials.startsWith(r.p("name", "-").toLowerCase()))
                    && slot(item.actors + " " + item.director, r.p("person")) && slot(item.name + " " + item.actors + " " + item.director, r.p("searchText"))
                    && inColumn(item, r.p("category")) && inColumn(item, r.p("modifier")) && (year.isEmpty() || !item.year.isEmpty() && year.contains(item.year))) {
                all.add(item);
            }
        }
        int from = (int) Math.max(0, r.num("startindex", 1) - 1);
        Map<String, Object> m = ok();
        m.put("total", all.size());
        m.put("list", programs(all.subList(Math.min(from, all.size()), (int) Math.min(all.size(), from + r.num("count", 20))), r.user));
        return m;
    }

    private static boolean slot(String text, String want) {
        return want == null || want.isEmpty() || text.toLowerCase().contains(want.toLowerCase());
    }

    /** The item is in a column of the name, or in one under it; any column when no name is given. */
    private static boolean inColumn(Item item, String name) {
        for (Column c = item.column; c != null; c = c.parent) {
            if (name == null || name.isEmpty() || c.name.equals(name)) {
                return true;
            }
        }
        return name == null || name.isEmpty();
    }

    private Object hotKeywords(Req r) {
        List<Object> words = new ArrayList<>();
        for (Item item : matches(r)) {
            words.add(obj("hot_keyword", item.name, "matching_word", item.name, "matching_idx", "0"));
        }
        Map<String, Object> m = ok();
        m.put("total", words.size());
        m.put("list", r.page(words));
        return m;
    }

    /**
     * A ranking: channels (charttype 5, whatever content type is asked: the channels' own, 1001) or programmes of a
     * content type, the most watched first (by how many users have them or an episode of them in their history).
     */
    private Object top(Req r) {
        boolean live = "5".equals(r.p("charttype"));
        long contentType = r.num("contenttype", 0);
        List<Item> all = new ArrayList<>();
        Map<Item, Integer> uv = new HashMap<>();
        for (Item item : searchable()) {
            if ((item.type == 1) == live && item.type != 8 && (live || contentType == 0 || item.contentType == contentType)) {
                int n = 0;
                for (User u : data.users) {
                    boolean seen = u.history.containsKey(item.id);
                    for (Item ep : item.episodes) {
                        seen |= u.history.containsKey(ep.id);
                    }
                    n += seen ? 1 : 0;
                }
                uv.put(item, n);
                all.add(item);
            }
        }
        all.sort((a, b) -> uv.get(b) - uv.get(a));
        List<Object> list = new ArrayList<>();
        for (Item item : all.subList(0, (int) Math.min(all.size(), r.num("num", 20)))) {
            Map<String, Object> p = program(item, r.user);
            p.put("reach_uv", uv.get(item));
            list.add(p);
        }
        Map<String, Object> m = ok();
        m.put("list", list);
        m.put("top_list", Collections.singletonList(obj("id", contentType, "name", live ? "频道排行" : "热播排行", "program_list", list)));
        return m;
    }

    /** The name of a star, or null. */
    private String starName(long id) {
        for (Map.Entry<String, Long> e : data.stars.entrySet()) {
            if (e.getValue() == id) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The name of the star a request names (lemmaid). */
    private String star(Req r) {
        for (Map.Entry<String, Long> e : data.stars.entrySet()) {
            if (e.getValue() == r.num("lemmaid", -1)) {
                return e.getKey();
            }
        }
        throw new Refusal(RET_NOT_FOUND, "词条不存在");
    }

    /** The films, series and songs a star plays or sings in. */
    private List<Item> starWorks(String name) {
        List<Item> out = new ArrayList<>();
        for (Item item : searchable()) {
            if (Arrays.asList(item.actors.split(" ")).contains(name)) {
                out.add(item);
            }
        }
        return out;
    }

    /** The lyrics of a song as LRC (UTF-8 with its mark), a line every four seconds. */
    private Object interactions(Req r) {
        r.user();
        long from = r.num("starttime", 0);
        long to = r.num("endtime", Long.MAX_VALUE);
        List<Object> list = new ArrayList<>();
        for (Interaction i : data.interactions) {
            if ("3".equals(r.p("scene")) && String.valueOf(i.channel.id).equals(r.p("targetid")) && i.event.start < to && i.event.end > from) {
                list.add(obj("interaction_id", i.id, "relation_id", i.relationId, "title", i.title, "priority", 1, "timetype", 1,
                        "starttime", i.event.start, "endtime", i.event.end, "display", obj("showtimes", 1, "interval", 60, "displaytimes", 1)));
            }
        }
        Map<String, Object> m = ok();
        m.put("relation_list", list);
        return m;
    }

    private Interaction interaction(long id) {
        for (Interaction i : data.interactions) {
            if (i.id == id) {
                return i;
            }
        }
        throw new Refusal(61201, "互动不可用");
    }

    /** The page of an interaction that the EDTV pop-up shows. */
    private byte[] edtvPage(String path) throws IOException {
        Interaction i;
        synchronized (this) {
            i = interaction(Long.parseLong(path.split("/")[2]));
        }
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + i.title + "</title></head>"
                + "<body style=\"background:transparent\"><div style=\"position:absolute;right:40px;bottom:40px;width:480px;"
                + "padding:24px;background:#0E2E5A;color:#fff;font-size:24px\"><h3>" + i.title + "</h3><p>" + i.text
                + "</p></div></body></html>").getBytes("UTF-8");
    }

    private byte[] lyric(String path) throws IOException {
        Item song;
        synchronized (this) {
            song = data.items.get(Long.parseLong(path.substring(7, path.length() - 4)));
        }
        // The lyric lines here are just the song's desc lines, timed every four seconds from zero
        // rather than to the song. The fifth line (i = 4) gets [00:16.50], since 16 / 60 is 0 and
        // 16 % 60 is 16.
        StringBuilder lrc = new StringBuilder("\ufeff");
        String[] lines = song != null ? song.desc.split("\n") : new String[0];
        for (int i = 0; i < lines.length; i++) {
            lrc.append(String.format("[%02d:%02d.50]%s\n", i * 4 / 60, i * 4 % 60, lines[i]));
        }
        return lrc.toString().getBytes("UTF-8");
    }

    /** The playlists of the user of a kind (userplaylist), or of all kinds. */
    private List<Playlist> playlists(Req r) {
        List<Playlist> out = new ArrayList<>();
        for (Playlist p : data.playlists) {
            if (p.owner == r.user() && (r.p("userplaylist") == null || r.num("userplaylist", -1) == p.source)) {
                out.add(p);
            }
        }
        return out;
    }

    /** The items of ids that still exist, of one type when type is above 0. */
    private List<Item> userItems(Iterable<Long> ids, long type) {
        List<Item> out = new ArrayList<>();
        for (Long id : ids) {
            Item item = data.items.get(id);
            if (item != null && (type <= 0 || item.type == type)) {
                out.add(item);
            }
        }
        return out;
    }

    private Object history(Req r) {
        List<Long> ids = new ArrayList<>(r.user().history.keySet());
        if (!"2".equals(r.p("isdesc"))) {
            Collections.reverse(ids);
        }
        List<Item> all = userItems(ids, r.num("type", 0));
        List<Object> list = new ArrayList<>();
        for (Item item : r.page(all)) {
            Map<String, Object> m = program(item, r.user);
            m.put("offtime", r.user.history.get(item.id));
            m.put("series_name", item.series != null ? item.series.name : null);
            list.add(m);
        }
        Map<String, Object> m = ok();
        m.put("total", all.size());
        m.put("list", list);
        return m;
    }

    /**
     * The viewing summary of the user from the history: how many programmes, and per programme the kind (the home
     * column and the column) and the time watched.
     */
    private Object summary(Req r) {
        List<Object> infos = new ArrayList<>();
        for (Map.Entry<Long, Long> e : r.user().history.entrySet()) {
            Item item = data.items.get(e.getKey());
            Column c = item == null ? null : item.series != null ? item.series.column : item.channel != null ? item.channel.column : item.column;
            Column top = c;
            while (top != null && top.parent != null && top.parent != data.root) {
                top = top.parent;
            }
            infos.add(obj("contenttype", top != null ? top.name : null, "subtype", c != null && c != top ? c.name : null,
                    "duration", e.getValue()));
        }
        Map<String, Object> m = ok();
        m.put("summary_info", obj("watch_info", obj("video_info", obj("num", infos.size(), "rank", 0, "rank_percent", 0),
                "preference_info", obj("program_infos", infos))));
        return m;
    }

    // ------------------------------------------------------------------ fee manager

    private Map<String, Object> packageOf(long id, User user) {
        for (Package p : data.packages) {
            if (p.id == id) {
                long until = data.paidUntil(user, p);
                List<Object> prices = new ArrayList<>();
                for (Map.Entry<String, int[]> e : p.prices.entrySet()) {
                    prices.add(obj("price_id", e.getKey(), "price_name", p.name + e.getValue()[1] + "个月",
                            "amount", e.getValue()[0], "currency", 0L,
                            "usable_duration", obj("unit", 3, "value", e.getValue()[1]),
                            "valid_duration", obj("start_time", data.dayStart - 86400, "end_time", data.dayStart + 365 * 86400L)));
                }
                return obj("package_id", p.id, "target_id", p.id, "package_code", p.code, "name", p.name,
                        "target_name", p.name, "program_name", p.name, "target_type", 1, "type", 1, "desc", p.desc,
                        "is_purchased", until > System.currentTimeMillis() / 1000 ? 1 : 0, "expired_time", until,
                        "price", prices, "poster_dir", posters("pkg" + p.id), "poster_list", posters("pkg" + p.id));
            }
        }
        throw new Refusal(RET_NOT_FOUND, "产品包不存在");
    }

    private Object priceInfo(Req r) {
        Item item = r.item("programid");
        Item sold = item.type == 4 ? item.channel : item;
        Map<String, Object> m = ok();
        boolean paid = data.purchased(r.user, sold);
        m.put("is_purchased", paid ? 1 : 0);
        List<Object> list = new ArrayList<>();
        if (sold.pkg != null) {
            Map<String, Object> p = packageOf(sold.pkg.id, r.user);
            p.put("is_purchased", paid ? "1" : "0");
            list.add(p);
        }
        m.put("total", list.size());
        m.put("list", list);
        return m;
    }

    /** The packages on sale (apiVersion v2), else the packages the user bought. */
    private Object packageList(Req r) {
        List<Object> all = new ArrayList<>();
        for (Package p : data.packages) {
            if ("v2".equals(r.p("apiVersion")) || data.paidUntil(r.user(), p) > 0) {
                all.add(packageOf(p.id, r.user));
            }
        }
        Map<String, Object> m = ok();
        m.put("total", all.size());
        m.put("list", r.page(all));
        return m;
    }

    private Order order(String id) {
        Order o = data.orders.get(id);
        if (o == null) {
            throw new Refusal(RET_NOT_FOUND, "订单不存在");
        }
        return o;
    }

    /** A new unpaid order of a price of a package. */
    private Order newOrder(User user, long packageId, String priceId) {
        for (Package p : data.packages) {
            int[] price = p.id == packageId || packageId <= 0 ? p.prices.get(priceId) : null;
            if (price != null) {
                Order o = new Order("O" + (100001 + orderSeq++), user, p, priceId, price[0], System.currentTimeMillis() / 1000);
                data.orders.put(o.id, o);
                return o;
            }
        }
        throw new Refusal(RET_NOT_FOUND, "资费不存在");
    }

    private Object createOrder(Req r) {
        Map<?, ?> buy = r.body.get("buy") instanceof Map ? (Map<?, ?>) r.body.get("buy") : new HashMap<>();
        long target = buy.get("targetid") != null ? Long.parseLong(text(buy.get("targetid"))) : r.num("targetid", 0);
        String priceId = buy.get("priceid") != null ? text(buy.get("priceid")) : r.p("priceid", "");
        Order o;
        if (r.body.get("recharge") instanceof Map) {
            // a recharge of the account by its amount (fen): an unpaid order of no package
            o = new Order("O" + (100001 + orderSeq++), r.user(), null, null,
                    ((Number) ((Map<?, ?>) r.body.get("recharge")).get("amount")).intValue(), System.currentTimeMillis() / 1000);
            data.orders.put(o.id, o);
        } else {
            o = newOrder(r.user(), target, priceId);
        }
        Map<String, Object> m = ok();
        m.put("order_id", o.id);
        m.put("pay_later", 0);
        return m;
    }

    private Object orderList(Req r) {
        User u = target(r);
        long from = r.num("starttime", 0);
        long to = r.num("endtime", Long.MAX_VALUE);
        List<Object> all = new ArrayList<>();
        for (Order o : data.orders.values()) {
            if (o.user == u && o.pkg != null && o.created >= from && o.created < to) {
                all.add(obj("order_id", o.id, "create_time", o.created, "amount", o.amount,
                        "status", o.paid ? 1 : 0, "order_desc", o.pkg.name));
            }
        }
        Map<String, Object> m = ok();
        m.put("total", all.size());
        m.put("list", r.page(all));
        return m;
    }

    /**
     * The cloud's order service: create_order (a package price, or goods), query_order, cancel_order (of an
     * unpaid order), get_order_by_status.
     */
    private Object cloudOrder(Req r) {
        Order o;
        if ("get_order_by_status".equals(r.p("action"))) {
            return cloudOrders(r);
        }
        if ("create_order".equals(r.p("action"))) {
            Object products = r.body.get("products");
            Map<?, ?> product = products instanceof List && !((List<?>) products).isEmpty() && ((List<?>) products).get(0) instanceof Map
                    ? (Map<?, ?>) ((List<?>) products).get(0) : new HashMap<>();
            Map<?, ?> ext = product.get("extend") instanceof Map ? (Map<?, ?>) product.get("extend") : new HashMap<>();
            String priceId = ext.get("price_id") != null ? text(ext.get("price_id")) : r.p("price_id", "");
            o = "goods".equals(product.get("product_type")) ? goodsOrder(cloudUser(r), (List<?>) products) : newOrder(r.user(), -1, priceId);
            o.payId = "P" + o.id;
        } else {
            o = order(r.p("order_id"));
            if ("cancel_order".equals(r.p("action"))) {
                if (o.paid) {
                    throw new Refusal(RET_DONE, "订单已支付");
                }
                o.cancelled = true;
            }
        }
        String status = o.paid ? "1" : o.cancelled ? "13" : "0";
        return obj("code", 0, "msg", "success", "result", obj("order_id", o.id, "init_pay_id", o.payId,
                "qr_code", base + "/pay/qr?orderid=" + o.id, "qr_url", base + "/pay/qr?orderid=" + o.id,
                "pay_status", status, "order_status", status, "fees", String.valueOf(o.amount)));
    }

    /**
     * The user a request of the cloud's shop is for: that of its token, else the Homed user it names (the
     * buyer's user_id, user_id, or the value of keys=user_id).
     */
    private User cloudUser(Req r) {
        if (r.user != null) {
            return r.user;
        }
        Object buyer = r.body.get("user");
        String id = buyer instanceof Map && ((Map<?, ?>) buyer).get("user_id") != null ? text(((Map<?, ?>) buyer).get("user_id"))
                : "user_id".equals(r.p("keys")) ? r.p("values") : r.p("user_id");
        List<Long> ids = ids(String.valueOf(id));
        User u = ids.isEmpty() ? null : data.userById(ids.get(0));
        if (u == null) {
            throw new Refusal(RET_NO_USER, "用户不存在");
        }
        return u;
    }

    /** An edition of goods by its id. */
    private Item goodsOf(Object id) {
        List<Long> ids = ids(id == null ? "" : text(id));
        Item item = ids.isEmpty() ? null : data.items.get(ids.get(0));
        if (item == null || item.series == null || item.series.type != 26) {
            throw new Refusal(RET_NOT_FOUND, "商品不存在");
        }
        return item;
    }

    /** A new unpaid order of the goods (product_id, counts) at their own prices. */
    private Order goodsOrder(User user, List<?> products) {
        List<CartItem> lines = new ArrayList<>();
        int amount = 0;
        for (Object p : products) {
            Map<?, ?> product = p instanceof Map ? (Map<?, ?>) p : new HashMap<>();
            List<Long> counts = ids(product.get("counts") == null ? "1" : text(product.get("counts")));
            CartItem line = new CartItem(goodsOf(product.get("product_id")), counts.isEmpty() ? 1 : (int) Math.max(1, counts.get(0)),
                    null, product.get("extend"), System.currentTimeMillis() / 1000);
            amount += line.goods.price * line.count;
            lines.add(line);
        }
        Order o = new Order("O" + (100001 + orderSeq++), user, null, null, amount, System.currentTimeMillis() / 1000);
        o.goods.addAll(lines);
        data.orders.put(o.id, o);
        return o;
    }

    /**
     * The orders of the user, the last one first, of a category of the shop's order list (status): 0 all, 100
     * unpaid, 400 paid, 500 cancelled.
     */
    private Object cloudOrders(Req r) {
        User u = cloudUser(r);
        long category = r.num("status", 0);
        List<Object> list = new ArrayList<>();
        for (Order o : data.orders.values()) {
            if (o.user != u || category != 0 && category != (o.paid ? 400 : o.cancelled ? 500 : 100)) {
                continue;
            }
            List<Object> products = new ArrayList<>();
            if (o.pkg != null) {
                int[] price = o.pkg.prices.get(o.priceId);
                products.add(obj("product_id", o.pkg.code, "product_type", "package", "product_name", o.pkg.name, "counts", 1,
                        "price", obj("price_id", o.priceId, "fees", price[0]),
                        "extend", obj("series_second_name", o.pkg.name, "price_id", o.priceId, "productPackage", packageOf(o.pkg.id, u))));
            }
            for (CartItem line : o.goods) {
                products.add(obj("product_id", String.valueOf(line.goods.id), "product_type", "goods", "product_name", line.goods.name,
                        "counts", line.count, "price", obj("fees", line.goods.price), "extend", line.extend));
            }
            list.add(0, obj("order_id", o.id, "user_id", String.valueOf(u.id), "status", o.paid ? 1 : o.cancelled ? 13 : 0,
                    "total_fees", o.amount, "create_time", String.valueOf(o.created), "product", products,
                    "init_pay", obj("pay_id", o.payId, "fees", o.amount, "pay_status", o.paid ? 1 : 0)));
        }
        return obj("code", 0, "msg", "success", "result", obj("list", list));
    }

    /**
     * The cart of the cloud's shop: add_trolley_product (more of goods already there adds to their count),
     * get_trolley_product, del_trolley_product (product_ids or product_id), inc_/dec_trolley_product_count (to 1
     * at least).
     */
    private Object cart(Req r) {
        User u = cloudUser(r);
        String action = r.p("action", "");
        Map<String, Object> m = obj("code", 0, "msg", "success");
        if ("get_trolley_product".equals(action)) {
            List<Object> list = new ArrayList<>();
            for (CartItem c : u.cart) {
                list.add(obj("product_id", String.valueOf(c.goods.id), "shop_id", c.shopId, "count", c.count,
                        "create_time", String.valueOf(c.created), "extend", c.extend));
            }
            m.put("result", obj("product_list", list));
        } else if ("add_trolley_product".equals(action)) {
            Item goods = goodsOf(r.p("product_id"));
            int count = (int) Math.max(1, r.num("count", 1));
            CartItem c = cartItem(u, goods.id);
            if (c != null) {
                c.count += count;
            } else {
                u.cart.add(new CartItem(goods, count, r.p("shop_id"), r.body.get("extend"), System.currentTimeMillis() / 1000));
            }
        } else if ("del_trolley_product".equals(action)) {
            List<Long> ids = ids(r.p("product_id", ""));
            if (r.body.get("product_ids") instanceof List) {
                for (Object id : (List<?>) r.body.get("product_ids")) {
                    ids.addAll(ids(text(id)));
                }
            }
            u.cart.removeIf(c -> ids.contains(c.goods.id));
        } else if ("inc_trolley_product_count".equals(action) || "dec_trolley_product_count".equals(action)) {
            CartItem c = cartItem(u, r.num("product_id", -1));
            boolean inc = action.startsWith("inc");
            if (c == null) {
                throw new Refusal(RET_NOT_FOUND, "购物车中没有该商品");
            }
            if (!inc && c.count <= 1) {
                throw new Refusal(RET_DONE, "数量不能少于1");
            }
            c.count += inc ? 1 : -1;
        } else {
            throw new Refusal(RET_NOT_FOUND, "不支持的操作");
        }
        return m;
    }

    private static CartItem cartItem(User u, long goodsId) {
        for (CartItem c : u.cart) {
            if (c.goods.id == goodsId) {
                return c;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ messages, weather

    private Object notices(Req r) {
        User u = r.user();
        boolean unreadOnly = "0".equals(r.p("read"));
        List<Object> all = new ArrayList<>();
        for (Notice n : data.notices) {
            boolean read = u.readNotices.contains(n.id);
            if (n.home == u.home && !(unreadOnly && read) && r.num("type", n.type) == n.type) {
                all.add(obj("messageid", n.id, "typeid", n.type, "title", n.title, "content",
                        gson.toJson(obj("content", obj("msg_title", n.title, "msg_content", n.content))),
                        "time", n.time, "status", read ? 1 : 0));
            }
        }
        Map<String, Object> m = ok();
        m.put("total", all.size());
        m.put("list", r.page(all));
        return m;
    }

    private Object weather(Req r) {
        String[] conditions = {"晴", "多云", "阴", "小雨"};
        Object codes = r.body.get("code");
        List<?> cities = codes instanceof List ? (List<?>) codes : Collections.singletonList(r.p("code", "440303"));
        List<Object> info = new ArrayList<>();
        for (Object code : cities) {
            // Every city code gets the name 海滨市 and a made-up reading derived from a hash of the
            // code and data.dayStart, not real weather. The temperature is 15 plus the hash modulo
            // 15, the day is 3 higher and the night 5 lower, so a city's values change only when
            // dayStart does.
            int seed = Math.abs((String.valueOf(code) + data.dayStart).hashCode());
            int temp = 15 + seed % 15;
            info.add(obj("city_name", "海滨市", "weather_info", Collections.singletonList(obj("condition", conditions[seed % 4],
                    "temp", String.valueOf(temp))), "forecast_info", Collections.singletonList(obj("temp_day",
                    String.valueOf(temp + 3), "temp_night", String.valueOf(temp - 5)))));
        }
        Map<String, Object> m = ok();
        m.put("info_list", info);
        return m;
    }

    // ------------------------------------------------------------------ streams

    /**
     * The stream of an item (live/, shift/ or lookback/ of a channel's programmes, vod/ of a film or episode):
     * MPEG-TS packets whose payload names it, from the byte a Range header asks for. Content of a package the
     * user of the access token has not paid is refused (403).
     */
    private void stream(HttpExchange ex, String path) throws IOException {
        String name = path.substring(1, path.lastIndexOf('.'));
        Item item = data.items.get(Long.parseLong(name.substring(name.indexOf('/') + 1)));
        Map<String, String> q = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), q);
        User user;
        synchronized (this) {
            user = data.tokens.get(q.get("accesstoken"));
        }
        if (item == null) {
            send(ex, 404, "text/plain", ("no stream " + path).getBytes("UTF-8"));
            return;
        }
        if (!data.purchased(user, item.type == 4 ? item.channel : item)) {
            send(ex, 403, "text/plain", "unpaid".getBytes("UTF-8"));
            return;
        }
        // Each of the 64 packets of 188 bytes sets only its sync byte 0x47 and, from byte 4 on,
        // the path name such as live/123. The rest of each TS header is left zero, so a player
        // gets no decodable audio or video, unlike a real stream. An .mp3 path gets these same TS
        // bytes, only labelled audio/mpeg, not MP3 frames.
        byte[] body = new byte[188 * 64];
        byte[] label = name.getBytes("US-ASCII");
        for (int p = 0; p < body.length; p += 188) {
            body[p] = 0x47;
            System.arraycopy(label, 0, body, p + 4, label.length);
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the first byte of a Range header is used. For example, "bytes=376-" starts the body
        // at the third packet (2 × 188), and any end given after the dash is ignored. The reply
        // therefore always runs to byte 12031, the last of the 12032.
        int from = range != null && range.matches("bytes=\\d+-.*") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        from = Math.min(from, body.length);
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "video/mp2t");
        ex.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, body.length - from);
        }
    }

    // ------------------------------------------------------------------ posters

    /** A small plain PNG, its colour from the path, a twentieth of the size its name asks for. */
    static byte[] placeholder(String path) throws IOException {
        int w = 12;
        int h = 9;
        java.util.regex.Matcher size = java.util.regex.Pattern.compile("(\\d+)x(\\d+)").matcher(path);
        if (size.find()) {
            // A name such as 1920x1080 gives a 96x54 picture here (each side divided by 20 and
            // kept within 1 to 96), far smaller than the size the name asks for.
            w = Math.max(1, Math.min(96, Integer.parseInt(size.group(1)) / 20));
            h = Math.max(1, Math.min(96, Integer.parseInt(size.group(2)) / 20));
        }
        int rgb = path.substring(0, path.lastIndexOf('/') + 1).hashCode() & 0x7f7f7f | 0x303030;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        return png(w, h, raw.toByteArray());
    }

    /** The picture of a code: its digits drawn as seven-segment figures, dark on light. */
    static byte[] codePicture(String code) throws IOException {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        // the bars a to g of a figure 10 wide and 18 high: x from, x to, y from, y to
        int[][] bars = {{0, 10, 0, 2}, {8, 10, 0, 10}, {8, 10, 8, 18}, {0, 10, 16, 18}, {0, 2, 8, 18}, {0, 2, 0, 10}, {0, 10, 8, 10}};
        int w = 4 + 14 * code.length();
        int h = 24;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int i = (x - 4) / 14;
                int fx = (x - 4) % 14;
                boolean on = false;
                for (int b = 0; x >= 4 && i < code.length() && b < 7; b++) {
                    on |= (segments[code.charAt(i) - '0'] >> b & 1) == 1 && fx >= bars[b][0] && fx < bars[b][1]
                            && y - 3 >= bars[b][2] && y - 3 < bars[b][3];
                }
                int rgb = on ? 0x202020 : 0xE0E0E0;
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        return png(w, h, raw.toByteArray());
    }

    /** A PNG of w x h RGB pixels, raw holding its rows, each after its filter byte. */
    private static byte[] png(int w, int h, byte[] raw) throws IOException {
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = Arrays.copyOf(buf, deflater.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        out.write(new byte[]{(byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length});
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
