package com.melsadex.join.homed.stb.videoportal;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.manager.impl.BaseStationManagerImpl;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.VodBussinessUtils;

import java.util.ArrayList;
import java.util.List;

public class DataProviderHomed extends DataProviderFragment {

    static public class MenuTreeItem extends BaseTreeItem {
        public MenuLabel menuLabel;

        public MenuTreeItem(MenuLabel label, List<MenuLabel> child) {
            menuLabel = label;
            // Both id and name come from the label name, so labels with the same name share an id.
            id = menuLabel.name;
            name = menuLabel.name;
            // Children are built one level deep, since each child label gets null children. With a
            // null child list, children is left unset.
            if (child != null) {
                children = new ArrayList<>();
                for (MenuLabel item : child) {
                    children.add( new MenuTreeItem(item, null));
                }
            }
        }
    }

    static public class HomedTreeBlockItem extends BaseTreeItem {
    	public RespPatchwalList.BlockItem blockItem;
    	public Program mProgram;
    	
        public HomedTreeBlockItem(Program program) {
        	mProgram = program;
        	id = String.valueOf(program.id);
        	name = program.name;
        	
        }
        public HomedTreeBlockItem(RespPatchwalList.BlockItem block) {
        	blockItem = block;
        	// Block items take their id and name from the sub-block fields, not from the list
        	// contents.
        	id = String.valueOf(blockItem.sub_id);
        	name = blockItem.sub_name;
        }
    }
    static public class HomedUserItem extends BaseMediaItem {
        public User user;

        public HomedUserItem(User userValue) {
            user = userValue;
            name = user.getDisplayName(BusinessConfig.sUserDisplayName);
            id = String.valueOf(user.user_id);
        }

        @Override
        public String getImgUrl(String... args) {
            // The icon is looked up by the first argument, so args needs at least one element
            // whenever icon_url is set.
            if (user.icon_url != null && args != null) {
                return  user.icon_url.get(args[0]);
            }
            return super.getImgUrl(args);
        }
    }

    static public class HomedActorItem extends BaseMediaItem {
        public BaseMedia.StarTimeSequence starTimeSequence;

        // The given id is not used; a random one is generated instead.
        public HomedActorItem(String actorName, String actorId) {
            name = actorName;
            id = String.valueOf(Math.random() * 999 + 1);
        }

        public HomedActorItem() {
        }
    }

    static public class HomedPriceItem extends BaseMediaItem {
        PriceItem.Price price;

        public HomedPriceItem(PriceItem.Price priceValue) {
            price = priceValue;
            name = priceValue.price_name;
            id = priceValue.price_id;
        }

        public HomedPriceItem() {

        }
    }

    @Override
    public void startShiftPlay(final boolean isFromHead) {
    	Log.d(TAG, "restartShiftPlay");
    	
    	// Only a Homed media item whose program has is_tstv == 0 is rejected here; any other
    	// active item goes on to the channel lookup.
    	if( activeMediaItem != null && activeMediaItem instanceof DataUtils.HomedMediaItem) {
            DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) activeMediaItem;
            if (hi.program.is_tstv == 0) {
            	Log.d(TAG, "restartShiftPlay is not shiftChannel");
                Messager.show("非时移频道", 3000);
                return;
            }
    	}
    	
    	// This is set before the null checks below, so it keeps the new value even when the method
    	// returns early.
    	isShiftFromHead = isFromHead;
    	
    	if( mDataSourceManager == null || activeMediaItem == null) return;

    	final AbsChannel channel = mDataSourceManager.getChannelSource().getChannelByID(activeMediaItem.id);
    	if( channel == null ) return;

        mDataSourceManager.getBusinessSource().requestChannelShift(channel, new BussinessDataSource.ChannelShiftCallback() {
            @Override
            public void callBack(boolean isSuccess, Channel item) {
            	Log.d(TAG, "restartShiftPlay isSuccess:" + isSuccess );
                if (isSuccess) {
                    AbsEPGEvent event = mDataSourceManager.getEpgSource().getPresentEvent(channel);
                    // The channel's shift data is refreshed from the response before the shift URL
                    // is built. tstv_url is replaced only by a non-empty list, but the token and
                    // chnl_id are always copied.
                    if( item != null ) {
	                	activeMediaItem.iframe_url = item.iframe_url;
	                	if( channel instanceof HomedChannel ) {
	                		if( item.tstv_url != null && item.tstv_url.size() > 0 ) {
		                		((HomedChannel) channel).homedChannel.tstv_url = item.tstv_url;
	                		}
	                		((HomedChannel) channel).homedChannel.shift_play_token = item.shift_play_token;
	                		((HomedChannel) channel).homedChannel.chnl_id = item.chnl_id;
	                	}
                    }
                    long starttime = 0, endtime = 0;
                    
                	
                    if( isFromHead ) {
                    	// A head shift needs the present event's end time. Without it the callback
                    	// returns without touching isShiftMode or sending a play message.
                    	if( event == null ) {
                            LogHelper.e(TAG+"can't find current program at head shift");
                    		return;
                    	}
                    	endtime = event.getEndTime();
                    }
                	else
                    	starttime = System.currentTimeMillis() - BaseStationManagerImpl.VEDIO_DISTANCE_LIVE;
                	
                    Log.d(TAG, "restartShiftPlay start:" + starttime + ",end:" + endtime );

                    // The URL is built from the first start/end pair. From the head that is (0,
                    // end of the present event). Otherwise it is (now minus VEDIO_DISTANCE_LIVE,
                    // 0).
                    String url = mDataSourceManager.getBusinessSource().getShiftPlayURL(HomedDataManager.getVodType(), channel, starttime, endtime);
                    // Both values are reassigned after the URL is built and are used only for the
                    // query parameters. From the head they become the present event's start and
                    // end; otherwise both become 0.
                    if( isFromHead ) {
                    	if( event != null ) {
                        	starttime = event.getStartTime();
                        	endtime = event.getEndTime();
                    	} else
                    		starttime = endtime = 0;
                    } else
                    	starttime = endtime = 0;
                	
                	
                    // With no shift URL, both shift flags are cleared and the live URL is sent
                    // through the same message 3 instead, so playback falls back to live.
                    if( TextUtils.isEmpty(url) ) {
                    	Log.d(TAG, "restartShiftPlay url is null:");
                        isShiftMode = false;
                        isShiftFromHead = false;
                        String lurl = getLiveUrlByScheme(channel);
                        uiHandler.obtainMessage(3, lurl).sendToTarget();
                        return;
                    } else {
    		            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
    		            
    		            // A time of 0 is sent as the literal "0", so a live-offset shift sends
    		            // starttime=0 and endtime=0.
    		            String bt = starttime != 0 ? TimeHelper.getStartModeShiftTime(starttime) : "0";
    		            String et = endtime != 0 ? TimeHelper.getStartModeShiftTime(endtime) : "0";
    		            uriBuilder.appendQueryParameter("starttime", bt);
    		            uriBuilder.appendQueryParameter("endtime", et);
    		            url = uriBuilder.build().toString();
                    }
                    Log.d(TAG, "restartShiftPlay url:" + url );
                    
                    // isShiftMode is set only after a non-empty URL has been built; message 5 goes
                    // to the callback only on this path.
                    isShiftMode = true;
                    uiHandler.obtainMessage(3, url).sendToTarget();
	                if (dataProviderCallback != null) {
	                    dataProviderCallback.onDataMessage(5);
	                }
	                
                } else {
                    isShiftMode = false;
                }
            }
        });
    }

    @Override
    public boolean isTypeWithSubject(BaseMediaItem item) {
        // True when the item or its direct parent has type 32, 47, 48, 49 or 50. The parent must
        // be a BaseMediaItem whenever it is non-null.
        return
                item.type == 32 || (item.parentBaseItem!=null && ((BaseMediaItem)item.parentBaseItem).type == 32)
                || item.type == 47 || (item.parentBaseItem!=null && ((BaseMediaItem)item.parentBaseItem).type == 47)
                || item.type == 48 || (item.parentBaseItem!=null && ((BaseMediaItem)item.parentBaseItem).type == 48)
                || item.type == 49 || (item.parentBaseItem!=null && ((BaseMediaItem)item.parentBaseItem).type == 49)
                 || item.type == 50 || (item.parentBaseItem!=null && ((BaseMediaItem)item.parentBaseItem).type == 50);
    }
    @Override
    public void openItem(final BaseItem item, VideoSurface videoSurface) {
    	LogHelper.i(TAG+" openItem item:"+item+" ,videoSurface:"+videoSurface+",durtion:"+(videoSurface!=null?videoSurface.getDuration():0L));
        if (item instanceof DataUtils.HomedMediaItem) {
            final DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) item;
            if(hi.type == 2 || hi.type == 4) {
                if (!BusinessConfig.sAppUINewPerform) {
                    // Positions are saved in seconds, for example 125400 ms becomes 125.
                    VodBussinessUtils.saveOffTime(hi.videoId, videoSurface.getCurrentPosition()/1000, videoSurface.getDuration()/1000);
                } else {
                    syncOffTime(videoSurface);
                }

                // A series header is a program whose series_id equals its own id and that has more
                // than one episode. It opens the episode list instead of playing.
                if(hi.program.series_id > 0 && hi.program.series_num > 1 && hi.program.series_id == hi.program.id){
                    // Clearing the cached seriesInfo makes showSeriesList work from a null value
                    // rather than a stale list.
                    if (BusinessConfig.sAppUINewPerform && hi.seriesInfo != null) {
                        hi.seriesInfo = null;
                    }
                    showSeriesList(hi);
                }else {
                    if (!BusinessConfig.sAppUINewPerform) {
                        startActivity(VideoPlayerActivity.getStartIntent(getActivity(), hi.program));
                        popNavStack();
                    } else {
                        setActiveMediaItem(hi);
                    }
                }
            }else {
                if (BusinessConfig.sEnableCollectV2) {
                    AppICHelper.me.playPa = 0;
                }

                if( !BusinessConfig.sAppUINewPerform ){
                    HomedDataManager.launch( getActivity(), hi.program);
                }else {
                    LogHelper.i(TAG + " openItem hi.relatedPersons:" + hi.relatedPersons + " ,hi.type :" + hi.type + " ,extType :" + hi.extType);

                    // An offset of 0 asks for today's hot events. For type 1, related persons are
                    // shown only when that list is non-empty; otherwise the item plays.
                    final int day_offset = 0;
                    final List<BaseItem> list = getOffsetToDayHotEvents(hi, day_offset, true);

                    if (hi.type == 1){
                        if (list != null && list.size() > 0) {
                            showRelatedPersonsData(hi, 0);
                        } else {
                            setActiveMediaItem(hi);
                        }
                    } else if (hi.extType == 2 && hi.relatedPersons != null && hi.relatedPersons.size() > 0){
                        showRelatedPersonsData(hi, 0);
                    }

                }
            }
        } else if (item instanceof DataUtils.HomedTreeItem) {
            DataUtils.HomedTreeItem ti = (DataUtils.HomedTreeItem) item;
            if( !BusinessConfig.sAppUINewPerform ){
                DataUtils.HomedTreeItem parent = (DataUtils.HomedTreeItem) activeTreeItem;
                PortalConfig.openMenu(getActivity(), parent.programType, ti.programType);
            }else {
                if (item.parentBaseItem instanceof DataUtils.HomedTreeItem){
                    DataUtils.HomedTreeItem parent = (DataUtils.HomedTreeItem) item.parentBaseItem;
                    PortalConfig.openMenu(getActivity(), parent.programType, ti.programType);
                }
            }
        } else if (item instanceof MenuTreeItem) {
            MenuTreeItem mi = (MenuTreeItem) item;

            // With navigation style 0, a type 1 label lists users. Any other label runs its click
            // intent, and does nothing when the intent is empty.
            if (naviStyle == 0 &&
                    mi.menuLabel.type == 1) {
                showUserList(mi);
                return;
            }
            if (!TextUtils.isEmpty(mi.menuLabel.clickIntent)){
                LocalIntentUtils.runIntentUri(getActivity(), Uri.parse(mi.menuLabel.clickIntent), getActivity());
            }
        } else if (item instanceof HomedUserItem) {
            final HomedUserItem ui = (HomedUserItem) item;
            // The current user goes to the user center. Switching to another user first needs the
            // child-lock check in mode 2 to pass.
            if( ui.user.user_id ==  HomedDataManager.getUserId() ) {
                Intent intent = EntryRouter.getUserCenter();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
                    @Override
                    public void onVerifyResult(boolean isVerify) {
                        if (isVerify) {
                            StbApp.sApp.switchUser(ui.user.user_name, null);
                            Messager.show(StringConfig.sSwitchingUserData, 2000);
                        }
                    }
                });
            }
        } else if (item instanceof HomedTreeBlockItem) {
        	// The navigation stack is saved before activeTreeItem is replaced, so going back can
        	// restore the previous view.
        	saveToNavStack();
            activeTreeItem = new BaseTreeItem();
            activeTreeItem.type = 3;
            activeTreeItem.name = item.name;
            
            // The block view has no sub-tree. Its combined list is exactly the playable media from
            // the block.
            currentTreeItemList = null;
            final List<BaseMediaItem> relatedMediaList = DataUtils.toMediaList(((HomedTreeBlockItem) item).blockItem.list);
            currentMediaList = DataUtils.filterPlayableMedia(relatedMediaList);
            currentCombinedList = new ArrayList<>();
            currentCombinedList.addAll(currentMediaList);
            uiHandler.sendEmptyMessage(2);
        } else if (item instanceof DataUtils.BarInfoMenuTreeItem) {
            LogHelper.i(TAG+" openItem BarInfoMenuTreeItem item:"+item);
            DataUtils.BarInfoMenuTreeItem menu = (DataUtils.BarInfoMenuTreeItem) item;
            LogHelper.i(TAG+" openItem BarInfoMenuTreeItem menu:"+menu.name+"--"+menu.datasource+"---"+menu.showlevel);
            if (!TextUtils.isEmpty(menu.item.intent) ){
                LocalIntentUtils.runIntentUri(getActivity(), Uri.parse(menu.item.intent), getActivity());
            } else {
            	// Under a subject-type parent, subject items are requested whatever the datasource
            	// value is.
            	if( menu.parentBaseItem!=null && menu.parentBaseItem instanceof DataUtils.BarInfoMenuTreeItem && isTypeWithSubject( (BaseMediaItem)menu.parentBaseItem) )
            		requestSubjectItems(menu);
            	else
	            	if(menu.datasource == 1){
	                    showMenuLevel2Data(menu);
	                }else {
	                    switch (menu.item.type) {
	                        case 27:
	                            showMediaActorsList((BaseMediaItem) item);
	                            break;
	                        case 28:
	                            showNetUpdatesList( (BaseMediaItem) item);
	                            break;
	                        case 26:
	                            Messager.show("数据获取失败", 1500);
	                            break;
	                        case 4:
	
	                            setFavorite(activeMediaItem, !activeMediaItem.isFavorite);
	                            break;
	                        case 2:
	                            showSeriesList( (DataUtils.HomedMediaItem)activeMediaItem);
	                            break;
	
	                        case 3:
	                        case 29:
	                        case 33:
	                        case 40:
	                        case 41:
	                        case 52:
	                            // In click mode 1 the menu is handed to the callback as message 6
	                            // instead of being shown here.
	                            if(BusinessConfig.sMenuListOnclickModeInAppUINewPerform ==1){
	                                if (dataProviderCallback != null) {
	                                    dataProviderCallback.onDataMessage(6, item);
	                                }
	                            }else
	                                showRecommends( menu);
	                            break;
	                            
	                        case 42:
	                            requestRelatedSeries(menu);
	                            break;
	                        case 32:
	                        case 47:
	                        case 48:
	                        case 49:
	                        case 50:
	                            showMenuLevel2Data(menu);
	                            break;
	                        default:
	                            break;
	                    }
	                }
            }
        } else if (item instanceof HomedActorItem){
            getStarVideo((BaseMediaItem)item);
        } else if (item instanceof HomedPriceItem) {
            if(dataProviderCallback !=null){
               dataProviderCallback.onDataMessage(7);
            }
        }
    }

    @Override
    public void syncOffTime(final VideoSurface videoSurface ,final  BaseMediaItem mediaItem ,long offtime ) {
        if (videoSurface == null) {
            return;
        }

        if(mediaItem != null && (mediaItem.type == 2 || mediaItem.type == 4)){
            String videoid = mediaItem.videoId;
            if(TextUtils.isEmpty(videoid)){
                // Falls back to the item id when videoId is empty.
                videoid = mediaItem.id;
            }

            // The breakpoint is in seconds, taken from the player position unless a positive
            // offtime is given. The overload passes -1 to use the player position.
            long breakpoint = videoSurface.getCurrentPosition() / 1000;
            if(offtime > 0) breakpoint = offtime;

            LogHelper.i(TAG+" syncOffTime breakpoint:"+breakpoint+"---"+mediaItem.duration+" ,offtime:"+offtime);

            // The local save always happens. The server-side sync runs only for a breakpoint above
            // 0.
            VodBussinessUtils.saveOffTime(videoid, breakpoint, videoSurface.getDuration() / 1000);
            // sync the current play position
            if(breakpoint > 0) homedSetOfftime(breakpoint, mediaItem);
        }
    }


    @Override
    public void syncOffTime(VideoSurface videoSurface) {
        syncOffTime(videoSurface , activeMediaItem, -1);
    }
}
