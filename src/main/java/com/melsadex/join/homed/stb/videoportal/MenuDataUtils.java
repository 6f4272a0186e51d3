/*
 * Holds a fixed table from menu id strings to menu Items, each with a numeric type and a display
 * label, filled once in the constructor and read through getItemByMenuId. Several ids share a
 * type: "ru", "p18" and "r1" all map to 29, and "p7", "rc" and "r2" all map to 3. The type alone
 * therefore does not identify which menu id was used.
 */
package com.melsadex.join.homed.stb.videoportal;

import com.melsadex.join.topway.homed.live.ui.wx.Item;

import java.util.HashMap;
import java.util.Map;

public class MenuDataUtils {
    /**
     * Keyed by menu id. Items are created once, so every lookup of the same id returns the same
     * Item object and any change to it is seen by later callers.
     */
    Map<String,Item> menuMaps = new HashMap<>();

    public MenuDataUtils() {
        menuMaps.put("p1",new Item(2,"选集看"));
        menuMaps.put("p2",new Item(1,"从头看"));
        menuMaps.put("p3",new Item(4,"收藏"));
        menuMaps.put("p4",new Item(34,"点赞"));
        menuMaps.put("p5",new Item(7,"频道列表"));
        menuMaps.put("p6",new Item(22,"节目列表"));
        menuMaps.put("p7",new Item(3,"推荐"));
        menuMaps.put("rc",new Item(3,"相关推荐"));
        menuMaps.put("str",new Item(51,"明星列表"));

        menuMaps.put("ru",new Item(29,"猜你喜欢"));
        menuMaps.put("rs",new Item(32,"专题推荐"));

        menuMaps.put("p8",new Item(5,"搜索"));
        menuMaps.put("p9",new Item(12,"跳过片头片尾"));
        menuMaps.put("p10",new Item(35,"往季"));
        menuMaps.put("p11",new Item(36,"上一集"));
        menuMaps.put("p12",new Item(6,"画面比例"));
        menuMaps.put("p13",new Item(11,"画质"));
        menuMaps.put("p15",new Item(38,"限时看"));
        menuMaps.put("p16",new Item(37,"下一集"));

        menuMaps.put("p17",new Item(39,"点踩"));
        menuMaps.put("p18",new Item(29,"猜你喜欢"));
        menuMaps.put("p19",new Item(33,"最近观看"));
        menuMaps.put("p20",new Item(40,"大家在看"));
        menuMaps.put("p21",new Item(41,"排行榜"));
        menuMaps.put("p22",new Item(42,"关联剧集"));
        menuMaps.put("p23",new Item(43,"热播节目"));
        menuMaps.put("p24",new Item(26,"朋友在看"));
        menuMaps.put("p25",new Item(27,"演员镜头"));
        menuMaps.put("p26",new Item(28,"宽带升级"));

        menuMaps.put("p27",new Item(44,"用户喜爱栏目"));

        menuMaps.put("p28",new Item(45,"媒资所属栏目"));

        menuMaps.put("p29",new Item(46,"猜你在追"));

        menuMaps.put("p30",new Item(32,"所属专题"));

        menuMaps.put("p31",new Item(47,"同栏目专题"));

        menuMaps.put("p32",new Item(48,"喜爱子类型专题"));

        menuMaps.put("p33",new Item(49,"喜爱提供商专题"));

        menuMaps.put("p34",new Item(50,"喜爱明星专题"));

        menuMaps.put("p35",new Item(51,"演员列表"));

        menuMaps.put("r1",new Item(29,"猜你喜欢"));
        menuMaps.put("r2",new Item(3,"关联推荐"));
        menuMaps.put("r3",new Item(33,"最近观看"));
        menuMaps.put("r4",new Item(52,"同系列"));
        menuMaps.put("r5",new Item(40,"大家在看"));
        menuMaps.put("r6",new Item(41,"排行榜"));
        menuMaps.put("r7",new Item(5,"央视频道"));
        menuMaps.put("r8",new Item(6,"卫视频道"));
        menuMaps.put("r9",new Item(7,"本地频道"));
        menuMaps.put("r10",new Item(8,"热门节目"));
        menuMaps.put("r11",new Item(9,"播放回看"));
    }

    /**
     * Returns the stored Item for menuId, or null for any id not in the table, including a null
     * id.
     */
    public Item getItemByMenuId(String menuId) {
        if (menuMaps != null) {
            if (menuMaps.get(menuId) != null) {
                return menuMaps.get(menuId);
            }
        }
        return null;
    }
}
