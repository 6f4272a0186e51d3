/*
 * Static lookup helpers for the user center: one compares two lists by membership, three switch
 * tables turn an integer type code into a style id, a data id and a provider class name, and one
 * fills a menu list for a data id. The three tables share the same type codes, so adding a code
 * means checking each table. A code missing from getStyleIdByType or getDataIdByType yields 0,
 * while getDataClassByType falls back to a common menu provider. Class names pass through
 * StbApp.sApp.mOpApp before they are returned. Menus come first from BusinessConfig's custom menu,
 * and only otherwise from mOpApp builders.
 */
package com.melsadex.join.homed.stb.user.utils;

import android.util.Log;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.MenuLabel;

import java.util.List;

public class DataUtils {
	public static final String TAG = DataUtils.class.getSimpleName();

	/**
	 * 判断前后传进来的数据是否一致
	 */
	public static boolean listEqual(List<?> list1, List<?> list2) {
		Log.d(TAG, "listEqual 1 " + (list1 == null || list2 == null));
		// A null on either side counts as unequal, even when both lists are null.
		if (list1 == null || list2 == null) {
			return false;
		}

		Log.d(TAG, "listEqual 2 " + list1.size() + " " + list2.size());
		// The size check runs first because it is cheap, and it is the only place where element
		// counts are compared at all.
		if (list1.size() != list2.size()) {
			return false;
		}
		// Equality here means mutual containment through each element's equals, so order does not
		// matter: [a, b] matches [b, a]. Counts beyond the total size are not compared, so [a, a,
		// b] and [a, b, b] also come out true. On lists without fast lookup, each containsAll is
		// quadratic in the size.
		boolean result = list1.containsAll(list2) && list2.containsAll(list1);
		Log.d(TAG, "listEqual 3 " + result);
		return list1.containsAll(list2) && list2.containsAll(list1);
	}
	
    /**
     * Maps a type code to a style id through a fixed table in which several types share one style.
     * For example, 13, 18, 1008 and the rest of that group all give 10000. Any code not listed,
     * such as 23, 24 or 1034, returns 0, so an unknown type gives 0 rather than an exception.
     */
    public static int getStyleIdByType(int type) {
        // Stays 0 for every unlisted type, because the switch has no default branch.
        int styleId = 0;
        switch (type) {
            case 10:
                styleId = 10001;
                break;
            // 11 and 42 share 10013, just as getDataIdByType sends both to 1018 and
            // getDataClassByType sends both to the same meal provider.
            case 11:
            case 42:
                styleId = 10013;
                break;
            // 12 and 41 share 10006; both also map to data id 1002 and to the same order provider
            // class.
            case 12:
            case 41:
                styleId = 10006;
                break;
            case 13:
            case 18:
            case 20:
            case 26:
            case 27:
            case 37:
            case 38:
            case 1008:
            case 1030:
            case 1031:
            case 1035:
            case 1046:
            case 1056:
                styleId = 10000;
                break;
            case 14:
            case 15:
            case 43:
            case 1047:
                styleId = 10012;
                break;
            case 16:
                styleId = 10009;
                break;
            case 17:
                styleId = 10007;
                break;
            case 19:
                styleId = 10008;
                break;
            case 21:
            case 22:
                styleId = 10019;
                break;
            case 25:
            case 35:
            case 36:
                styleId = 10010;
                break;
            // The 10002 group mixes 28, 33, 40 and 1029. Code 40 has a style here, but
            // getDataIdByType has no case for it and returns 0.
            case 28:
            case 33:
            case 40:
            case 1029:
                styleId = 10002;
                break;
            case 29:
                styleId = 10011;
                break;
            case 30:
            case 32:
            case 39:
            case 1027:
            case 1032:
            case 1033:
            case 1039:
            case 1045:
            case 1052:
            case 1055:
            case 1057:
            case 1058:
                styleId = 10004;
                break;
            case 31:
            case 1019:
            case 1036:
            case 1037:
            case 1042:
            case 1043:
            case 1044:
            case 1053:
            case 1054:
                styleId = 10003;
                break;
            case 34:
                styleId = 10005;
                break;
            case 76:
                styleId = 10031;
                break;
            case 139:
                styleId = 10023;
                break;
            case 140:
                styleId = 10027;
                break;
            case 141:
                styleId = 10028;
                break;
            case 142:
                styleId = 10029;
                break;
            case 143:
                styleId = 10030;
                break;
            // 1059, 1068, 1069 and 1070 each get a style of their own. 1059 is not in the 10004
            // group that holds 1055 to 1058.
            case 1059:
                styleId = 10020;
                break;
            case 1068:
                styleId = 10032;
                break;
            case 1069:
                styleId = 10033;
                break;
            case 1070:
                styleId = 10034;
                break;
        }
        return styleId;
    }

    /**
     * Translates a type code to a data id. Codes 10 to 39 map into the 1001 to 1061 range but not
     * in step: 10 gives 1001, 28 gives 1020 and 35 gives 1050. Every listed code of 1000 or above
     * maps to itself. Unlisted codes, among them 40, 1034 and 1048, return 0.
     */
    public static int getDataIdByType(int type) {	
        // Stays 0 for any type without a case, since there is no default branch.
        int dataType = 0;
        switch (type) {
            case 10:
                dataType = 1001;
                break;
            // Pairs of type codes can share one data id: 11 and 42 both give 1018, 12 and 41 both
            // give 1002, and 13 and 36 both give 1003.
            case 11:
            case 42:
                dataType = 1018;
                break;
            case 12:
            case 41:
                dataType = 1002;
                break;
            case 13:
            case 36:
                dataType = 1003;
                break;
            case 14:
                dataType = 1004;
                break;
            case 15:
                dataType = 1005;
                break;
            case 16:
                dataType = 1006;
                break;
            case 17:
                dataType = 1007;
                break;
            case 18:
            case 1008:
                dataType = 1008;
                break;
            case 19:
                dataType = 1009;
                break;
            case 20:
                dataType = 1010;
                break;
            case 21:
                dataType = 1011;
                break;
            case 22:
                dataType = 1012;
                break;
            case 23:
                dataType = 1013;
                break;
            case 24:
                dataType = 1014;
                break;
            case 25:
                dataType = 1015;
                break;
            case 26:
                dataType = 1016;
                break;
            case 27:
                dataType = 1017;
                break;
            case 28:
                dataType = 1020;
                break;
            case 29:
                dataType = 1021;
                break;
            case 30:
                dataType = 1022;
                break;
            case 31:
                dataType = 1023;
                break;
            case 32:
                dataType = 1024;
                break;
            case 33:
                dataType = 1025;
                break;
            case 34:
                dataType = 1026;
                break;
            case 35:
                dataType = 1050;
                break;
            // 37 and 1046 end up at the same id 1046, as 18 and 1008 do at 1008.
            case 37:
                dataType = 1046;
                break;
            case 38:
                dataType = 1061;
                break;
            case 39:
                dataType = 1060;
                break;
            // 43 is the only code below 1000 that maps to itself.
            case 43:
                dataType = 43;
                break;
            case 76:
                dataType = 1067;
                break;
            // 139 to 143 map to 1062 to 1066, but not in order: 139 gives 1062, 142 gives 1063,
            // 143 gives 1064, 140 gives 1065 and 141 gives 1066.
            case 139:
                dataType = 1062;
                break;
            case 140:
                dataType = 1065;
                break;
            case 141:
                dataType = 1066;
                break;
            case 142:
                dataType = 1063;
                break;
            case 143:
                dataType = 1064;
                break;
            case 1019:
                dataType = 1019;
                break;
            case 1029:
                dataType = 1029;
                break;
            case 1030:
                dataType = 1030;
                break;
            case 1031:
                dataType = 1031;
                break;
            case 1032:
                dataType = 1032;
                break;
            case 1033:
                dataType = 1033;
                break;
            case 1035:
                dataType = 1035;
                break;
            case 1036:
                dataType = 1036;
                break;
            case 1037:
                dataType = 1037;
                break;
            case 1039:
                dataType = 1039;
                break;
            case 1042:
                dataType = 1042;
                break;
            case 1043:
                dataType = 1043;
                break;
            case 1044:
                dataType = 1044;
                break;
            case 1045:
                dataType = 1045;
                break;
            case 1046:
                dataType = 1046;
                break;
            case 1047:
                dataType = 1047;
                break;
            case 1052:
                dataType = 1052;
                break;
            case 1053:
                dataType = 1053;
                break;
            case 1054:
                dataType = 1054;
                break;
            case 1055:
                dataType = 1055;
                break;
            case 1056:
                dataType = 1056;
                break;
            case 1057:
                dataType = 1057;
                break;
            case 1058:
                dataType = 1058;
                break;
            case 1059:
                dataType = 1059;
                break;
            case 1068:
                dataType = 1068;
                break;
            case 1069:
                dataType = 1069;
                break;
            case 1070:
                dataType = 1070;
                break;
        }
        return dataType;
    }

    /**
     * Resolves a type code to the fully qualified name of the class that provides its data. It
     * accepts both the small type codes and many of the data ids from getDataIdByType, so 10 and
     * 1001, or 13 and 1003, land on the same name. This does not hold for every pair: 38 falls to
     * the default, while its data id 1061 has its own class.
     */
    public static String getDataClassByType(int type) {
        // Left null only for the group of codes whose case just breaks. That is the one way a null
        // reaches the hook below.
        String className = null;
        switch (type) {
            // Codes 1 to 7 are menu entries: 1, 2 and 4 have their own classes, while 3, 5, 6 and
            // 7 share the common menu provider.
            case 1:
                className = "com.melsadex.join.homed.stb.user.data.menu.HomedMenuUserManagement";
                break;
            case 2:
                className = "com.melsadex.join.homed.stb.user.data.menu.HomedMenuUserInfo";
                break;
            case 3:
                className = "com.melsadex.join.homed.stb.user.data.menu.HomedMenuCommonProvider";
                break;
            case 4:
                className = "com.melsadex.join.homed.stb.user.data.menu.HomedMenuUserRole";
                break;
            case 5:
                className = "com.melsadex.join.homed.stb.user.data.menu.HomedMenuCommonProvider";
                break;
            case 6:
                className = "com.melsadex.join.homed.stb.user.data.menu.HomedMenuCommonProvider";
                break;
            case 7:
                className = "com.melsadex.join.homed.stb.user.data.menu.HomedMenuCommonProvider";
                break;
            case 10:
            case 1001:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedMyInfoDataProvider";
                break;
            case 11:
            case 42:
            case 1018:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserMealDataProvider";
                break;
            case 12:
            case 41:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserOrderDataProvider";
                break;
            case 13:
            case 36:
            case 1003:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedMemberManageDataProvider";
                break;
            case 14:
            case 1004:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedPortalDataProvider";
                break;
            case 15:
            case 1005:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedStyleDataProvider";
                break;
            case 16:
            case 1006:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedWatchSummaryDataProvider";
                break;
            case 17:
            case 1007:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedMulDevicesDataProvider";
                break;
            case 18:
            case 1008:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedPswDataProvider";
                break;
            case 19:
            case 1009:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedChannelDataProvider";
                break;
            case 20:
            case 1010:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserAttributeDataProvider";
                break;
            case 21:
            case 1011:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedIdBindDataProvider";
                break;
            case 22:
            case 1012:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedDeviceBindDataProvider";
                break;
            // These codes, including 23, 24 and 1052 to 1059, assign no class and leave className
            // null, unlike unlisted codes, which get the default below. Both 35 and its data id
            // 1050 stay null here.
            case 23:
            case 24:
            case 35:
            case 1050:
            case 1052:
            case 1053:
            case 1054:
            case 1055:
            case 1056:
            case 1057:
            case 1058:
            case 1059:
                break;
            case 25:
            case 1015:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedSystemSettingDataProvider";
                break;
            case 26:
            case 1016:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedRecommendDataProvider";
                break;
            case 27:
            case 1017:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedChildLockDataProvider";
                break;
            case 28:
            case 1020:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedNickNameDataProvider";
                break;
            case 29:
            case 1021:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserIconDataProvider";
                break;
            case 30:
            case 1022:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedShowNameDataProvider";
                break;
            case 31:
            case 1023:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserPhoneDataProvider";
                break;
            case 32:
            case 1024:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserGenderDataProvider";
                break;
            case 33:
            case 1025:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedHomeLinkDataProvider";
                break;
            case 34:
            case 1026:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserAddressDataProvider";
                break;
            case 37:
            case 1046:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserFamilyMember";
                break;
            case 40:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserHeightDataProvider";
                break;
            case 43:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedSingleFilmDataProvider";
                break;
            case 76:
            case 1067:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedScanCodeLoginDataProvider";
                break;
            case 139:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedMealOrderDataProvider";
                break;
            case 140:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedAllMealOrderDataProvider";
                break;
            case 141:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedMealOrderedDataProvider";
                break;
            case 142:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedVipContentDataProvider";
                break;
            case 143:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedOrderSingleDataProvider";
                break;
            case 1019:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedConfirmPswDataProvider";
                break;
            case 1029:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedAddMemberDataProvider";
                break;
            case 1030:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedTimeSetDataProvider";
                break;
            case 1031:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedPswSetDataProvider";
                break;
            case 1032:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedIdVerifyDataProvider";
                break;
            case 1033:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedPayRestrictDataProvider";
                break;
            case 1034:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedPswModifyDataProvider";
                break;
            case 1035:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedForgetPswDataProvider";
                break;
            case 1036:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedOriginPswDataProvider";
                break;
            case 1037:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedNewPswDataProvider";
                break;
            case 1039:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedRecommedOptionDataProvider";
                break;
            case 1042:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserOriginPswDataProvider";
                break;
            case 1043:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserNewPswDataProvider";
                break;
            case 1044:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserConfirmPswDataProvider";
                break;
            case 1045:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUsePswProvider";
                break;
            case 1047:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedUserMore";
                break;
            // 1048, 1049 and 1051 name the common menu provider explicitly. Together with 3, 5, 6
            // and 7, they are exactly the ids for which getMenuListByDataId has an mOpApp builder.
            case 1048:
                className = "com.melsadex.join.homed.stb.user.data.menu.HomedMenuCommonProvider";
                break;
            case 1049:
                className = "com.melsadex.join.homed.stb.user.data.menu.HomedMenuCommonProvider";
                break;
            case 1051:
                className = "com.melsadex.join.homed.stb.user.data.menu.HomedMenuCommonProvider";
                break;
            case 1061:
                className = "com.melsadex.join.homed.stb.user.data.homed.HomedCustomRouteConfigDataProvider";
                break;
            case 1063:
                className = "com.melsadex.join.homed.stb.user.data.weightscale.WeightScaleListMenu";
                break;
            // Codes 2001 to 2010 resolve to setting, player and device classes; 2006 to 2008 lie
            // in a player package outside user.data.
            case 2001:
                className = "com.melsadex.join.homed.stb.user.data.menu.SettingMenuInfo";
                break;
            case 2002:
                className = "com.melsadex.join.homed.stb.user.data.setting.SettingContentInfo";
                break;
            case 2003:
                className = "com.melsadex.join.homed.stb.user.data.menu.SettingSecondMenuInfo";
                break;
            case 2004:
                className = "com.melsadex.join.homed.stb.user.data.setting.SettingSecondContentInfo";
                break;
            case 2005:
                className = "com.melsadex.join.homed.stb.user.data.setting.SettingSecondContentInfo_0";
                break;
            case 2006:
                className = "com.melsadex.join.homed.player.dvb.AuthorizationContentInfo";
                break;
            case 2007:
                className = "com.melsadex.join.homed.player.dvb.EcmMonitorContentInfo";
                break;
            case 2008:
                className = "com.melsadex.join.homed.player.dvb.EmmMonitorContentInfo";
                break;
            case 2009:
                className = "com.melsadex.join.homed.stb.user.data.setting.SettingSecondContentInfo_1";
                break;
            case 2010:
                className = "com.melsadex.join.homed.stb.user.data.device.match.DeviceMatchConfigMenu";
                break;
            // Any other code, including 0 and negatives, falls back to the common menu provider.
            // So only the empty-case group above yields null before the hook.
            default:
                className = "com.melsadex.join.homed.stb.user.data.menu.HomedMenuCommonProvider";
                break;
        }
        // The chosen name, possibly null, is passed with the type to the app's hook. Whatever the
        // hook returns is what gets logged and returned, so the table above only supplies the
        // starting value.
        className = StbApp.sApp.mOpApp.hookUserCenterProviderClassName(type, className);
        Log.i(TAG, " getDataClassByType className :" + className + " ,type :" + type);
        return className;
    }

    /**
     * Appends menu entries for a data id to the caller's list instead of returning a new one.
     * Nothing is cleared first, so two calls on the same list add a found custom menu twice.
     */
    public static void getMenuListByDataId(int dataId, List<MenuLabel> mMenuList) {
        Log.i(TAG, " getMenuListByDataId dataId :" +dataId);
        // A custom menu stored under "id_" plus the id, e.g. "id_7", takes priority. When one is
        // present it is appended whole and the built-in builders are skipped, so mMenuList must be
        // non-null on this path.
        List<MenuLabel> jsonMenu = BusinessConfig.getCustomMenu("id_" + dataId);
        if (jsonMenu != null) {
            mMenuList.addAll(jsonMenu);
            return;
        }
        // Without a custom menu, only ids 3, 5, 6, 7, 1048, 1049 and 1051 reach an mOpApp builder,
        // which receives the same list. Any other id leaves the list as it was.
        switch (dataId) {
            case 3:
                StbApp.sApp.mOpApp.userCreateChildLockMenuList(mMenuList);
                break;
            case 7:
                StbApp.sApp.mOpApp.userCreateMoreMenuList(mMenuList);
                break;
            case 6:
                StbApp.sApp.mOpApp.userCreateMemberManageMenuList(mMenuList);
                break;
            case 5:
                StbApp.sApp.mOpApp.userCreatePswManageMenuList(mMenuList);
                break;
            case 1051:
                StbApp.sApp.mOpApp.userCreateChannelManageMenuList(mMenuList);
                break;
            case 1049:
                StbApp.sApp.mOpApp.userCreateAllSettingMenuList(mMenuList);
                break;
            case 1048:
                StbApp.sApp.mOpApp.userCreatePaymentRecordMenuList(mMenuList);
                break;
            default:
                break;
        }
    }
}
