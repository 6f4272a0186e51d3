/*
 * Holds the UI's texts as static strings that the theme may overwrite by field name, plus lookups
 * for texts kept in maps: keyed extra texts, per-language translations and messages for server
 * return codes. getExtString and getHomedRetMsg check the configured maps first and fall back to
 * BusinessConfig, so a configured entry wins over the default passed in. textWithIconFont turns
 * the small HTML that some of these strings carry into styled spans, using the theme's icon font
 * when it has one. setHtmlText and fitText are the two ways text from here reaches a TextView. All
 * state is static and is shared by every caller.
 */
package com.melsadex.join.homed.stb;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import cn.melsadex.android.text.HtmlParser;
import cn.melsadex.android.text.HtmlTagHandler;

import com.melsadex.join.homed.stbportal.ThemeManager;

import java.util.Map;

/**
 * The texts of the UI. Each public static field can be replaced by the theme ("stringConfig" and
 * the themed strings, set by field name); getExtString reads texts that have no field.
 */
public class StringConfig {

    /**
     * Texts without a field of their own, by key.
     */
    public static Map<String, String> sExtStrings;
    /**
     * Per language (e.g. "en"): the text for a Chinese original.
     */
    public static Map<String, Map<String, String>> sLangMap;
    /**
     * Per VOD type: the hint shown at the right of the VOD info bar.
     */
    public static Map<String, String> sVodPfRightInfoMap;
    /**
     * Per provider id: the provider text of the details page.
     */
    public static Map<String, String> sDetailsProviderTextMap;

    // ------------------------------------------------------------ portal
    public static String sAppLoading = "正在加载...";
    /**
     * Carries one %d placeholder for a count of seconds, so a replacing text needs the same single
     * integer placeholder for the number to appear.
     */
    public static String sAutoToLiveHint = "%d秒后进入直播";
    public static String sPortalNoDataMsg = "暂无栏目数据，请检查网络后重试";
    public static String sPortalNoUserMsg = "当前设备未绑定用户";
    public static String sPortalGetChannelFail = "获取频道信息失败";
    /**
     * Paired with sPortalRightMsg: one text for the first page edge and one for the last, each
     * replaceable on its own.
     */
    public static String sPortalLeftMsg = "已经是第一页了";
    public static String sPortalRightMsg = "已经是最后一页了";
    public static String sPortalMore = "更多";
    /**
     * Same text as sPortalSearchAll, but a separate field, so a theme that overrides one leaves
     * the other unchanged.
     */
    public static String sPortalWhole = "全部";
    public static String sPortalSearch = "搜索";
    public static String sPortalHotRank = "热播榜";
    public static String sPortalHotWord = "热门搜索";
    public static String sPortalLiveLooked = "大家都在看";
    public static String sPortalAllHistory = "全部历史";
    public static String sPortalColumnMgnt = "栏目管理";
    public static String sPortalCode = "门户编码";
    public static String sPortalSwitchBatch = "换一批";
    public static String sPortalSwitchNext = "下一个";
    public static String sPortalWatchSet = "集";
    public static String sPortalWatchStage = "期";
    public static String sPortalWatchTo = "观看至";
    public static String sPortalUpdateToCollect = "更新至第";
    public static String sPortalWatchCollectAll = "集全";
    public static String sPortalWatchStageComplete = "期全";
    public static String sPortalWatchNotEnough = "观看不足1分钟";
    public static String sPlentyProgMeetDemand = "海量节目，满足您的需求";
    public static String sEndLineHint = "已经到底了，按上键返回";
    public static String sBackToTopHint = "按返回键回到顶部";
    public static String sSwitchingUserData = "正在切换用户数据...";
    public static String sSwitchingToHead = "正在返回开头";
    public static String sModeSwitchTimeout = "模式切换超时，请稍后重试";
    /**
     * Carries one %s placeholder for the name of the mode switched to.
     */
    public static String sModeSwitchSuccessMsg = "已切换到%s";
    public static String sUserLoginTip = "请输入该用户的密码";

    // ------------------------------------------------------------ portal search, filters
    public static String sPortalSearchHint = "输入影片名称首字母搜索";
    public static String sPortalSearchHot = "热门推荐";
    public static String sPortalSearchNoMatch = "没有找到相关内容，为您推荐";
    public static String sPortalSearchAll = "全部";
    public static String sPortalSearchType = "类型";
    public static String sPortalSearchArea = "地区";
    public static String sPortalSearchTime = "年代";
    public static String sPortalSearchActor = "演员";
    public static String sPortalSearchSort = "排序";
    public static String sPortalSearchTariff = "资费";
    public static String sPortalSearchNewest = "最新";
    public static String sPortalSearchHottest = "最热";
    public static String sPortalSearchGood = "好评";
    public static String sPortalSearchFree = "免费";
    public static String sPortalSearchPay = "付费";
    public static String sPortalSearchDefaultShow = "默认";
    public static String sPortalKeyBoardT9 = "九宫格";
    public static String sPortalKeyBoardFull = "全键盘";
    public static String sPortalKeyBoardSmart = "智能键盘";
    public static String sPortalKeyBoardDel = "删除";
    public static String sPortalKeyBoardClear = "清空";
    public static String sNoMatchFilterResult = "没有符合条件的结果";
    public static String sListFilter = "筛选";
    /**
     * The spaces on both sides are part of the value, so a replacing text has to supply its own
     * spacing.
     */
    public static String sListTitleSeparator = " > ";
    public static String sListBtvTypeTitle = "分类回看";
    public static String sListBtvChannelTitle = "频道回看";

    // ------------------------------------------------------------ column management
    public static String sColumnMgmntTitle = "栏目管理";
    /**
     * Contains HTML font tags, so it shows coloured only when set through setHtmlText or
     * textWithIconFont; a plain TextView.setText shows the tags as literal characters.
     */
    public static String sColumnMgmntHint0_1 = "按<font color=\"#ff9900\">确认键</font>添加或移除栏目";
    public static String sColumnMgmntHint0_2 = "按<font color=\"#ff9900\">确认键</font>选中栏目后移动位置";
    public static String sAddOrRemove = "添加/移除";
    public static String sAddOrRemove_1 = "按<font color=\"#ff9900\">确认键</font>添加到我的栏目";
    public static String sAddOrRemove_2 = "按<font color=\"#ff9900\">确认键</font>从我的栏目移除";
    public static String sAdjustColumnByKey = "按方向键调整栏目位置";
    /**
     * Plain variant of sAdjustColumnPosition1_1; the two are separate fields, so a theme has to
     * override both to change this hint everywhere.
     */
    public static String sAdjustColumnPosition1 = "按确认键调整栏目位置";
    public static String sAdjustColumnPosition1_1 = "按<font color=\"#ff9900\">确认键</font>调整栏目位置";
    public static String sAdjustColumnPosition2 = "按方向键移动，按确认键完成";
    /**
     * Holds two coloured spans in one string; every font tag must stay closed, or the colour runs
     * on into the following text.
     */
    public static String sAdjustColumnPosition2_1 = "按<font color=\"#ff9900\">方向键</font>移动，按<font color=\"#ff9900\">确认键</font>完成";
    public static String sResetIxt = "恢复默认";

    // ------------------------------------------------------------ live
    public static String sNoChannel = "暂无频道";
    public static String sNoFavChannel = "您还没有收藏频道";
    public static String sLiveChannelDefaultMsg = "频道信号中断，请稍后再试";
    public static String sLiveChannelEmptyMsg = "频道列表为空";
    public static String sLiveChannelLocked = "该频道已加锁";
    public static String sLiveChannelNotPurchased = "您尚未订购该频道";
    public static String sLiveChildLockTips = "请输入童锁密码解锁频道";
    public static String sLiveChildLockSetFailTips = "设置频道锁失败";
    public static String sLiveEpgNoBtv = "该节目暂无回看";
    public static String sLiveEpgGroupNameForSetting = "频道设置";
    public static String sLiveError5252 = "频道暂时无法播放";
    public static String sLiveFavMenuName = "收藏";
    /**
     * Same text as sLiveFavMenuName, but kept as its own field so the favourite and non-favourite
     * menus can be renamed separately.
     */
    public static String sLiveNoFavMenuName = "收藏";
    public static String sLiveSwitchBegin = "从头播放";
    public static String sLiveSwitchShift = "进入时移";
    public static String sLiveChListLeftLabel = "分组";
    public static String sLiveChListRightLabel = "频道";
    public static String sLivePfFullScreen = "全屏";
    public static String sLivePfFromBegin = "从头看";
    public static String sLivePfRecommends = "推荐";
    public static String sLivePfFavorite = "收藏";
    public static String sLivePfHaveFavorite = "已收藏";
    public static String sLivePfSearch = "搜索";
    public static String sLivePfVideoRatio = "画面比例";
    public static String sLivePfChannelLists = "频道列表";
    public static String sLivePfChildLock = "童锁";
    public static String sLivePfSpeedTest = "网速测试";
    public static String sLivePfSoundTrack = "声道";
    public static String sLivePfAudioMode = "音效";
    public static String sLivePfBackToHome = "返回首页";
    public static String sLivePfChooseSeries = "选集";
    public static String sLivePfChooseStates = "选期";
    public static String sLivePfStereo = "立体声";
    public static String sLivePfLeft = "左声道";
    public static String sLivePfRight = "右声道";
    public static String sLivePfAuto = "自动";
    public static String sCatchUpLive = "已追上直播";
    public static String sNotTimeShiftChannel = "该频道不支持时移";
    public static String sNotBookTimeShift = "时移节目不能预约";
    public static String sFailedToTimeShift = "进入时移失败";
    public static String sBackToStartPoint = "已回到时移起点";
    public static String sBackToEndPoint = "已到达时移终点";
    /**
     * Carries one %s placeholder for the name of the booked item.
     */
    public static String sAlreadyBooked = "已预约%s";
    public static String sWhetherplay = "您预约的节目即将开始，是否观看?";
    public static String sDvbSignalLost = "信号中断，请检查线路";
    public static String sEmptyChannelListAndSearch = "频道列表为空，请搜索频道";
    public static String sIPTV1005 = "网络异常，请稍后重试";
    public static String sMediaRestrictedHint = "该节目受限，无法播放";
    public static String sChildLockPlayTimeoutHint = "今日观看时间已用完";

    // ------------------------------------------------------------ VOD player
    public static String sVodOffline = "网络连接已断开，请检查网络";
    public static String sVodError404 = "节目不存在或已下线";
    public static String sVodError460 = "节目播放鉴权失败";
    public static String sVodError461 = "节目未订购";
    public static String sVodError462 = "节目已过期";
    public static String sVodError463 = "节目暂不能播放";
    public static String sVodError463_453 = "该节目在当前区域暂不能播放";
    public static String sVodError465 = "播放终端数已达上限";
    public static String sVodError5250_21 = "节目源异常，请稍后重试";
    public static String sVodError5250_22 = "节目源连接超时";
    public static String sVodError5250_23 = "节目源不存在";
    public static String sVodError5250_31 = "播放数据异常";
    public static String sVodError5250_32 = "播放解码异常";
    public static String sVodNotPurchased = "您尚未订购该节目";
    public static String sVodTrialEnd = "试看结束，订购后观看完整节目";
    public static String sVodPreviewWatch = "试看中，按确认键订购";
    public static String sVideoPortalPreviewWatch = "试看中";
    public static String sPreviewOkWatchAll = "按确认键观看完整版";
    public static String sTryWatch = "试看结束";
    /**
     * HTML text like the column hints, meant for setHtmlText rather than a plain setText.
     */
    public static String sVodPauseCloseAdHint = "按<font color=\"#ff9900\">返回键</font>关闭广告";
    public static String sVodProgramList = "节目单";
    public static String sVodNotInterested = "不感兴趣";
    public static String sVodPfFullScreen = "全屏";
    public static String sVodPfFromBegin = "从头看";
    public static String sVodPfRecommends = "推荐";
    public static String sVodPfFavorite = "收藏";
    public static String sVodPfHaveFavorite = "已收藏";
    public static String sVodPfAfterPlay = "追剧";
    public static String sVodPfAfterPlaying = "已追剧";
    public static String sVodPfSearch = "搜索";
    public static String sVodPfVideoRatio = "画面比例";
    public static String sVodPfVideoRate = "清晰度";
    public static String sVodPfChildLock = "童锁";
    public static String sVodPfSpeedTest = "网速测试";
    public static String sVodPfStarOnly = "只看TA";
    public static String sVodPfSkipBeginEnd = "跳过片头片尾";
    public static String sVodPfSkip = "跳过";
    public static String sVodPfNoSkip = "不跳过";
    public static String sVodPfSoundTrack = "声道";
    public static String sVodPfAudioMode = "音效";
    public static String sVodPfPlaySpeed = "倍速";
    public static String sVodPfChooseSeries = "选集";
    public static String sVodPfChooseStates = "选期";
    public static String sVodPfNextVideo = "下一集";
    public static String sVodPfNextQi = "下一期";
    public static String sVodPfStereo = "立体声";
    public static String sVodPfLeft = "左声道";
    public static String sVodPfRight = "右声道";
    public static String sVodPfAuto = "自动";
    public static String sVideobuffering = "正在缓冲...";
    public static String sOkFullScreen = "按确认键全屏观看";
    public static String sContiuneWatch = "继续观看";
    public static String sExitConfirm = "确认退出";
    public static String sExitCancel = "取消";
    public static String sCloseAd = "关闭广告";
    public static String sParentsControlPressOk = "家长控制中，按确认键输入密码";

    // ------------------------------------------------------------ VOD details
    public static String sVodDetailDI = "第";
    public static String sVodDetailType = "类型：";
    public static String sVodDetailArea = "地区：";
    public static String sVodDetailDirector = "导演：";
    public static String sVodDetailStarring = "主演：";
    public static String sVodDetailCompere = "主持人：";
    public static String sVodDetailGuest = "嘉宾：";
    public static String sVodDetailPremiere = "首播：";
    public static String sVodDetailTotalTime = "时长：";
    public static String sVodDetailCollects = "集数：";
    public static String sVodDetailStages = "期数：";
    public static String sVodDetailScoreUnit = "分";
    public static String sVodDetailNoData = "暂无数据";
    public static String sVodDetailAllScreen = "全屏播放";
    public static String sVodDetailFullscreenWatch = "全屏观看";
    public static String sVodDetailShare = "收藏";
    public static String sVodDetailShared = "已收藏";
    public static String sVodDetailAfterPlay = "追剧";
    public static String sVodDetailAfterPlaying = "已追剧";
    public static String sVodDetailGiveALike = "点赞成功";
    public static String sVodDetailGIveAHate = "点踩成功";
    public static String sVodDetailTryWatchOverTip = "试看已结束，订购后继续观看";
    public static String sVodDetailLineAd = "广告";
    public static String sVodDetailOriginal = "原画";
    public static String sVodDetailSHD = "超清";
    public static String sVodDetailHD = "高清";
    public static String sVodDetailSD = "标清";
    public static String sVodDetailLD = "流畅";
    public static String sVODDetailTrailer = "预告片";
    public static String sVODDetailCollectList = "剧集列表";
    public static String sHomedRecommendRelate = "相关推荐";
    public static String sHomedYouLike = "猜你喜欢";
    public static String sHomedStarList = "明星";
    public static String sHomedSubjectList = "专题";
    public static String sDetailsProviderHint = "内容提供：";
    public static String sCollectSuccess = "收藏成功";
    public static String sCancelCollectSuccess = "已取消收藏";
    public static String sFindCollectProgram = "可在个人中心-我的收藏中找到";
    public static String sClickFavSuccess = "点赞成功";
    public static String sCancelFavSuccess = "已取消点赞";
    public static String sClickStepSuccess = "点踩成功";
    public static String sCancelStepSuccess = "已取消点踩";
    public static String sHomedBackToHome = "返回首页";
    public static String sHomedHourUnit = "小时";
    public static String sHomedMinuteUnit = "分钟";
    public static String sHomedMinuteUnit2 = "分";
    public static String sHomedOneHourAndAHalf = "1.5小时";
    public static String sHomedTimeToSee = "看点";
    public static String sHour = "小时";

    // ------------------------------------------------------------ user centre
    public static String sUserMenuHint = "按<font color=\"#ff9900\">菜单键</font>删除记录";
    public static String sUserExitDeleteHint = "按<font color=\"#ff9900\">返回键</font>退出删除";
    public static String sDelSingleContent = "删除单条";
    public static String sClearAllContent = "清空全部";
    public static String sNoWatchHistory = "您还没有观看记录";
    public static String sNoCollectionFilm = "您还没有收藏影片";
    public static String sNoFollowStar = "您还没有关注明星";
    public static String sNoBookProgram = "您还没有预约节目";
    public static String sNoneSetMeal = "暂无套餐";
    public static String sNoPortalStyle = "暂无可选门户风格";
    public static String sNoShoppingRecord = "暂无购物记录";
    public static String sNnOnLineDevice = "暂无在线设备";
    public static String sNickNameNull = "昵称不能为空";
    public static String sNickNameRepeat = "昵称已存在";
    public static String sPswFormatHint = "请输入6位数字密码";
    public static String sSetNewPwd = "设置新密码";
    public static String sInputPwd = "请输入密码";
    public static String sInputPwdUnlock = "请输入密码解锁";
    public static String sInputParentsPwd = "请输入家长密码";
    public static String sParentsPwd = "家长密码";
    public static String sChildLockForgotPwdHint = "忘记密码请联系客服重置";
    /**
     * Same text as sChildLockForgotPwdHint under a second field name; a theme override of one
     * leaves the other unchanged.
     */
    public static String sChildLockFogotPwdHint = "忘记密码请联系客服重置";
    /**
     * Carries one %s placeholder for what the recommendation is based on.
     */
    public static String sYouMayLike = "根据您喜欢的%s推荐";
    public static String sYouCompany = "陪伴您";
    public static String sEncounter = "相遇";
    public static String sWhatNotPrecise = "推荐不准确?";
    public static String sSwitchAnotherGroup = "换一组";
    public static String sVideoType = "影视";
    /**
     * The zero case is its own text rather than sTotalStatisticFloat formatted with zeros, so both
     * need overriding to change the wording.
     */
    public static String sTotalStatistic0 = "累计充值0元，累计消费0元";
    /**
     * Carries two %.2f placeholders, recharge first and spend second; String.format needs
     * floating-point arguments here, because an int or long for %.2f throws
     * IllegalFormatConversionException.
     */
    public static String sTotalStatisticFloat = "累计充值%.2f元，累计消费%.2f元";
    public static String sMealOrderHallTitle = "套餐订购";
    public static String sMealHallUserManagerTitle = "用户管理";
    public static String sAccountActivateHint = "请激活您的账户";
    public static String sAccountAlreadyBindBank = "已绑定银行卡";
    /**
     * Seven entries starting with Sunday, so a Calendar.DAY_OF_WEEK value (SUNDAY is 1) needs 1
     * subtracted to give its index.
     */
    public static String[] sWeekTwoWords = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    // ------------------------------------------------------------ payment and shop
    public static String sPaySuccess = "支付成功";
    public static String sPayFailed = "支付失败";
    public static String sPayNoPriceInfo = "暂无价格信息";
    public static String sBuyInstantly = "立即订购";
    public static String sAutoBuyHint = "到期自动续订，可随时取消";
    public static String sWechatScanPay = "微信扫码支付";
    public static String sFailedGenerate2DCode = "二维码生成失败";
    public static String sPkgPayPhoneHint1 = "请输入手机号码";
    public static String sPkgPayPhoneHint2 = "用于接收订购通知";
    public static String sPkgPayPhoneHint3 = "手机号码：";
    public static String sPkgPayPhoneHint4 = "按确认键提交";
    public static String sCartAddSuccess = "已加入购物车";
    public static String sCartAddFailed = "加入购物车失败";
    public static String sCartCantDecrease = "数量不能再减少了";

    /**
     * Passes null as the fallback, so a key found in neither map yields whatever
     * BusinessConfig.getExtOption returns for a null default.
     */
    public static String getExtString(String key) {
        return getExtString(key, null);
    }

    /**
     * A text by key: the theme's ext strings, then the business ext options, then defValue.
     */
    public static String getExtString(String key, String defValue) {
        // containsKey rather than a null check on get, so a key that the theme maps to null
        // returns null and does not fall through to the business options.
        if (sExtStrings != null && sExtStrings.containsKey(key)) {
            return sExtStrings.get(key);
        }
        // Only reached when sExtStrings is unset or lacks the key; defValue is handed on and used
        // only if BusinessConfig has no entry either.
        return BusinessConfig.getExtOption(key, defValue);
    }

    /**
     * The text for origin in the given language, or defValue.
     */
    public static String getLanString(String lang, String origin, String defValue) {
        // A null language, or no language map loaded yet, goes straight to defValue.
        if (lang != null && sLangMap != null) {
            Map<String, String> map = sLangMap.get(lang);
            // A missing language and a missing origin both end in defValue; for example, lang "en"
            // with origin "全部" returns the English entry only if the "en" map holds that key.
            if (map != null && map.containsKey(origin)) {
                return map.get(origin);
            }
        }
        return defValue;
    }

    /**
     * The message for a Homed ret code: the configured mapping, then the configured error message,
     * then the server's own message.
     */
    public static String getHomedRetMsg(long ret, String retMsg) {
        String key = String.valueOf(ret);
        // The fallback is built before the lookup: for ret 9021 with an empty retMsg it becomes
        // "错误码：9021", and with a non-empty retMsg it is that text unchanged.
        String msg = BusinessConfig.getErrorMsg(key, TextUtils.isEmpty(retMsg) ? "错误码：" + ret : retMsg);
        // The result of getErrorMsg is the default of this lookup, so a message mapping for the
        // key replaces even a configured error message.
        return BusinessConfig.getMessageMapping(key, msg);
    }

    /**
     * Html text (font color, size, the "iconfont" face) as spans.
     */
    public static CharSequence textWithIconFont(String html) {
        // Null in gives null out, which setHtmlText passes on to clear the view.
        if (html == null) {
            return null;
        }
        // With no '<' and no '&' there can be no tag or entity, so the String is returned without
        // parsing and without any spans; for example, "更多" comes back as the same object.
        if (html.indexOf('<') < 0 && html.indexOf('&') < 0) {
            return html;
        }
        // Both the theme and its "font_icons" font may be absent; the text is still parsed for
        // colours and sizes, just without the icon face.
        Typeface icons = ThemeManager.mainTheme != null ? ThemeManager.mainTheme.getFont("font_icons") : null;
        HtmlTagHandler handler = new HtmlTagHandler();
        if (icons != null) {
            // Registers the theme font under the face name "iconfont", which is the name the HTML
            // has to use to pick it.
            handler.typeface(new HtmlTagHandler.SimpleTypeFaceProvider("iconfont", icons));
        }
        return HtmlParser.fromHtml(html, handler);
    }

    /**
     * A null view is ignored. A CharSequence goes through toString first, so any spans it already
     * carries are dropped and only its markup is parsed again.
     */
    public static void setHtmlText(TextView tv, CharSequence html) {
        if (tv == null) {
            return;
        }
        tv.setText(html == null ? null : textWithIconFont(html.toString()));
    }

    /**
     * Sets text in the largest size from maxDp down to minDp that fits widthDp.
     */
    public static void fitText(TextView tv, String text, int maxDp, int widthDp, int minDp) {
        // The text is set before sizing, so the view shows it even at the size it had before; only
        // the size changes below.
        tv.setText(text);
        // Measures with a copy of the view's paint, so trying sizes does not resize the view's
        // text before the final size is chosen.
        Paint paint = new Paint(tv.getPaint());
        // Width and sizes are converted to pixels with the same StbApp.dp2px, so the measured
        // width and the limit are in the same unit.
        int width = StbApp.dp2px(widthDp);
        int size = maxDp;
        // When maxDp is not above minDp the loop never runs and maxDp is used. For example, maxDp
        // 24, minDp 18, with text that first fits at 21: 24, 23 and 22 are too wide, 21 fits and
        // breaks the loop.
        while (size > minDp) {
            paint.setTextSize(StbApp.dp2px(size));
            // Null text breaks at once and keeps maxDp. If nothing fits, size falls to minDp and
            // the loop ends without measuring it, so the text may still be wider than widthDp.
            if (text == null || paint.measureText(text) <= width) {
                break;
            }
            size--;
        }
        // The size is already in pixels, so it is set with COMPLEX_UNIT_PX; setting it in dp would
        // scale it a second time. tv must not be null, since it is used without a check.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, StbApp.dp2px(size));
    }
}
