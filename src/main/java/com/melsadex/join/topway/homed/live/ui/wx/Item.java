/*
 * A menu entry with a type code, a label and optional sub-items. It can also hold an app property
 * whose stored value cycles through propValues and is shown through the entry at the same index in
 * displayValues.
 */
package com.melsadex.join.topway.homed.live.ui.wx;

import com.melsadex.join.homed.stb.util.BeanFactory;

import java.util.List;

public class Item {
	public int type;
	public String name;
	public List<Item> items;
	public boolean onlineOnly;
	public String url;
	public String intent;
	public boolean checkMark;
	public String appProp;
	public List<String> propValues;
	public List<String> displayValues;
	/**
	 * Looks up the stored value's index. An unknown value is reset to propValues' first entry, and
	 * displayValues[0] is shown. This needs displayValues at least as long as propValues, and an
	 * empty propValues throws.
	 */
	public String getAppPropDisplay(){
		if(appProp!=null&&propValues!=null&&displayValues!=null){
			int valIdx=propValues.indexOf(BeanFactory.sMe.getAppProp(appProp));
			if (valIdx==-1) {
				BeanFactory.sMe.setAppProp(appProp, propValues.get(0));
				valIdx=0;
			}
			return displayValues.get(valIdx);
		}
		// Without all three property fields, the plain name is the label.
		return name;
	}
	public String toNextAppProp(){
		if(appProp!=null&&propValues!=null&&displayValues!=null){
			int valIdx=propValues.indexOf(BeanFactory.sMe.getAppProp(appProp));
			// Adding the size keeps the index non-negative. With 3 values, index 2 gives
			// (3+2+1)%3=0 and wraps to the first. A value not in the list gives index -1, so
			// (3-1+1)%3=0, also the first.
			String nextValue=propValues.get((propValues.size()+valIdx+1)%propValues.size());
			BeanFactory.sMe.setAppProp(appProp, nextValue);
		}
		return getAppPropDisplay();
	}
	public Item(){}
	public Item(int type,String name){
		this.type=type;
		this.name=name;
	}
	/**
	 * Copies every field one by one. The three lists are shared with the original, not copied.
	 */
	@Override
	protected Item clone() {
		Item item=new Item();
		item.type=type;
		item.name=name;
		item.items=items; //注意浅复制副作用
		item.url=url;
		item.intent=intent;
		item.onlineOnly=onlineOnly;
		item.checkMark=checkMark;
		item.appProp=appProp;
		item.propValues=propValues;
		item.displayValues=displayValues;
		return item;
	}
	/**
	 * Codes for the type field, numbered 1 to 59 with each value distinct.
	 */
	public interface Type{
		int FROM_BEGIN=1;
		int CHOOSE_SERIES=2;
		int RECOMMENDS=3;
		int FAVORITE=4;
		int SEARCH=5;
		int VIDEO_RATIO=6;
		int CHNL_LIST=7;
		int CHILD_LOCK=8;
		int SPEED_TEST=9;
		int STAR_ONLY=10;
		int VIDEO_RATE=11;
		int SKIP_BEGIN_END=12;
		int SOUND_TRACK=13;
		int AUDIO_MODE=14;
		int BACK_TO_HOME=15;
		int BTV_LIST=16;
		int MIME=17;
		int AI_SHOP=18;
		int PICTURE_IN_PICTURE=19;
		int TOTAL_SERIES=20;
		int STATE_PLAY=21;
		int UI_EPG=22;
		int NO_FAV=23;					//不喜欢
		int SYSTEM_SETTING=24;			//系统设置
		int PLAY_RATE=25;				
		int FRIEND_LOOKED=26;
		int ACTORS_FRAME=27;			//演员表
		int NET_UPDATE=28;
		int FAV=29;
		int PRE_PLAY=30;
		int TYPE_LABEL=31;				//从标签看
		int TYPE_SUBJECT=32;			//用户自定义标签
		int NO_LONG_LOOKED=33;			//以后少推这类
		int PRAISE=34;					//查看赞
		int HISTORY_MEDIAS=35;		    //播放历史列表
		int PREV_VIEDO=36;
		int NEXT_VIEDO=37;
		int LIMIT_WATCH=38;				//设置防查看
		int DOWN_GRADE=39;
		int EVERYBODY_LOOK=40;			//跟大家一起看
		int RANK=41;					//排行榜
		int RELATE_SERIES=42;
		int HOT_VIDEO=43;
		int FAV_LABEL=44;
		int MEDIA_LABEL=45;
		int GUESS_FAV=46;
		int COMMON_LABEL_SUBJECT=47;
		int FAV_SUB_SUBJECT=48;			//用户订阅标签
		int FAV_PROVIDER_SUBJECT=49;	//用户收藏的内容提供商专题
		int FAV_STAR_SUBJECT=50;		//用户收藏的偶像专题
		int ACTOR_LIST=51;
		int SAME_SERIES=52;
		int OPEN_VIP=53;
		int VIP_PAY=54;
		int FORCE_FULLSCREEN=55;
		int TV_CHAT=56;
		int BLE_DEVICE=57;
		int SIGNAL_DETECT=58;
		int APP_PROP=59;

	}
}
