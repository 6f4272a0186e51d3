package homedstub;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in data of the operator's Homed platform, for HomedStubServer: two homes with a box each
 * and their users (with passwords; each home's parental password starts as 111111), a column tree,
 * ten channels with three days of programmes, fourteen films and a series of six episodes, a goods programme
 * with two editions (in the series column), two news and a song (in columns 106 and 107, outside the tree), two cameras, the stars (one per actor or singer,
 * from 3001), two packages, dave's playlists, the notices of each home, an EDTV interaction on the first channel during
 * the programme on air when the data is made, an ad banner block with the three ads of its slot; and what the users change: favourites, history, reminders, channel locks, child-lock
 * restrictions, bonus points, carts, orders, settings.
 */
public class HomedStubData {

    /** The box of the first home; the app logs in there unless told otherwise. */
    public static final String DEVICE_NO = "stbdev0001";
    public static final String DEVICE_NO_2 = "stbdev0002";

    /** The names of the members' levels 1 to 3. */
    public static final String[] RANKS = {"普通会员", "银卡会员", "金卡会员"};

    /** Content types of the items, as the search counts them. */
    static final long CT_MOVIE = 1101;
    static final long CT_SERIES = 1100;

    public static class Home {
        public final int id;
        public final String name;
        public final String deviceNo;
        public final long deviceId;
        public String lastUserName;
        /** The parental (child lock) password of the family. */
        public String adminPwdMd5 = md5("111111");

        Home(int id, String name, String deviceNo, long deviceId) {
            this.id = id;
            this.name = name;
            this.deviceNo = deviceNo;
            this.deviceId = deviceId;
        }
    }

    public static class User {
        public final long id;
        public final String name;
        public String nick;
        public String pwdMd5;
        public final Home home;
        public final boolean superUser;
        public final boolean verifyPwd;
        /**
         * The member's own 6-digit password, which the box checks (user/verify_pwd) before it logs the member in with
         * the login password; null: the login password is checked.
         */
        public String verifyPwdMd5;
        public long labelId;
        /** 0 not set, 1 male, 2 female. */
        public int gender;
        public String telephone = "";
        public String address = "";
        /** The system icon the user chose; 0 for the user's own. */
        public long iconId;
        public int portalId = 1;
        public int styleId = 1;
        public long offChannelId;
        public final List<Long> favorites = new ArrayList<>();
        /** The series and the stars the user follows (favourites of function 2 and 3). */
        public final List<Long> followedSeries = new ArrayList<>();
        public final List<Long> followedStars = new ArrayList<>();
        /** Item id to the position (seconds) where playing stopped, the last one first. */
        public final LinkedHashMap<Long, Long> history = new LinkedHashMap<>();
        public final List<Long> reminders = new ArrayList<>();
        public final List<Long> locks = new ArrayList<>();
        /** The child-lock restrictions as get_restrict answers them. */
        public final Map<String, Object> restrict = new LinkedHashMap<>();
        public long points;
        /** The member's level, 1 to 3 (RANKS). */
        public int rank = 1;
        /** The day (since the epoch, GMT+8) of the last sign-in for bonus points. */
        public long signedDay = -1;
        public final List<String> claimedTasks = new ArrayList<>();
        public final List<String> readNotices = new ArrayList<>();
        public final Map<String, String> control = new LinkedHashMap<>();
        /** The goods in the user's cart of the cloud's shop. */
        public final List<CartItem> cart = new ArrayList<>();

        User(long id, String name, String nick, String pwd, Home home, boolean superUser, boolean verifyPwd, long labelId) {
            this.id = id;
            this.name = name;
            this.nick = nick;
            this.pwdMd5 = md5(pwd);
            this.home = home;
            this.superUser = superUser;
            this.verifyPwd = verifyPwd;
            this.labelId = labelId;
        }
    }

    /**
     * A column of the tree. Its items are its own and those of its sub-columns; its patch wall
     * shows one block per column of blocks.
     */
    public static class Column {
        public final long id;
        public final String name;
        public final Column parent;
        public final int labelPosition;
        public final int layoutId;
        /** The user can't move or hide it on the home. */
        public boolean fixed;
        /** As a block: the ad slot it shows, in the theme's ad layout. */
        public String adSlot;
        public final List<Column> children = new ArrayList<>();
        public final List<Item> items = new ArrayList<>();
        public final List<Column> blocks = new ArrayList<>();

        Column(long id, String name, Column parent, int labelPosition, int layoutId) {
            this.id = id;
            this.name = name;
            this.parent = parent;
            this.labelPosition = labelPosition;
            this.layoutId = layoutId;
            if (parent != null) {
                parent.children.add(this);
            }
        }

        /** The items of this column and of its sub-columns, each once. */
        public List<Item> allItems() {
            List<Item> out = new ArrayList<>(items);
            for (Column c : children) {
                for (Item item : c.allItems()) {
                    if (!out.contains(item)) {
                        out.add(item);
                    }
                }
            }
            return out;
        }
    }

    /**
     * A channel (type 1), film or episode (2), series (2, id = series id), programme (4), song (5; actors the
     * singer, director the writer, desc the lyric lines), news (8), camera (9) or goods (26, its editions as
     * its episodes).
     */
    public static class Item {
        public final long id;
        public final int type;
        public final String name;
        /** Initials of the name, which a latin keyword matches. */
        public final String initials;
        public final long contentType;
        public Column column;
        public int number;
        public Item series;
        public int episode;
        public final List<Item> episodes = new ArrayList<>();
        public Item channel;
        public long start;
        public long end;
        public int duration;
        public String actors = "";
        public String director = "";
        public String year = "";
        public String desc = "";
        /** The score in tenths (85 is 8.5 of 10). */
        public int score;
        /** The package that sells it; null for free content. */
        public Package pkg;
        /** The price of an edition of goods, in fen. */
        public int price;

        Item(long id, int type, String name, String initials, long contentType) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.initials = initials;
            this.contentType = contentType;
        }
    }

    public static class Package {
        public final long id;
        public final String code;
        public final String name;
        public final String desc;
        /** Price id to {amount in fen, months}. */
        public final Map<String, int[]> prices = new LinkedHashMap<>();

        Package(long id, String code, String name, String desc) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.desc = desc;
        }
    }

    /** Goods and how many of them: in a cart, or bought by an order; extend is what the app sent with them. */
    public static class CartItem {
        public final Item goods;
        public int count;
        public final String shopId;
        public final Object extend;
        public final long created;

        CartItem(Item goods, int count, String shopId, Object extend, long created) {
            this.goods = goods;
            this.count = count;
            this.shopId = shopId;
            this.extend = extend;
            this.created = created;
        }
    }

    /** An order of a price of a package, or (pkg null) of goods. */
    public static class Order {
        public final String id;
        public final User user;
        public final Package pkg;
        public final String priceId;
        public final int amount;
        public final long created;
        public String payId;
        public boolean paid;
        public boolean cancelled;
        public final List<CartItem> goods = new ArrayList<>();

        Order(String id, User user, Package pkg, String priceId, int amount, long created) {
            this.id = id;
            this.user = user;
            this.pkg = pkg;
            this.priceId = priceId;
            this.amount = amount;
            this.created = created;
        }
    }

    /** A playlist of a user; source is the kind the app asks for (userplaylist). */
    public static class Playlist {
        public final long id;
        public final String name;
        public final int source;
        public final User owner;
        public final List<Long> items = new ArrayList<>();

        Playlist(long id, String name, int source, User owner, Long... items) {
            this.id = id;
            this.name = name;
            this.source = source;
            this.owner = owner;
            this.items.addAll(Arrays.asList(items));
        }
    }

    public static class Notice {
        /** Notices of the system (type 2002). */
        public final int type = 2002;
        public final String id;
        public final Home home;
        public final String title;
        public final String content;
        public final long time;

        Notice(String id, Home home, String title, String content, long time) {
            this.id = id;
            this.home = home;
            this.title = title;
            this.content = content;
            this.time = time;
        }
    }

    /** An EDTV interaction: a pop-up on a channel while one of its programmes is on. */
    public static class Interaction {
        public final long id;
        public final long relationId;
        public final Item channel;
        public final Item event;
        public final String title;
        public final String text;

        Interaction(long id, long relationId, Item channel, Item event, String title, String text) {
            this.id = id;
            this.relationId = relationId;
            this.channel = channel;
            this.event = event;
            this.title = title;
            this.text = text;
        }
    }

    /** An image ad of an ad slot: shown for show seconds, then interval seconds before the next. */
    public static class Ad {
        public final String id;
        public final String slot;
        public final int show;
        public final int interval;

        Ad(String id, String slot, int show, int interval) {
            this.id = id;
            this.slot = slot;
            this.show = show;
            this.interval = interval;
        }
    }

    public final List<Home> homes = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    public final Map<Long, Item> items = new LinkedHashMap<>();
    public final List<Item> channels = new ArrayList<>();
    /** The channels' mosaic: one picture of all the channels, a cell for each. */
    public final Item mosaic = new Item(4100, 1, "频道马赛克", "pdmsk", 0);
    public final Map<Long, Column> columns = new LinkedHashMap<>();
    public final Column root;
    public final List<Package> packages = new ArrayList<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final List<Notice> notices = new ArrayList<>();
    public final List<Playlist> playlists = new ArrayList<>();
    /** The EDTV interactions (pop-ups over live TV). */
    public final List<Interaction> interactions = new ArrayList<>();
    /** The image ads of the ad slots. */
    public final List<Ad> ads = new ArrayList<>();
    /** The name of each actor or singer to the id of the star. */
    public final Map<String, Long> stars = new LinkedHashMap<>();
    /** A box's Android id to the TV id the cloud gave it. */
    public final Map<String, String> tvIds = new HashMap<>();
    /** Access token to user. */
    public final Map<String, User> tokens = new HashMap<>();
    /** UTC seconds of this day's start in the box's time zone, in which the app shows the guide; the programme guide holds the day before, this day and the next. */
    public final long dayStart;
    /**
     * The operator's portal theme, theme.json at the theme url: its main theme with its colours, My TV's lines and
     * the mode switch's images, and the business switches it sets in the app (patch walls laid out by the server's
     * used layouts) and the mode switch's texts.
     */
    public final Map<String, Object> theme = new LinkedHashMap<>();

    static final String[] SLOTS = {"深夜剧场", "凌晨重播", "晨间新闻", "早间节目", "上午剧场", "午间新闻",
            "午后剧场", "下午节目", "傍晚资讯", "晚间新闻", "黄金剧场", "晚间综艺"};

    public HomedStubData() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        dayStart = day.getTimeInMillis() / 1000;

        Home a = home(1001, "阳光之家", DEVICE_NO, 501);
        Home b = home(1002, "绿树之家", DEVICE_NO_2, 502);
        user(2001, "alice", "爱丽丝", "111111", a, true, false, 1);
        // bob uses the elders' mode (label 3): the mode switch tells his card from alice's
        user(2002, "bob", "鲍勃", "111111", a, false, true, 3);
        users.get(1).verifyPwdMd5 = md5("202424");
        user(2003, "carol", "卡罗尔", "111111", b, true, false, 1);
        user(2004, "dave", "大卫", "dave5678", b, false, true, 2);
        users.get(0).gender = 2;
        users.get(0).telephone = "13900001001";
        users.get(0).address = "海滨市东区海风路8号";
        users.get(1).gender = 1;
        playlists.add(new Playlist(8101, "宝宝片单", 0, users.get(3), 7006L, 7007L, 7012L));
        playlists.add(new Playlist(8102, "禁看片单", 1, users.get(3), 7009L, 7013L));

        root = column(100, "首页", null, 0, 1);
        Column recommend = column(101, "推荐", root, 0, 1);
        recommend.fixed = true;
        Column live = column(102, "直播", root, 1, 3);
        Column movies = column(103, "电影", root, 2, 1);
        Column action = column(1031, "动作", movies, 0, 1);
        Column comedy = column(1032, "喜剧", movies, 0, 1);
        Column scifi = column(1033, "科幻", movies, 0, 1);
        Column series = column(104, "电视剧", root, 0, 1);
        Column kids = column(105, "少儿", root, 0, 2);
        // the list pages of 电视剧 and 少儿 show their sub-columns; the home's lines show all their programmes
        Column family = column(1041, "家庭", series, 0, 1);
        // 推荐's list page (its 全部) shows its sub-columns: the films and the series its blocks show
        Column hotFilms = column(1011, "热门电影", recommend, 0, 1);
        Column hotSeries = column(1012, "热播剧集", recommend, 0, 1);
        Column cartoons = column(1051, "动画", kids, 0, 1);
        recommend.blocks.add(scifi);
        recommend.blocks.add(series);
        recommend.blocks.add(live);
        recommend.blocks.add(comedy);
        recommend.blocks.add(kids);
        movies.blocks.add(action);
        movies.blocks.add(comedy);
        movies.blocks.add(scifi);
        live.blocks.add(live);
        series.blocks.add(series);
        kids.blocks.add(kids);
        // the kids' column ends with a line of the theme's layout 4: the three ads of slot 200101 and two films
        Column banner = column(1053, "精彩推荐", null, 0, 4);
        banner.adSlot = "200101";
        kids.blocks.add(banner);
        for (int i = 1; i <= 3; i++) {
            ads.add(new Ad("ad30000" + i, banner.adSlot, 5, 1));
        }

        Package vip = pkg(9001, "VIP01", "影视VIP", "热门电影和电视剧");
        vip.prices.put("9001-1", new int[]{1500, 1});
        vip.prices.put("9001-12", new int[]{12000, 12});
        Package hd = pkg(9002, "HD01", "高清频道包", "体育和电影频道");
        hd.prices.put("9002-1", new int[]{800, 1});

        String[][] chnls = {{"综合频道", "zhpd"}, {"新闻频道", "xwpd"}, {"电影频道", "dypd"}, {"体育频道", "typd"},
                {"少儿频道", "sepd"}, {"纪实频道", "jspd"}, {"音乐频道", "yypd"}, {"财经频道", "cjpd"},
                {"综艺频道", "zypd"}, {"戏曲频道", "xqpd"}};
        for (int i = 0; i < chnls.length; i++) {
            Item c = item(4001 + i, 1, chnls[i][0], chnls[i][1], 0, live);
            c.number = i + 1;
            channels.add(c);
            for (int slot = 0; slot < 3 * SLOTS.length; slot++) {
                Item e = new Item(c.id * 100 + slot, 4, SLOTS[slot % SLOTS.length], "", 0);
                e.channel = c;
                e.start = dayStart + (slot - SLOTS.length) * 7200L;
                e.end = e.start + 7200L;
                e.duration = 7200;
                items.put(e.id, e);
            }
        }
        channels.get(2).pkg = hd;
        channels.get(3).pkg = hd;

        movie(7001, "星际远航", "xjyh", scifi, vip, "林远", "陈导", "2021");
        movie(7002, "长城守望", "ccsw", action, null, "王强", "李导", "2019");
        movie(7003, "欢乐假期", "hljq", comedy, null, "赵乐", "孙导", "2020");
        movie(7004, "深海救援", "shjy", action, vip, "周海", "吴导", "2022");
        movie(7005, "时间旅人", "sjlr", scifi, vip, "郑时", "陈导", "2023");
        movie(7006, "小猫钓鱼", "xmdy", cartoons, null, "", "钱导", "2018");
        movie(7007, "快乐农场", "klnc", cartoons, null, "", "钱导", "2019");
        movie(7008, "城市之光", "cszg", comedy, null, "冯城", "孙导", "2017");
        movie(7009, "极速追击", "jszj", action, vip, "王强", "李导", "2023");
        movie(7010, "月球基地", "yqjd", scifi, vip, "林远", "陈导", "2024");
        movie(7011, "笑傲人生", "xars", comedy, null, "赵乐", "孙导", "2016");
        movie(7012, "森林探险", "sltx", cartoons, null, "", "钱导", "2021");
        movie(7013, "边境风云", "bjfy", action, null, "周海", "吴导", "2018");
        movie(7014, "未来城市", "wlcs", scifi, null, "郑时", "陈导", "2022");
        Item show = item(5001, 2, "山海故事", "shgs", CT_SERIES, family);
        show.pkg = vip;
        show.actors = "林远 赵乐";
        show.director = "吴导";
        show.year = "2024";
        show.desc = "一座海边小城里几户人家的故事。";
        show.score = 88;
        for (int i = 1; i <= 6; i++) {
            Item ep = new Item(6000 + i, 2, "山海故事 第" + i + "集", "shgs", CT_SERIES);
            ep.series = show;
            ep.episode = i;
            ep.duration = 2700;
            ep.pkg = vip;
            ep.desc = show.desc;
            ep.actors = show.actors;
            ep.director = show.director;
            show.episodes.add(ep);
            items.put(ep.id, ep);
        }
        Item gift = item(5101, 26, "纪念礼盒", "jnlh", 0, series);
        gift.desc = "山海故事剧组纪念礼盒。";
        String[] editions = {"标准版", "珍藏版"};
        for (int i = 0; i < editions.length; i++) {
            Item edition = new Item(6101 + i, 2, "纪念礼盒 " + editions[i], "jnlh", 0);
            edition.series = gift;
            edition.episode = i + 1;
            edition.price = 9900 + i * 10000;
            edition.desc = gift.desc;
            gift.episodes.add(edition);
            items.put(edition.id, edition);
        }

        Column news = column(106, "资讯", null, 0, 1);
        item(3101, 8, "地铁新线今日开通", "dtxx", 0, column(1061, "本地", news, 0, 1)).desc = "城东至城西的地铁新线今日开通。\n全线共十二站，票价二至六元。";
        item(3102, 8, "本周天气晴好", "bztq", 0, column(1062, "天气", news, 0, 1)).desc = "本周以晴为主，气温十五至二十五度。";
        Item song = item(8001, 5, "海边的风", "hbdf", 0, column(107, "音乐", null, 0, 1));
        song.actors = "海蓝";
        song.director = "陈风";
        song.duration = 12;
        song.desc = "第一句 海风轻轻吹过\n第二句 浪花追着月光\n第三句 我们在海边唱歌";
        banner.items.add(items.get(7012L));
        banner.items.add(items.get(7006L));
        for (Column block : new Column[]{scifi, comedy}) {
            hotFilms.items.addAll(block.items);
        }
        hotSeries.items.add(show);
        hotSeries.items.add(gift);
        items.put(8501L, new Item(8501, 9, "门口摄像头", "mksxt", 0));
        items.put(8502L, new Item(8502, 9, "客厅摄像头", "ktsxt", 0));
        items.put(mosaic.id, mosaic);
        for (Item item : items.values()) {
            for (String name : item.actors.split(" ")) {
                if (!name.isEmpty() && !stars.containsKey(name)) {
                    stars.put(name, 3001L + stars.size());
                }
            }
        }

        long now = System.currentTimeMillis() / 1000;
        notices.add(new Notice("m1001", a, "系统升级通知", "今晚零点至两点系统升级，部分功能暂停使用。", now - 120));
        notices.add(new Notice("m1002", a, "新片上线", "《月球基地》已上线，欢迎观看。", now - 60));
        notices.add(new Notice("m1003", b, "缴费提醒", "您的套餐将于本月底到期。", now - 90));
        Item onAir = eventAt(channels.get(0), now);
        interactions.add(new Interaction(9101, 9201, channels.get(0), onAir, "节目竞猜",
                "《" + onAir.name + "》竞猜：猜中下一位嘉宾，赢取10积分！"));

        Map<String, Object> man = new LinkedHashMap<>();
        man.put("id", "man");
        man.put("primaryBgColor", "#0E2E5A");
        man.put("primaryFocusColor", "#2882F8");
        man.put("primaryTextFocusColor", "#F0F0F0");
        // My TV: the user's own line, the live channel beside what was watched (with its all-history entry), then
        // the favourites (six cells of a 330 dp line, the last opening all of them in the user centre)
        man.put("portalColumnConfigMap", HomedStubServer.obj("mytv", HomedStubServer.obj("lines", Arrays.asList(
                HomedStubServer.obj("type", 4, "name", "观看历史", "template", HomedStubServer.obj("play", 1, "history", 1)),
                HomedStubServer.obj("type", 6, "name", "我的收藏", "heightDp", 330, "xSize", 6, "xSpace", 20)))));
        // the mode switch's images, next to theme.json
        Map<String, Object> images = new LinkedHashMap<>();
        for (String icon : new String[]{"mode_icon_1", "mode_icon_2", "mode_icon_3", "mode_icon_rb"}) {
            images.put(icon, HomedStubServer.obj("url", "img/" + icon + "/1280x1280.png"));
        }
        man.put("imgFiles", images);
        Map<String, Object> business = new LinkedHashMap<>();
        business.put("sPortalHomedLayout", 1);
        // image ads come from the Homed ad list (/ad/get_list)
        business.put("sImageAdType", 1);
        // the members switch between the user labels' modes (comb_list); a mode no member has yet opens the theme's mode
        // switch page, which needs the modes' resources
        business.put("sEnableUserLabelSwitch", true);
        List<Object> modeRes = new ArrayList<>();
        for (int i = 0; i < HomedStubServer.LABELS.length; i++) {
            modeRes.add(HomedStubServer.obj("id", String.valueOf(i + 1), "name", HomedStubServer.LABELS[i], "icon_id", i + 1));
        }
        business.put("sUserModeResList", modeRes);
        Map<String, Object> common = new LinkedHashMap<>();
        common.put("bussinessConfig", business);
        // layout 4 of the patch walls: an ad cell (item type 2) showing the block's ad slot, then two posters
        List<Map<String, Object>> cells = new ArrayList<>();
        for (int[] cell : new int[][]{{0, 560, 2}, {575, 280, 0}, {870, 280, 0}}) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("x", cell[0]);
            c.put("y", 0);
            c.put("width", cell[1]);
            c.put("height", 200);
            c.put("itemType", cell[2]);
            c.put("imgKey", "480x270");
            cells.add(c);
        }
        Map<String, Object> adLine = new LinkedHashMap<>();
        adLine.put("type", 104);
        adLine.put("childPositions", cells);
        common.put("portalCustomType", Collections.singletonMap("104", adLine));
        // the mode switch's card and description of each mode, and the mark of the current one
        Map<String, Object> buttons = new LinkedHashMap<>();
        String[] modeDescs = {"适合全家人的标准界面", "为孩子准备的动画和少儿节目", "字大、操作简单的长辈界面"};
        for (int i = 0; i < HomedStubServer.LABELS.length; i++) {
            buttons.put("mode_img_" + (i + 1), HomedStubServer.obj("text", HomedStubServer.LABELS[i] + "模式", "icon", "mode_icon_" + (i + 1)));
            buttons.put("mode_desc_" + (i + 1), HomedStubServer.obj("text", modeDescs[i]));
        }
        buttons.put("mode_img_rb", HomedStubServer.obj("icon", "mode_icon_rb"));
        common.put("buttonConfig", buttons);
        theme.put("appId", "homed");
        theme.put("version", 1);
        theme.put("mainTheme", "man");
        theme.put("themeList", Collections.singletonList(man));
        theme.put("commonConfig", common);
    }

    private Home home(int id, String name, String deviceNo, long deviceId) {
        Home h = new Home(id, name, deviceNo, deviceId);
        homes.add(h);
        return h;
    }

    private void user(long id, String name, String nick, String pwd, Home home, boolean superUser, boolean verifyPwd,
                      long labelId) {
        users.add(new User(id, name, nick, pwd, home, superUser, verifyPwd, labelId));
    }

    private Column column(long id, String name, Column parent, int labelPosition, int layoutId) {
        Column c = new Column(id, name, parent, labelPosition, layoutId);
        columns.put(id, c);
        return c;
    }

    private Package pkg(long id, String code, String name, String desc) {
        Package p = new Package(id, code, name, desc);
        packages.add(p);
        return p;
    }

    private Item item(long id, int type, String name, String initials, long contentType, Column column) {
        Item item = new Item(id, type, name, initials, contentType);
        item.column = column;
        column.items.add(item);
        items.put(id, item);
        return item;
    }

    private void movie(long id, String name, String initials, Column column, Package pkg, String actors, String director,
                       String year) {
        Item m = item(id, 2, name, initials, CT_MOVIE, column);
        m.pkg = pkg;
        m.actors = actors;
        m.director = director;
        m.year = year;
        m.duration = 5400 + (int) (id % 7) * 300;
        m.desc = name + "，" + year + "年出品。";
        m.score = 60 + (int) (id % 4) * 10;
    }

    public Home homeByDevice(String deviceNo) {
        for (Home h : homes) {
            if (h.deviceNo.equalsIgnoreCase(String.valueOf(deviceNo))) {
                return h;
            }
        }
        return null;
    }

    public User userByName(String name) {
        for (User u : users) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    public User userById(long id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    public List<User> usersOf(Home home) {
        List<User> out = new ArrayList<>();
        for (User u : users) {
            if (u.home == home) {
                out.add(u);
            }
        }
        return out;
    }

    /** The programme of the channel on air at the time, or null. */
    public Item eventAt(Item channel, long time) {
        Item e = items.get(channel.id * 100 + SLOTS.length + Math.floorDiv(time - dayStart, 7200));
        return time >= dayStart - 86400 && e != null && e.type == 4 ? e : null;
    }

    /** The user has paid for the package of the item (free items count as paid). */
    public boolean purchased(User user, Item item) {
        return item.pkg == null || paidUntil(user, item.pkg) > System.currentTimeMillis() / 1000;
    }

    /** Until when (UTC seconds) the paid orders of the user cover the package; 0 without one. */
    public long paidUntil(User user, Package p) {
        long until = 0;
        for (Order o : orders.values()) {
            if (o.user == user && o.pkg == p && o.paid) {
                until = Math.max(until, o.created + p.prices.get(o.priceId)[1] * 30 * 86400L);
            }
        }
        return until;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
