/*
 * Maps content type codes to display names. Four subtype tables, for TV series, movies, variety
 * and music, are filled lazily on the first getNameByType call. Each holds a four-digit top-level
 * code plus eight-digit subcodes that begin with it, with the 9999 suffix mapped to the other
 * entry. Lookup checks the tables in turn and returns null for any unknown code.
 */
package com.melsadex.join.homed.stb.user.utils;

import java.util.HashMap;
import java.util.Map;

public class ContentTypeUtils {
    private static Map<String, Map<String, String>> sTypeMap;
    private static Map<String, String> sTVSubtypeMap;
    private static Map<String, String> sMovieSubtypeMap;
    private static Map<String, String> sVarietySubtypeMap;
    private static Map<String, String> sMusicSubtypeMap;

    private ContentTypeUtils() {
    }

    /**
     * type must equal a key exactly: "11010004" returns the movie name 动作 and "1101" returns 电影,
     * but no prefix matching is done, so "110100" or "1104" returns null.
     */
    public static String getNameByType(String type) {
        initMap();
        // Every key starts with its own table's prefix (1100, 1101, 1103, 1102 in the order
        // checked), so at most one table can hold a given code and the order of checks never
        // changes the answer.
        if (sTVSubtypeMap.containsKey(type)) {
            return sTVSubtypeMap.get(type);
        } else if (sMovieSubtypeMap.containsKey(type)) {
            return sMovieSubtypeMap.get(type);
        } else if (sMusicSubtypeMap.containsKey(type)) {
            return sMusicSubtypeMap.get(type);
        } else if (sVarietySubtypeMap.containsKey(type)) {
            return sVarietySubtypeMap.get(type);
        }
        return null;
    }

    /**
     * Each table is built only while its field is still null and is then reused by every later
     * lookup.
     */
    private static void initMap() {
        if (sTVSubtypeMap == null) {
            initTvSubtypeMap();
        }
        if (sMovieSubtypeMap == null) {
            initMovieSubtypeMap();
        }
        if (sMusicSubtypeMap == null) {
            initMusicSubtypeMap();
        }
        if (sVarietySubtypeMap == null) {
            initVarietySubtypeMap();
        }
    }

    /**
     * TV subcodes run from 11000001 to 11000017 plus 11009999, all beginning with the top-level TV
     * code 1100.
     */
    private static void initTvSubtypeMap() {
        sTVSubtypeMap = new HashMap<>();
        sTVSubtypeMap.put("1100", "电视剧");
        sTVSubtypeMap.put("11009999", "其他");
        sTVSubtypeMap.put("11000001", "言情");
        sTVSubtypeMap.put("11000002", "武侠");
        sTVSubtypeMap.put("11000003", "偶像");
        sTVSubtypeMap.put("11000004", "悬疑");
        sTVSubtypeMap.put("11000005", "科幻");
        sTVSubtypeMap.put("11000006", "乡村");
        sTVSubtypeMap.put("11000007", "神话");
        sTVSubtypeMap.put("11000008", "谍战");
        sTVSubtypeMap.put("11000009", "家庭");
        sTVSubtypeMap.put("11000010", "历史");
        sTVSubtypeMap.put("11000011", "古装");
        sTVSubtypeMap.put("11000012", "喜剧");
        sTVSubtypeMap.put("11000013", "军旅");
        sTVSubtypeMap.put("11000014", "都市");
        sTVSubtypeMap.put("11000015", "罪案");
        sTVSubtypeMap.put("11000016", "剧情");
        sTVSubtypeMap.put("11000017", "年代");
    }

    /**
     * Movie subcodes run from 11010001 to 11010017 plus 11019999, all beginning with 1101.
     */
    private static void initMovieSubtypeMap() {
        sMovieSubtypeMap = new HashMap<>();
        sMovieSubtypeMap.put("1101", "电影");
        sMovieSubtypeMap.put("11019999", "其他");
        sMovieSubtypeMap.put("11010001", "武侠");
        sMovieSubtypeMap.put("11010002", "喜剧");
        sMovieSubtypeMap.put("11010003", "爱情");
        sMovieSubtypeMap.put("11010004", "动作");
        sMovieSubtypeMap.put("11010005", "犯罪");
        sMovieSubtypeMap.put("11010006", "惊悚");
        sMovieSubtypeMap.put("11010007", "悬疑");
        sMovieSubtypeMap.put("11010008", "科幻");
        sMovieSubtypeMap.put("11010009", "家庭");
        sMovieSubtypeMap.put("11010010", "青春励志");
        sMovieSubtypeMap.put("11010011", "恐怖");
        sMovieSubtypeMap.put("11010012", "战争");
        sMovieSubtypeMap.put("11010013", "灾难");
        sMovieSubtypeMap.put("11010014", "动画");
        sMovieSubtypeMap.put("11010015", "历史");
        sMovieSubtypeMap.put("11010016", "伦理");
        sMovieSubtypeMap.put("11010017", "魔幻");
    }

    /**
     * Variety subcodes run from 11020001 to 11020017 plus 11029999, all beginning with 1102.
     */
    private static void initVarietySubtypeMap() {
        sVarietySubtypeMap = new HashMap<>();
        sVarietySubtypeMap.put("1102", "综艺");
        sVarietySubtypeMap.put("11029999", "其他");
        sVarietySubtypeMap.put("11020001", "访谈");
        sVarietySubtypeMap.put("11020002", "选秀");
        sVarietySubtypeMap.put("11020003", "盛会");
        sVarietySubtypeMap.put("11020004", "真人秀");
        sVarietySubtypeMap.put("11020005", "脱口秀");
        sVarietySubtypeMap.put("11020006", "美食");
        sVarietySubtypeMap.put("11020007", "相亲");
        sVarietySubtypeMap.put("11020008", "职场");
        sVarietySubtypeMap.put("11020009", "娱乐");
        sVarietySubtypeMap.put("11020010", "少儿");
        sVarietySubtypeMap.put("11020011", "时尚");
        sVarietySubtypeMap.put("11020012", "情感");
        sVarietySubtypeMap.put("11020013", "曲艺");
        sVarietySubtypeMap.put("11020014", "音乐");
        sVarietySubtypeMap.put("11020015", "相声");
        sVarietySubtypeMap.put("11020016", "小品");
        sVarietySubtypeMap.put("11020017", "二人转");
    }

    /**
     * Music subcodes run only from 11030001 to 11030009 plus 11039999, all beginning with 1103.
     */
    private static void initMusicSubtypeMap() {
        sMusicSubtypeMap = new HashMap<>();
        sMusicSubtypeMap.put("1103", "音乐");
        sMusicSubtypeMap.put("11039999", "其他");
        sMusicSubtypeMap.put("11030001", "情歌金曲");
        sMusicSubtypeMap.put("11030002", "经典怀旧");
        sMusicSubtypeMap.put("11030003", "影视原声");
        sMusicSubtypeMap.put("11030004", "宗教");
        sMusicSubtypeMap.put("11030005", "儿童歌曲");
        sMusicSubtypeMap.put("11030006", "轻音乐");
        sMusicSubtypeMap.put("11030007", "舞曲");
        sMusicSubtypeMap.put("11030008", "革命军旅");
        sMusicSubtypeMap.put("11030009", "节日歌曲");
    }
}
