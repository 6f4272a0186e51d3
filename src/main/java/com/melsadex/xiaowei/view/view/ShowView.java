/*
 * Shows a voice-assistant overlay in a fullscreen, non-focusable dialog above the host activity,
 * and switches its content among listening, analyzing, result, phone-call, weather and volume
 * states. Callers get the shared object through getInstance and call start with a state code and
 * text; start opens a dialog when none is showing, then chooseAnimation sets which child views are
 * visible and schedules handler messages. All timing goes through uihandler: each start
 * reschedules an automatic dismissal, and the dismiss message clears the static instance and every
 * pending message, so the next getInstance builds a new object with a newly inflated layout.
 * Weather content arrives as a JSON string, and its date becomes a relative-day or weekday label.
 */
package com.melsadex.xiaowei.view.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsadex.join.homed.operator.VGateVoiceHandler;
import com.melsadex.join.homed.operator.voice.AIVoiceHandler;
import com.melsadex.join.homed.stb.BaseDialog;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one inflated layout plus the dialog that hosts it; the static instance is the shared copy
 * that getInstance returns and the dismiss message clears.
 */
public class ShowView{
    
    /**
     * State codes passed as flag to start; chooseAnimation switches on them to decide which child
     * views are visible and what text or picture they show.
     */
    public static final int SPEAKING = 1;  //正在听。。。
    public static final int LOADING = 2;   //正在分析。。。并显示识别到的文字
    public static final int SPEAK_DONE = 3;  //说完了，正在处理并，并显示结果
    public static final int DAILING = 4;  //拨号中...
    public static final int CALLING = 5;  //接听中...
    public static final int CALL_FAILED = 6;  //通话失败
    public static final int WEATHER = 7;  //显示天气
    public static final int VOLUME_SPEAKER = 8;  //音量变化 本地
    public static final int VOLUME_VOICE = 9;  //音量变化 机顶盒
    
    /**
     * Message codes for uihandler, kept apart from the state codes above; the two sets share
     * numeric values without clashing because they go to different switch statements.
     */
    private static final int MSG_POINT_JUMP = 1;
    private static final int MSG_DIALOG_DISMISS = 2;
    private static final int MSG_SEARCH = 3;
    private static final int MSG_BAR_STRATCH = 4;
    private static final int MSG_NO_WORDS = 5;
    private static final int MSG_HIDE_VOLUME_ANIM = 6;
    /**
     * Direction of the volume-bar oscillation: false while the bar level rises, true while it
     * falls.
     */
    boolean switchFlag = false;//音量条变化标志
    private static final int MSG_HIDE_SPEAKER_PIC = 7;
    
    private ImageView circle1;
    private ImageView circle2;
    private ImageView circle3;
    private ImageView status_pic;       //拨号、接听中、拨号失败的图
    private TextView xiaowei_result; //小微的回话
    private View view;
    /**
     * Set by getInstance and reset to null by the dismiss message, so at most one object is the
     * live overlay at a time.
     */
    public static ShowView instance;
    /**
     * Replaced by initPopWindow whenever start finds no dialog showing.
     */
    private Dialog popWindow;
    private TranslateAnimation upDown;
    private TranslateAnimation upDown2;
    private TranslateAnimation upDown3;
    private SoundView3 sound_view;
    private AlphaAnimation twinkle;
    private RelativeLayout animation_views;  //点跳动和声音柱
    private LinearLayout circle_view;  //三个小圆点
    private RotateCircleView rotate_circle_view;  //转圈圈
    private AnimationDrawable animaition;
    private Drawable speakDoneDrawable;
    
    private Drawable dailingDrawable;
    private Drawable callingDrawable;
    private Drawable call_failedDrawable;
    private Drawable v_add;
    private Drawable v_minus;
    
    private RelativeLayout weather_view;
    private TextView question;
    private TextView min;
    private TextView max;
    private ImageView up_right;
    private TextView date;
    private TextView day;
    private TextView area;
    private TextView weather_desc;
    private ImageView volume_anim;
    private RelativeLayout vol;
    
    /**
     * Creates the object on first use only; the context argument reaches the constructor, which
     * inflates from StbApp.sApp instead.
     */
    public static ShowView getInstance(Context context){
        if(instance == null)
            instance = new ShowView(context);
        return instance;
    }
    
    /**
     * The context is not kept; views, drawables and animations are all built from the application
     * object.
     */
    public ShowView(Context context){
        initviews();
    }
    
    String TAG = "xiaowei";
    private ImageView volume_speaker_pic;
    
    /**
     * Inflates and looks up widgets only while view is null, so a second call reuses the existing
     * widgets and only fills in animations that are still missing; the drawables loaded here are
     * reused by every later state change.
     */
    private void initviews() {
        if(view == null){
            Log.d(TAG,"initview");
            // Inflated with no parent, since the view is attached later as the dialog's content
            // through setContentView.
            view = LayoutInflater.from(StbApp.sApp).inflate(R.layout.xiaowei_voice_view, null);
            circle_view = (LinearLayout) view.findViewById(R.id.circle_view);
            circle1 = (ImageView) view.findViewById(R.id.circle1);
            circle2 = (ImageView) view.findViewById(R.id.circle2);
            circle3 = (ImageView) view.findViewById(R.id.circle3);
            status_pic = (ImageView) view.findViewById(R.id.status_pic);
            sound_view = (SoundView3) view.findViewById(R.id.sound_view);
            xiaowei_result = (TextView) view.findViewById(R.id.xiaowei_result);
            animation_views = (RelativeLayout) view.findViewById(R.id.animation_views);
            vol = (RelativeLayout) view.findViewById(R.id.vol);
            rotate_circle_view = (RotateCircleView) view.findViewById(R.id.rotate_circle_view);
            volume_anim = (ImageView) view.findViewById(R.id.volume_anim);
            speakDoneDrawable = StbApp.sApp.getResources().getDrawable(R.drawable.speak_done);
            dailingDrawable = StbApp.sApp.getResources().getDrawable(R.drawable.dailing);
            callingDrawable = StbApp.sApp.getResources().getDrawable(R.drawable.calling);
            call_failedDrawable = StbApp.sApp.getResources().getDrawable(R.drawable.call_failed);
            v_add = StbApp.sApp.getResources().getDrawable(R.drawable.plus);
            v_minus = StbApp.sApp.getResources().getDrawable(R.drawable.minus);
            initWeatherView(view);
        }
        initAnimations();
    }

    //初始化天气
    private void initWeatherView(View view) {
        weather_view = (RelativeLayout) view.findViewById(R.id.weather_view);
        question = (TextView) view.findViewById(R.id.question);
        min = (TextView) view.findViewById(R.id.min);
        max = (TextView) view.findViewById(R.id.max);
        up_right = (ImageView) view.findViewById(R.id.up_right);
        date = (TextView) view.findViewById(R.id.date);
        day = (TextView) view.findViewById(R.id.day);
        area = (TextView) view.findViewById(R.id.area);
        weather_desc = (TextView) view.findViewById(R.id.weather_desc);
    }
    
    
    
    /**
     * Posts the dismissal instead of dismissing directly, so it runs on the handler's thread;
     * returns true when a showing dialog was found, even though it closes a moment later.
     */
    public static boolean mayBeClosePopup() {  //弹框正在显示时关闭弹框
        if(instance == null)
            return false;
        if(instance.popWindow != null && instance.popWindow.isShowing()){
            instance.uihandler.sendEmptyMessage(MSG_DIALOG_DISMISS);
            return true;
        }
        return false;
    }
    
    /**
     * True only while a live instance has a dialog on screen.
     */
    public static boolean isShowing(){
        return instance != null && instance.popWindow != null && instance.popWindow.isShowing();
    }
    
    /**
     * Lets a repeated SPEAK_DONE keep its layout and only swap the text; updated at the end of
     * every chooseAnimation call.
     */
    int lastFlag = -1;  //上一次显示的界面
    /**
     * Saved by DAILING so that CALL_FAILED can show the number under its message.
     */
    String phoneNum = "";
    /**
     *  flag  对应的界面：
                                            SPEAKING = 1;  //正在听。。。
                                            LOADING = 2;   //正在分析。。。并显示识别到的文字
                                            SPEAK_DONE = 3;  //说完了，正在处理并，并显示结果
     */
    public void start(int flag,String ar){
        // Zeros mean the default width and line count, and a dismissal delay worked out from the
        // text length.
        start(flag,ar,0,0,0);
    }
    
    //音量条变化值
    int volumeBarChange = 1;
    
    /**
     * The dialog is opened when missing or hidden; chooseAnimation runs only when a dialog is
     * actually showing, so when initPopWindow returns early (no host activity or window) the call
     * does nothing but log.
     */
    public void start(int flag,String ar,int maxEms,int maxLines,int delay){
        Log.d(TAG,"going to start："+flag+" text:"+ar+" maxEms:"+maxEms+" maxLines:"+maxLines+" duration:"+delay);
        // The whole condition comes down to popWindow being null or not showing; each new dialog
        // receives the same view.
        if((popWindow == null && view != null) || popWindow == null || !popWindow.isShowing()){
            initPopWindow(view);
        }
        if(popWindow != null && popWindow.isShowing()){
            //点跳动 和 声音振动条 动起来！
            chooseAnimation(flag,ar,maxEms,maxLines,delay);
        }
    }
    
    /**
     * Created with no looper argument, so it runs on the thread that built this object; every
     * timed behaviour in the overlay is a message to it.
     */
    Handler uihandler=new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
                // The three dots use the same motion with start offsets of 0, 100 and 200 ms, so
                // they bounce one after another like a wave.
                case MSG_POINT_JUMP:  //点 跳动
                    circle1.startAnimation(upDown);
                    circle2.startAnimation(upDown2);
                    circle3.startAnimation(upDown3);
                    break;
                case MSG_DIALOG_DISMISS:  //关闭弹框
                    if(popWindow != null)
                        popWindow.dismiss();
                    // Clearing the static instance makes the next getInstance build a new object,
                    // and removing all messages stops this object's bar loop, pending hint and
                    // hide timers.
                    instance = null;
                    Log.d(TAG,"dismiss");
                    uihandler.removeCallbacksAndMessages(null);
                    break;
                case MSG_BAR_STRATCH://缩放音量条大小
                    // Example: from 1 the level rises one per tick to 20, where switchFlag turns
                    // true; it then falls to 10, where switchFlag turns false, and climbs again,
                    // so after the first climb it stays between 10 and 20.
                    if(!switchFlag && volumeBarChange < 25){ 
                        volumeBarChange ++;
                        if(volumeBarChange==20)switchFlag=true;
                    }else{
                        volumeBarChange --;
                        if(volumeBarChange==10)switchFlag=false;
                    }
                    sound_view.setVoiceNum(volumeBarChange);
                    // Removing before re-sending leaves at most one pending tick, so the loop
                    // advances once per pass of the message queue until chooseAnimation or the
                    // dismiss message removes it.
                    uihandler.removeMessages(MSG_BAR_STRATCH);
                    uihandler.sendEmptyMessage(MSG_BAR_STRATCH);
                    break;
                case MSG_NO_WORDS:  //没有说话 启动了一段时间如果没有识别到文字
                    // A null hint shows a built-in sample of phrases, an empty hint shows nothing,
                    // and any other hint is shown; either call to start(SPEAK_DONE) also
                    // reschedules dismissal by text length.
                    String airHint = AIVoiceHandler.sMe.getHint();
                    if(airHint == null){
                        start(SPEAK_DONE, "您还可以这么说“我要看直播”“周星驰的电影”“深圳的天气怎么样”等~");
                    } else {
                        if(!TextUtils.isEmpty(airHint))
                            start(SPEAK_DONE,airHint);
                    }
                    break;
                case MSG_HIDE_VOLUME_ANIM:  //隐藏音量控制图标
                    if(vol != null)
                        vol.setVisibility(View.INVISIBLE);
                    break;
                case 11:
                    VGateVoiceHandler.parseJson(json3);
                    uihandler.removeMessages(11);
                    uihandler.sendEmptyMessageDelayed(11, 600);
                    break;
                case 10:
                    initviews();
                    uihandler.sendEmptyMessageDelayed(11, 10000);
                    
                    break;
            }
        }
    };
    
    /**
     * Each animation is built once per object; the null checks make repeat calls from initviews
     * cost nothing.
     */
    private void initAnimations() {
        //点入动画
        if(upDown == null){
            Log.d(TAG,"initupdown");
            // Moves the view 9 pixels down over 300 ms and back again, repeating without end,
            // giving the bounce used by the dots.
            upDown = new TranslateAnimation(0, 0, 0, 9);  
            upDown.setDuration(300);  
            upDown.setRepeatCount(-1);  
            upDown.setRepeatMode(Animation.REVERSE);  
            upDown.setStartOffset(0); 
        }  
        if(upDown2 == null){
            upDown2 = new TranslateAnimation(0, 0, 0, 9);  
            upDown2.setDuration(300);  
            upDown2.setRepeatCount(-1);  
            upDown2.setRepeatMode(Animation.REVERSE);  
            upDown2.setStartOffset(100);  
        }
        if(upDown3 == null){
            upDown3 = new TranslateAnimation(0, 0, 0, 9);  
            upDown3.setDuration(300);  
            upDown3.setRepeatCount(-1);  
            upDown3.setRepeatMode(Animation.REVERSE);  
            upDown3.setStartOffset(200);  
        }
        //闪烁动画
        if(twinkle == null){
            // A faint pulse between 90% and full opacity, one second each way, used on status_pic
            // in the call states.
            twinkle = new AlphaAnimation(0.9f, 1.0f);  
            twinkle.setDuration(1000);  
            twinkle.setRepeatCount(-1);  
            twinkle.setRepeatMode(Animation.REVERSE);  
        }
    }

    /**
     * 创建并显示弹框
     * @param view 弹框内容
     */
    public void initPopWindow(View view){
        final Activity activity = HostActivity.getHostActivity();
        if(activity == null){
            return;
        }
        Window w = activity.getWindow();
        if(w == null) return;
        
        popWindow = new BaseDialog(StbApp.sApp, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        
        // Not focusable, so key input keeps going to the window below instead of the overlay.
        popWindow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        StbApp.maybeSetWindowGlobal(popWindow.getWindow());
        // The same view object is the content of every dialog this object creates.
        popWindow.setContentView(view);
        popWindow.show();
    }
    
    /**
     * @param flag 要显示的界面
     * @param RecognizedText 显示的文字
     * @param maxEms 最大字数宽度，0为默认
     * @param maxLines 最大行数，0为默认
     * @param delaySecond 显示秒数，不大于0时按文字长度计算
     */
    private void chooseAnimation(int flag, String RecognizedText,int maxEms,int maxLines,int delaySecond) {
        Log.d(TAG,flag+"");
        
        // For voice type 3 the default is 3 s plus 2 s per whole 15 characters, e.g. 40 characters
        // gives 3 + 40/15*2 = 3 + 2*2 = 7 s; for other types it is 5 s plus 5 s per 15 characters,
        // e.g. 40 characters gives 5 + 2*5 = 15 s. A positive delaySecond replaces the type 3
        // value only.
        if(flag == SPEAK_DONE){
            int delayTime = 5;
            if(BusinessConfig.sAiVoiceType == 3){
                // Zero keeps the defaults of 15 ems and 6 lines; the limits are applied only for
                // voice type 3.
                maxEms = maxEms != 0 ? maxEms : 15;
                maxLines = maxLines != 0 ? maxLines : 6;
                if(delaySecond > 0){
                    delayTime = delaySecond;
                } else {
                    delayTime = 3;
                    if(!TextUtils.isEmpty(RecognizedText))
                        delayTime = 3 + RecognizedText.length() / 15 * 2;
                }
                xiaowei_result.setMaxEms(maxEms);
                xiaowei_result.setMaxLines(maxLines);
            } else {
                if(!TextUtils.isEmpty(RecognizedText)){
                    delayTime = 5 + RecognizedText.length() / 15 * 5;
                }
            }
            // Removing first means only the latest start call sets when the dialog closes.
            uihandler.removeMessages(MSG_DIALOG_DISMISS);
            uihandler.sendEmptyMessageDelayed(MSG_DIALOG_DISMISS, 1000 * delayTime);
        } else {
            // Other states close 5 seconds after the last start call; listening closes 13 seconds
            // after, so the 8 s no-words hint still shows.
            uihandler.removeMessages(MSG_DIALOG_DISMISS);
            uihandler.sendEmptyMessageDelayed(MSG_DIALOG_DISMISS, 1000 * (flag == SPEAKING ? 13 : 5));
        }
        
        if(view != null)view.setVisibility(View.VISIBLE);
        
        // Clearing animations and these messages stops the previous state's pulse, dot bounce and
        // bar loop so they don't carry into the new state.
        status_pic.clearAnimation();
        animation_views.clearAnimation();
        
        uihandler.removeMessages(MSG_BAR_STRATCH);
        uihandler.removeMessages(MSG_POINT_JUMP);
        // Any start call made within 8 s of listening cancels the pending hint, and only SPEAKING
        // schedules it again.
        uihandler.removeMessages(MSG_NO_WORDS);
        switch (flag) {
            case SPEAKING:
                status_pic.setVisibility(View.GONE);
                xiaowei_result.setVisibility(View.GONE);//不显示文字
                animation_views.setVisibility(View.VISIBLE);  //点跳动和声音柱
                sound_view.setVisibility(View.VISIBLE);  // 声音柱
                rotate_circle_view.setVisibility(View.GONE);  //转圈圈
                weather_view.setVisibility(View.GONE);//不显示天气界面
                circle_view.setVisibility(View.VISIBLE);
                //显示 点入 动画
                uihandler.sendEmptyMessage(MSG_POINT_JUMP);
                //显示 声音柱 动画
                uihandler.sendEmptyMessage(MSG_BAR_STRATCH);
                //8秒后没人说话 开始提示
                uihandler.sendEmptyMessageDelayed(MSG_NO_WORDS, 1000 * 8);
                break;
            case LOADING:
                status_pic.setVisibility(View.GONE); 
                circle_view.setVisibility(View.GONE);
                animation_views.setVisibility(View.VISIBLE);  //点跳动和声音柱
                sound_view.setVisibility(View.GONE);  // 声音柱
                weather_view.setVisibility(View.GONE);//不显示天气界面
                rotate_circle_view.setVisibility(View.VISIBLE);  //转圈圈
                xiaowei_result.setVisibility(View.VISIBLE);//显示文字
                // LOADING ignores RecognizedText and always shows this fixed text.
                xiaowei_result.setText("分析中...");  //传递文字
                break;
            case SPEAK_DONE:
                // A repeated SPEAK_DONE skips the visibility reset and only replaces the text
                // below.
                if(lastFlag != flag){
                    animation_views.setVisibility(View.GONE);
                    circle_view.setVisibility(View.GONE);
                    sound_view.setVisibility(View.GONE);  // 声音柱
                    rotate_circle_view.setVisibility(View.GONE);  //转圈圈
                    weather_view.setVisibility(View.GONE);//不显示天气界面
                    status_pic.setVisibility(View.VISIBLE); 
                    xiaowei_result.setVisibility(View.VISIBLE);
                    status_pic.setImageDrawable(speakDoneDrawable);//显示说完的图片
                    Log.d(TAG,"lastFlag!=flag");
                }
                Log.d(TAG,"lastFlag==flag");
                
                StringConfig.setHtmlText(xiaowei_result, RecognizedText);
                break;
            case DAILING:
                animation_views.setVisibility(View.GONE);
                circle_view.setVisibility(View.GONE);
                status_pic.setVisibility(View.VISIBLE);
                weather_view.setVisibility(View.GONE);//不显示天气界面
                // setPhoneText colours everything after the newline, so the number shows
                // highlighted under the status line; it is also saved for CALL_FAILED.
                setPhoneText("拨号中...\n" +RecognizedText);
                phoneNum = RecognizedText;
                status_pic.setImageDrawable(dailingDrawable);
                status_pic.startAnimation(twinkle);
                break;
            case CALLING:
                animation_views.setVisibility(View.GONE);
                circle_view.setVisibility(View.GONE);
                status_pic.setVisibility(View.VISIBLE);
                setPhoneText("接听中...\n" +RecognizedText);
                weather_view.setVisibility(View.GONE);//不显示天气界面
                status_pic.setImageDrawable(callingDrawable);
                status_pic.startAnimation(twinkle);
                break;
            case CALL_FAILED:
                animation_views.setVisibility(View.GONE);
                circle_view.setVisibility(View.GONE);
                status_pic.setVisibility(View.VISIBLE);
                // Here the failure text comes first and the number saved by DAILING follows the
                // newline, so the number gets the highlight.
                setPhoneText(RecognizedText + "\n" + phoneNum);
                weather_view.setVisibility(View.GONE);//不显示天气界面
                
                status_pic.setImageDrawable(call_failedDrawable);
                status_pic.startAnimation(twinkle);
                break;
            // RecognizedText carries the weather JSON here, not spoken text.
            case WEATHER:
                animation_views.setVisibility(View.GONE);
                circle_view.setVisibility(View.GONE);
                sound_view.setVisibility(View.GONE);  // 声音柱
                rotate_circle_view.setVisibility(View.GONE);  //转圈圈
                status_pic.setVisibility(View.VISIBLE);
                xiaowei_result.setVisibility(View.GONE);
                status_pic.setImageDrawable(speakDoneDrawable);//显示说完的图片
                showWeatherView(RecognizedText);
                break;
            case VOLUME_SPEAKER:
                animation_views.setVisibility(View.GONE);
                circle_view.setVisibility(View.GONE);
                sound_view.setVisibility(View.GONE);  // 声音柱
                rotate_circle_view.setVisibility(View.GONE);  //转圈圈
                weather_view.setVisibility(View.GONE);//不显示天气界面
                status_pic.setVisibility(View.GONE);
                xiaowei_result.setVisibility(View.GONE);
                // Every widget is hidden first, so "mute" and any text other than "vol+" or "vol-"
                // leave nothing visible.
                if("mute".equals(RecognizedText)){
                    //静音时不显示音量图标
                } else if("vol+".equals(RecognizedText)){
                    showVolumeAnim(true);
                } else if("vol-".equals(RecognizedText)){
                    showVolumeAnim(false);
                }
                break;
            // Only status_pic changes; the other views keep whatever the previous state left. "1",
            // "0" and "-1" pick up, down and adjust pictures, and any other value keeps the
            // previous picture.
            case VOLUME_VOICE:
                status_pic.setVisibility(View.VISIBLE);
                if(RecognizedText.equals("1")){
                    status_pic.setImageResource(R.drawable.vol_up);
                }else if(RecognizedText.equals("0")){
                    status_pic.setImageResource(R.drawable.vol_down);
                }else if(RecognizedText.equals("-1")){
                    status_pic.setImageResource(R.drawable.adjust_volume);
                }
                break;
            case 15:
                uihandler.removeMessages(15);
                uihandler.sendEmptyMessageDelayed(15, 25000);
                break;
        }
        lastFlag = flag;
    }
    
    int minusCount = 0;
    int plusCount = 0;
    long current = 0;
    long timeOffset1 = 0;
    long timeOffset2 = 0;
    
    /**
     * Resets scale to 1 before each pulse so repeated presses start from normal size; plus grows
     * to 1.2 and minus shrinks to 0.8 over 200 ms, and the end action returns to 1 over another
     * 200 ms.
     */
    private void showAni(boolean isPlus){
        volume_anim.clearAnimation();
        if(isPlus){
            volume_anim.setScaleX(1);
            volume_anim.setScaleY(1);
            volume_anim.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).withEndAction(new Runnable() {
                
                @Override
                public void run() {
                    volume_anim.animate().scaleX(1).scaleY(1).setDuration(200).start();
                }
            }).start();
        }else{
            volume_anim.setScaleX(1);
            volume_anim.setScaleY(1);
            volume_anim.animate().scaleX(0.8f).scaleY(0.8f).setDuration(200).withEndAction(new Runnable() {
                
                @Override
                public void run() {
                    volume_anim.animate().scaleX(1).scaleY(1).setDuration(200).start();
                }
            }).start();
        }
    }
    
    /**
     * 控制 音量图标显隐，1秒后隐藏
     * @param isPlus 是否是加 true为vol+ false为vol-
     */
    public void showVolumeAnim(boolean isPlus){
        Log.d(TAG, "11111");
        if (isPlus) {
            vol.setVisibility(View.VISIBLE);
            volume_anim.setImageDrawable(v_add);
            showAni(isPlus);
        } else{
            vol.setVisibility(View.VISIBLE);
            volume_anim.setImageDrawable(v_minus);
            showAni(isPlus);
        }
        
        uihandler.removeMessages(MSG_HIDE_VOLUME_ANIM);
        uihandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME_ANIM,1 * 1000);
    }
    
    
    /**
     * Colours from the first newline to the end with the orange search colour; each caller in this
     * class builds the string with a newline, so a span start is found. Empty text or a missing
     * result view leaves the display unchanged.
     */
    private void setPhoneText(String html){
        if(!TextUtils.isEmpty(html) && xiaowei_result != null){
            int start = html.indexOf("\n");
            SpannableString spStr=new SpannableString(html);
            ForegroundColorSpan  colorSpan=new ForegroundColorSpan(StbApp.sApp.getResources().getColor(R.color.ap_search_orange));  
            spStr.setSpan(colorSpan,start,html.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
            xiaowei_result.setVisibility(View.VISIBLE);
            xiaowei_result.setText(spStr);
        }
    }

    /**
     * Expects an object with request_text and response_data holding loc and a data array; the
     * first entry whose is_asked is non-empty fills temperatures, condition, date and day label,
     * then the method returns.
     */
    private void showWeatherView(String weatherJsonStr) {
        weather_view.setVisibility(View.VISIBLE);
        try {
            JSONObject object = new JSONObject(weatherJsonStr);
            JSONObject json = object.getJSONObject("response_data");
            area.setText(json.getString("loc"));
            question.setText(object.getString("request_text"));
            JSONArray jsonArray = json.getJSONArray("data");
            // An array with fewer than two entries leaves the temperature and date fields showing
            // their previous values, though area and question are still updated.
            if(jsonArray != null && jsonArray.length() > 1){
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String is_asked = jsonObject.getString("is_asked");
                    if(!TextUtils.isEmpty(is_asked)){
                        String time = jsonObject.getString("date");
                        String min_tp = jsonObject.getString("min_tp");
                        String condition = jsonObject.getString("condition");
                        String max_tp = jsonObject.getString("max_tp");
                        min.setText(min_tp+"℃");
                        max.setText(max_tp+"℃");
                        weather_desc.setText(condition);
                        date.setText(time);
                        day.setText(dateToWeekOrDay(time));
                        chooseWeatherPic(condition);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            // A missing key or bad JSON stops parsing at that point, so fields set before it keep
            // the new values and the rest keep the old ones.
            e.printStackTrace();
        }
        
        
        
    }

    private void chooseWeatherPic(String condition) {
        //TODO 匹配天气描述显示不同图片 暂缺
    }
    
    /**
     * Returns the day difference from today when both dates fall in the same year, e.g. today as
     * day 100 and a date on day 101 gives 1; a date in another year or text that does not parse as
     * yyyy-MM-dd returns 1000, which no relative label matches.
     */
    private  int JudgmentDay(String day){
        try { 
            Calendar pre = Calendar.getInstance();  
            Date predate = new Date(System.currentTimeMillis());  
            pre.setTime(predate); 
            
            Calendar cal = Calendar.getInstance();  
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = formatter.parse(day);
            cal.setTime(date);  
            
            if(cal.get(Calendar.YEAR) == (pre.get(Calendar.YEAR))){
                
                int diffDay = cal.get(Calendar.DAY_OF_YEAR)-pre.get(Calendar.DAY_OF_YEAR);
                return diffDay;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 1000;
        
    }
    
    /**
     * Differences -1 to 2 map to yesterday, today, tomorrow and the day after; anything else,
     * including 1000, falls through to a weekday name.
     */
    private String dateToWeekOrDay(String datetime){
        switch(JudgmentDay(datetime)){
        case -1:
            return "昨天";
        case 0:
            return "今天";
        case 1:
            return "明天";
        case 2:
            return "后天";
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        String[] weekDays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        // If parsing fails below, cal keeps the current time, so the label becomes today's
        // weekday.
        Calendar cal = Calendar.getInstance(); 
        try {
            Date  datet = null;
            datet = f.parse(datetime);
            cal.setTime(datet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes weekDays,
        // which starts at Sunday.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0){
            w = 0;
        }
        return weekDays[w];
    }
    
    
    String json3 = "{\"type\":\"soundbox\",\"event\":\"vol-\"}";
 
}
