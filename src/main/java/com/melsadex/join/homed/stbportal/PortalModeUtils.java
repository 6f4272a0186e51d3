package com.melsadex.join.homed.stbportal;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.domain.UserModeRes;

import java.util.Random;

/**
 * Names and icons of the accounts made for portal modes (the theme's BusinessConfig.sUserModeResList).
 * An account name is getAutoModeUserName() + getRandomNum() + the mode id.
 */
public class PortalModeUtils {
    private static final Random sRandom = new Random();

    /**
     * The prefix of the mode accounts of the current account.
     */
    public static String getAutoModeUserName() {
        return "m" + HomedDataManager.getUserId() + "_";
    }

    public static String getRandomNum() {
        return String.valueOf(1000 + sRandom.nextInt(9000));
    }

    /**
     * The display name of the mode style id, the id itself when the theme lists no such mode.
     */
    public static String getModeStyleNiceName(String id) {
        UserModeRes res = find(id);
        return res != null ? res.name : id;
    }

    /**
     * The icon of the first key the theme lists a mode for; the first key without one.
     */
    public static int getUserIconId(int[] keys) {
        for (int key : keys) {
            UserModeRes res = find(String.valueOf(key));
            if (res != null) {
                return res.icon_id;
            }
        }
        return keys.length > 0 ? keys[0] : 0;
    }

    static UserModeRes find(String id) {
        if (BusinessConfig.sUserModeResList != null) {
            for (UserModeRes res : BusinessConfig.sUserModeResList) {
                if (id != null && id.equals(res.id)) {
                    return res;
                }
            }
        }
        return null;
    }
}
