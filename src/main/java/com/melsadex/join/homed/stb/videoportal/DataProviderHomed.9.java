package com.melsadex.join.homed.stb.videoportal;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.fragment.FragmentHelper;
import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseRequest;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.application.weather.CityWeather;
import com.melsadex.join.homed.lib.data.application.weather.RespWeatherList2;
import com.melsadex.join.homed.lib.data.application.weather.Weather2;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.RespRelatedWorks;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.lib.data.score.RespPraise;
import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import java.util.ArrayList;
import java.util.List;

public class DataProviderHomed extends DataProviderFragment {

  public VideoPortalActivity getVideoActivity() {
    return (VideoPortalActivity) getActivity();
  }


  /**
   * Handles remote keys for the new-performance UI. A mapped key action always wins first. A true
   * result consumes the key. Left, right, rewind and fast-forward break out of the switch to the
   * shared bottom-menu step at the end. Any other unhandled key returns false, so
   * afterFragmentOnKeyDown runs its own switch.
   */
  public boolean toDoNewKeycodeAction(int keyCode, KeyEvent event) {   //处理演示版新增遥控器事件
    if (KeyConfigManager.get().executeMappedKeyAction(this, 0, event)) {
      LogHelper.i(TAG + " toDoNewKeycodeAction onKeyDown execute config event");
      return true;
    }
    VideoPortalActivity vp = getVideoActivity();
    FragmentHelper fHelper = vp.getFragmentHelper();
    switch (keyCode) {
      case KeyEvent.KEYCODE_ESCAPE: {
        Intent intent1 = EntryRouter.getHostedEntry("video_portal_home");
        intent1.putExtra("focus_label", activeTreeItem.id);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent1);
        return true;
      }
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
        if (activeMediaItem != null && activeMediaItem instanceof DataUtils.HomedMediaItem) {
          DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) activeMediaItem;
          LogHelper.i(TAG + " toDoNewKeycodeAction content_type：" + hi.program.content_type);
          // Up/down on a 1104 item steps to the next (down, +1) or previous (up, -1) item and
          // opens the news nav fragment instead of playing.
          if (hi.program.content_type == 1104) {//新闻不能点播
            clearNavStack();
            changeMediaItem(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
            vp.getFragmentHelper().showFragment(vp.navId, "type_news", true);
            return true;
          }
        }
        // Up and down are always consumed here, even when a fragment is already showing.
        if (fHelper.getCurrentFragment() == null) {
          clearNavStack();
          vp.reFreshActiveMediaName();
          vp.showFragment(vp.navId);
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_MEDIA_REWIND: {
        // Time shift starts only for type 1 items and only once; isShiftMode stops a restart. The
        // key still reaches the bottom-menu step.
        if (activeMediaItem != null && activeMediaItem.type == 1) {
          if (!isShiftMode) {
            startShiftPlay(false); // start shift
          }
        }
        break;
      }
      // Nothing is done here, but the key still reaches the bottom-menu step after the switch.
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
        break;
      }
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_DPAD_CENTER: {
        if (fHelper.getCurrentFragment() == null) {
          // With no fragment showing, an unpurchased type 2 or 4 item opens payment, and any other
          // item is paused. With a fragment showing, the key is left unconsumed.
          if (activeMediaItem != null && (activeMediaItem.type == 2
                  || activeMediaItem.type == 4) && activeMediaItem.is_purchased == 0) {
            vp.openPay(activeMediaItem);
          } else {
            vp.pause();
          }
          return true;
        }
        return false;
      }

      case KeyEvent.KEYCODE_VOLUME_UP: {
        // Returning false leaves the key to the system volume UI.
        if (BusinessConfig.sUseSystemVolumeUI) // using android system volume ui
        {
          return false;
        }

        vp.getSettingManager().changeVolume(true);
        vp.reFreshPlayVolume(true);
        return true;
      }
      case KeyEvent.KEYCODE_VOLUME_DOWN: {
        if (BusinessConfig.sUseSystemVolumeUI) // using android system volume ui
        {
          return false;
        }

        vp.getSettingManager().changeVolume(false);
        vp.reFreshPlayVolume(false);
        return true;
      }


      case KeyEvent.KEYCODE_MUTE:
      case KeyEvent.KEYCODE_VOLUME_MUTE: {
        if (BusinessConfig.sUseSystemVolumeUI) // using android system volume ui
        {
          return false;
        }
        vp.getSettingManager().changeMute(!vp.getSettingManager().getMute());
        // The refresh is posted 200 ms later. The volume view is updated only if it is visible at
        // that moment.
        uiHandler.postDelayed(new Runnable() {  //延时刷新播放状态和音量界面
          @Override
          public void run() {
            vp.reFreshPlayState();
            BaseFragment fragment_vod = fHelper.getFragmentBy("NewVolumeFragment");
            if (fragment_vod != null && fragment_vod.isVisible()) {
              fragment_vod.updateDisplay();
            }
          }
        }, 200);
        return true;
      }
      case KeyEvent.KEYCODE_MENU: {
        BaseFragment currentFragment = fHelper.getCurrentFragment();
        if (currentFragment != null && currentFragment.isVisible()) {
          currentFragment.hideSelf();
        } else {
          // A type 1 tree item with saved navigation shows the bottom menu directly after clearing
          // the subject selection. Otherwise the menu list is loaded.
          if (activeTreeItem.type == 1 && navStack != null && !navStack.isEmpty()) {
            currentSubjectSelectedItem = null;
            vp.showFragment("NewBottomMenuFragment");
          } else {
            getMenuList(true);
          }
        }
        return true;
      }
      case KeyEvent.KEYCODE_CHANNEL_UP:
      case KeyEvent.KEYCODE_CHANNEL_DOWN: {
        // Channel keys step items (down +1, up -1) only with no fragment showing and a live-label
        // tree item. In every other case the key is not consumed.
        if (fHelper.getCurrentFragment() == null) {
          if (activeTreeItem instanceof DataUtils.HomedTreeItem) {
            DataUtils.HomedTreeItem treeItem = (DataUtils.HomedTreeItem) activeTreeItem;
            if (treeItem.programType.labelPosition == PortalConfig.labelLive) {
              changeMediaItem(keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ? 1 : -1);
              return true;
            }
          }
        }
        return false;
      }
      default:
        return false;
    }
    // 左右键及快进快退：弹出底部菜单
    if (activeMediaItem != null) {
      if (activeTreeItem.type == 1 && navStack != null && !navStack.isEmpty()) {
        currentSubjectSelectedItem = null;
        vp.showFragment("NewBottomMenuFragment");
      } else {
        getMenuList(false);
        fHelper.showFragment("NewBottomMenuFragment", "focusInSeek", true);
      }
    }
    return true;
  }

  /**
   * The id is the user_id as text. The image comes from icon_url for the first requested size, and
   * the base lookup is used when no size is given.
   */
  public static class HomedUserItem extends BaseMediaItem {
    public HomedUserItem(User user) {
      this.user = user;
      name = user.getDisplayName(BusinessConfig.sUserDisplayName);
      id = String.valueOf(user.user_id);
    }


    public User user;

    @Override
    public String getImgUrl(String... sizes) {
      if (user.icon_url != null && sizes != null && sizes.length > 0) {
        return user.icon_url.get(sizes[0]);
      }
      return super.getImgUrl(sizes);
    }
  }

  public static class HomedActorItem extends BaseMediaItem {
    public BaseMedia.StarTimeSequence starTimeSequence;

    public HomedActorItem(String name, String id) {
      this.name = name;
      this.id = String.valueOf(Math.random() * 999 + 1);
    }

    public HomedActorItem() {

    }
  }

  public static class HomedPriceItem extends BaseMediaItem {
    PriceItem.Price price;

    public HomedPriceItem() {
    }

    public HomedPriceItem(PriceItem.Price price) {
      this.price = price;
      name = price.price_name;
      id = price.price_id;
    }
  }

  public static class HomedTreeBlockItem extends BaseTreeItem {
    public RespPatchwalList.BlockItem blockItem;
    public Program mProgram;

    /**
     * Each constructor fills only one of blockItem or mProgram and leaves the other null.
     */
    public HomedTreeBlockItem(RespPatchwalList.BlockItem blockItem) {
      this.blockItem = blockItem;
      id = String.valueOf(blockItem.sub_id);
      name = blockItem.sub_name;
    }

    public HomedTreeBlockItem(Program blockItem) {
      this.mProgram = blockItem;
      id = String.valueOf(blockItem.id);
      name = blockItem.name;
    }
  }

  //获取明星的相关作品
  private void getStarVideo(final BaseMediaItem item) {
    RequestParams requestParams = new RequestParams();
    // sHelper is a shared field, so the serializer and root URL must be set again on every call
    // before the request is sent.
    sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    sHelper.setRootUrl(HomedAPI.BAIKE_GET_RELATED_WORK);
    if (BusinessConfig.sEnableAPICache) {
      sHelper.setUseCache(true);
    }

    requestParams.put("accesstoken", StbApp.currentLogin.access_token);
    requestParams.put("lemmaid", item.id);

    requestParams.put("pageidx", "1");
    requestParams.put("pagenum", "100");

    sHelper.callServiceAsync(StbApp.sApp, requestParams, RespRelatedWorks.class,
            new ServiceHelper.ResponseHandlerT<RespRelatedWorks>() {
              @Override
              public void onResponse(boolean success, RespRelatedWorks result) {
                if (success && result != null && result.relatedWorks.size() > 0) {
                  Log.i(TAG, "relatedWorks size =" + result.relatedWorks.size());

                  StaticResources.processSceneTags("S5", result.relatedWorks);
                  saveToNavStack();

                  activeTreeItem = new BaseTreeItem();
                  activeTreeItem.type = 2;
                  activeTreeItem.name = item.name;
                  currentTreeItemList = null;
                  currentCombinedSelectedItem = null;
                  List<BaseMediaItem> mediaList = DataUtils.toMediaList(result.relatedWorks);
                  currentMediaList = DataUtils.filterPlayableMedia(mediaList);
                  currentCombinedList = new ArrayList<>();
                  currentCombinedList.addAll(currentMediaList);
                  if (currentCombinedList != null && currentCombinedList.size() > 0) {
                    currentCombinedSelectedItem = currentCombinedList.get(0);
                  }

                  uiHandler.sendEmptyMessage(2);

                } else {
                  Log.i(TAG, "getStarVideo fail");
                }
              }
            });
  }

  /**
   * 获取天气
   */

  CityWeather weatherData;
  long lastWeatherUpdateTime;
  ServiceHelper sHelper = ServiceHelper.createOneHelper();

  /**
   * Runs only when logged in and weather is enabled. One request covers the current city code with
   * type "1".
   */
  public void getWeatherData() {
    Log.d(TAG, "getWeatherData sPortalEnableWeather = " + BusinessConfig.sPortalEnableWeather);
    if (StbApp.isLogin() && BusinessConfig.sPortalEnableWeather) {
      lastWeatherUpdateTime = SystemClock.elapsedRealtime();

      String url = HomedAPI.APPLICATION_WEATHER_GET_FORECAST;
      WeatherReq params = new WeatherReq();
      params.accesstoken = HomedDataManager.getToken();
      params.code = new String[]{HomedDataManager.getCityCode()};
      params.type = new String[]{"1"};
      sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
      sHelper.setRootUrl(url);
      sHelper.callServiceAsync(getActivity(), params, RespWeatherList2.class,
              new ServiceHelper.ResponseHandlerT<RespWeatherList2>() {
                @Override
                public void onResponse(boolean success, RespWeatherList2 result) {
                  if (success && result.ret == 0 && result.info_list != null && result.info_list.size() > 0) {
                    weatherData = result.info_list.get(0);

                    updateWeatherDisplay();
                  }
                  // Runs after every response, failed ones included. Removing the pending 1001
                  // first keeps a single refresh queued, 30 * 60 * 1000 = 1,800,000 ms (30
                  // minutes) ahead. When the login or weather switch check fails, nothing is
                  // rescheduled and the cycle stops.
                  uiHandler.removeMessages(1001);
                  uiHandler.sendEmptyMessageDelayed(1001, 30 * 60 * 1000);
                }
              });
    }
  }


  /**
   * The city name is taken only when sPortalWeatherNoCity is off, and the condition and
   * temperature come from the first weather_info entry. Message 1 is sent even when no data
   * arrived, so the view redraws with the previous values.
   */
  private void updateWeatherDisplay() {
    StringBuffer sb = new StringBuffer();
    if (!BusinessConfig.sPortalWeatherNoCity
            && weatherData != null) {
      weatherArea = weatherData.city_name;
    }
    if (weatherData != null && weatherData.weather_info != null && weatherData.weather_info.size() > 0) {
      Weather2 w2 = weatherData.weather_info.get(0);
      weatherCondition = w2.condition;
      weatherTemperature = w2.temp;
    }

    dataProviderCallback.onDataMessage(1);
  }



  class WeatherReq {
    public String accesstoken;
    public String[] code;
    public String[] type;
  }

  static class SubjectInfoRequest extends BaseRequest {
    public String subjectid;
  }

  static class SubjectItemsRequest extends SubjectInfoRequest {
    public int pageidx;
    public int pagenum;
  }

  public static class MenuTreeItem extends BaseTreeItem {
    public MenuLabel menuLabel;

    /**
     * The id equals the label name. Children are built one level deep, because each child gets a
     * null child list.
     */
    public MenuTreeItem(MenuLabel menuLabel, List<MenuLabel> child) {
      this.menuLabel = menuLabel;
      this.id = menuLabel.name;
      this.name = menuLabel.name;
      if (child != null) {
        children = new ArrayList<BaseTreeItem>();
        for (MenuLabel p : child) {
          children.add(new MenuTreeItem(p, null));
        }
      }
    }
  }

  @Override
  public void setFavorite(BaseMediaItem mediaItem, boolean isFav) {
    sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    sHelper.setRootUrl(isFav ? HomedAPI.FAVORITE_SET : HomedAPI.FAVORITE_CANCEL);

    RequestParams requestParams = new RequestParams();
    HomedDataManager.fillCommonParams(requestParams);
    String id = mediaItem.videoId;
    if (mediaItem.type == 1) {
      id = mediaItem.id;
    }

    if (mediaItem.isSeriesFav) {
      id = mediaItem.seriesId;
    }
    LogHelper.i(TAG + " setFavorite mediaItem.videoId:" + mediaItem.videoId + " ,mediaItem.id:" + mediaItem.id + " ,mediaItem.seriesId:" + mediaItem.seriesId + "---" + mediaItem.isSeriesFav);
    requestParams.put("id", id);
    if (mediaItem.isSeriesFav) {
      requestParams.put("function", "2");
    }

    sHelper.callServiceAsync(getActivity(), requestParams, BaseResponse.class,
            new ServiceHelper.ResponseHandlerT<BaseResponse>() {
              @Override
              public void onResponse(boolean success, BaseResponse result) {
                if (success && result.ret == 0) {
                  mediaItem.isFavorite = isFav;
                  uiHandler.sendEmptyMessage(2);
                } else if (result != null && result.ret > 0) {
                  Messager.show(StringConfig.getHomedRetMsg(result.ret, result.ret_msg), 3000);
                }
              }
            });
  }

  @Override
  public void setPraiseDegrade(BaseMediaItem mediaItem, int state) {
    setPraiseDegrade(mediaItem, state, null);
  }

  /**
   * 点赞，state 为 -1 时取消点赞
   *
   * @param mediaItem
   * @param state
   * @param callback
   */
  @Override
  public void setPraiseDegrade(final BaseMediaItem mediaItem, final int state,
                               ServiceHelper.ResponseHandlerT<RespPraise> callback) {
    ServiceHelper sHelper = ServiceHelper.getHelper();
    sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    sHelper.setRootUrl(state == -1 ? HomedAPI.SCORE_CANCEL_PRAISE : HomedAPI.SCORE_PRAISE);

    RequestParams requestParams = new RequestParams();
    HomedDataManager.fillCommonParams(requestParams);
    String id = mediaItem.videoId;

    if (mediaItem.isSeriesFav) {
      id = mediaItem.seriesId;
    }
    requestParams.put("id", id);
    if (state != -1) {
      requestParams.put("praise", "1");
    }

    if (callback == null) {
      callback = new ServiceHelper.ResponseHandlerT<RespPraise>() {
        @Override
        public void onResponse(boolean success, RespPraise result) {
          if (success && result.ret == 0) {
            mediaItem.my_praise_record = state;

            uiHandler.sendEmptyMessage(2);
          } else if (result != null && result.ret > 0) {
            Messager.show(StringConfig.getHomedRetMsg(result.ret, result.ret_msg), 3000);
          }
        }
      };
    }
    sHelper.callServiceAsync(getActivity(), requestParams, RespPraise.class, callback);
  }


  @Override
  public boolean afterFragmentOnKeyDown(int keyCode, KeyEvent event) {
    if (BusinessConfig.sAppUINewPerform) {
      if (toDoNewKeycodeAction(keyCode, event)) {//演示版最新
        return true;
      }
    }

    VideoPortalActivity vp = getVideoActivity();
    FragmentHelper fHelper = vp.getFragmentHelper();
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_UP: {
        // In style 2, up/down steps the item, announces it for 5 seconds and shows the bottom
        // menu.
        if (vp.mStyle == 2) {
          changeMediaItem(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
          Messager.show("即将播放  下一节目", activeMediaItem.name, 2, 5000);
          vp.showFragment("BottomMenuFragment");
          return true;
        }
        break;
      }

      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT: {
        if (vp.mStyle == 2) {
          vp.showFragment(vp.navId);
          return true;
        }
        break;
      }
      case KeyEvent.KEYCODE_VOLUME_UP: {
        if (BusinessConfig.sUseSystemVolumeUI) // using android system volume ui
        {
          return false;
        }

        vp.getSettingManager().changeVolume(true);
        fHelper.showFragment("VolumeFragment", false);
        return true;
      }
      case KeyEvent.KEYCODE_VOLUME_DOWN: {
        if (BusinessConfig.sUseSystemVolumeUI) // using android system volume ui
        {
          return false;
        }
        vp.getSettingManager().changeVolume(false);
        fHelper.showFragment("VolumeFragment", false);
        return true;
      }


      case KeyEvent.KEYCODE_MUTE:
      case KeyEvent.KEYCODE_VOLUME_MUTE: {
        if (BusinessConfig.sUseSystemVolumeUI) // using android system volume ui
        {
          return false;
        }

        vp.getSettingManager().changeMute(!vp.getSettingManager().getMute());
        BaseFragment fragment = vp.getFragmentHelper().getFragmentBy("VolumeFragment");
        if (fragment != null && fragment.isVisible()) {
          fragment.updateDisplay();
        }
        return true;
      }


      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER: {

        // In style 2, playback is paused if running and the menu shown. The key still goes on to
        // the parent class.
        if (vp.mStyle == 2) {
          if (vp.videoSurface.isPlaying()) {
            vp.videoSurface.pause();
          }
          vp.showFragment("BottomMenuFragment");
        }

        break;
      }
      case KeyEvent.KEYCODE_MENU:
        vp.showFragment("BottomMenuFragment");
        return true;

      default:
        break;
    }

    return super.afterFragmentOnKeyDown(keyCode, event);
  }
}
