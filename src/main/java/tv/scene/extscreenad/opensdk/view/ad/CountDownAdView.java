/*
 * Abstract ad view that adds an optional loading indicator, a countdown label, skip handling, a
 * periodic tick and click routing on top of BaseAdView. onPrepare may show the loading view.
 * onInit lays out the subclass, reads the control type and duration, then builds the countdown
 * label. Subclasses call startTimer, whose task moves playPosition up by one per tick on the UI
 * thread, refreshes the label and listeners, and moves the rule badge. onPause and onResume freeze
 * and unfreeze that position, and release stops the timer and clears the parent layout.
 */
package tv.scene.extscreenad.opensdk.view.ad;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import tv.scene.extscreenad.net.bean.AdExt;
import tv.scene.extscreenad.net.bean.AdStyle;
import tv.scene.extscreenad.opensdk.ui.click.AdClickListener;
import tv.scene.extscreenad.opensdk.ui.click.ClickDispatcher;
import tv.scene.extscreenad.opensdk.ui.loading.LoadingView;
import tv.scene.extscreenad.opensdk.util.AdLog;
import tv.scene.extscreenad.opensdk.util.ExtUtils;
import tv.scene.extscreenad.opensdk.view.TextSizeHelper;

public abstract class CountDownAdView extends BaseAdView {
    /**
     * Read in onInit from the ext info key "CONTROL_TYPE" and compared case-insensitively with
     * "TOUCH_CONTROL" and "REMOTE_CONTROL"; it is dereferenced directly, so it must be set before
     * showCountDown, a tick or handleClick runs.
     */
    private String              controlType;                         //点击类型
    private int                 totalDuration;                       //时长
    /**
     * Starts at -1 so that the first tick, which adds one, reports position 0.
     */
    private int                 playPosition                = -1;    //当前位置
    private TextView            countDownText;                       //倒计时文本
    /**
     * -1 means no rule is applied; applyRule sets it, and each tick then repositions the badge for
     * this rule.
     */
    private int                 positionRule                = -1;    //规则

    private AdClickListener clickListener;
    /**
     * Set by onPause and cleared by onResume; while it is true, each tick reports the same
     * position.
     */
    private boolean paused = false;
    private Timer timer;
    /**
     * Kept so getTimerTask can cancel the previous task before it builds a new one, leaving only
     * one live task.
     */
    protected TimerTask timerTask=null;
    protected ViewGroup parentView;
    private LoadingView loadingIndicator;

    public CountDownAdView(Context context) {
        super(context);
    }


    /**
     * 显示loading 效果布局
     */
    private void showLoading() {
        if (!adConfig.isDisplayLoading()) {
            return;
        }

        // Without a custom loading view, a default 100x100 indicator is centred; otherwise the
        // integrator's view, which must be a View, is centred at wrap size and told that loading
        // started.
        if (adConfig.getLoadingView() == null) {
            loadingIndicator = new LoadingView(mContext);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(loadingIndicator, params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView((View) adConfig.getLoadingView(), params);

            adConfig.getLoadingView().onLoadingStart();
        }
    }

    /**
     * 显示倒计时
     */
    private void showCountDown() {
        if (!adConfig.isDisplayCountDown()) {
            return;
        }
        //循环播放时不展示 countDownText
        if (adControlBean != null && adControlBean.isLoop_play()) {
            return;
        }

        // A zero duration means no countdown; startTimer also returns early in this case.
        if (totalDuration == 0) {
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) createCountDownParams(adConfig,getContext());
        // Rules 0 to 3 pick a corner and its margins; any other value adds no alignment rule, so
        // the label falls to the RelativeLayout default at top-left with no margins.
        switch (adConfig.getRules()) {
            case 0://右上
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.rightMargin = adConfig.getLeftOrRightMargin();
                params.topMargin = adConfig.getTopOrBottomMargin();
                break;
            case 1://左上
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.topMargin = adConfig.getTopOrBottomMargin();
                params.leftMargin = adConfig.getLeftOrRightMargin();
                break;
            case 2://左下
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.leftMargin = adConfig.getLeftOrRightMargin();
                params.bottomMargin = adConfig.getTopOrBottomMargin();
                break;
            case 3://右下
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.rightMargin = adConfig.getLeftOrRightMargin();
                params.bottomMargin = adConfig.getTopOrBottomMargin();
                break;
        }

        // With a custom countdown view, countDownText stays null, so the text updates and the skip
        // click below only touch the default label; the custom view is fed through onUpdate on
        // each tick instead.
        if (adConfig.getCountDownView() == null) {
            countDownText = createCountDownText(getContext(), adConfig);
            addView(countDownText, params);
        }else{
            addView((View) adConfig.getCountDownView(), params);
        }

        // A click on the label skips only for open-screen ads, once playPosition has reached the
        // exit time and the exit time differs from the duration; an exit time equal to the
        // duration means skipping is off.
        if (controlType.equalsIgnoreCase("TOUCH_CONTROL") && countDownText != null) {
            countDownText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdStyle() == AdStyle.OPENSCREEN.value.intValue()) {
                        if (playPosition >= getExitTime() && getExitTime() != getDuration()) {
                            if (adListener != null) {
                                adListener.onSkip();
                            }
                        }
                        AdLog.d("当前不允许跳过");
                    }

                }
            });
        }
    }

    /**
     * The custom loading view is told loading is complete and then hidden; the default indicator
     * is hidden and its reference dropped, but it stays in the layout.
     */
    protected void hideLoading() {
        //先隐藏独立的loading view
        if (adConfig.getLoadingView() != null) {
            adConfig.getLoadingView().onLoadingComplete();
            ((View)adConfig.getLoadingView()).setVisibility(GONE);
        }

        //隐藏AdSDK默认的loading view
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(GONE);
            loadingIndicator = null;
        }
    }


    @Override
    public void onResume() {
        paused = false;
    }

    /**
     * 获取广告播放时的全程的进度
     */
    protected int getPlayPositionWithTotal() {
        // While paused, the position does not advance.
        if (paused) {
            return playPosition;
        }
        // Advances by one and clamps to the duration; with duration 5 the ticks give 0, 1, 2, 3,
        // 4, 5, 5, 5.
        int nextPosition = playPosition + 1;
        return nextPosition <= getDuration() ? nextPosition : getDuration();
    }


    protected abstract void prepareLayout();

    protected abstract int getRuleStep(int rule);

    /**
     * 获取定时器方法
     */
    protected TimerTask getTimerTask(){
        if (timerTask != null){
            timerTask.cancel();
            timerTask = null;
        }

        timerTask =  new TimerTask() {
                @Override
                public void run() {
                    // Timer runs on its own thread, so the update is posted to the view's UI
                    // thread before it touches any views.
                    post(new Runnable() {
                        @Override
                        public void run() {

                            try{
                                playPosition = getPlayPositionWithTotal();
                                // For example, duration 5 at position 2 leaves 3 seconds.
                                int remainTime = totalDuration - playPosition;

                                // Listener callbacks fire only when the control bean's total
                                // duration is non-zero; the custom countdown view is updated
                                // first, then the listener.
                                if (adListener != null && adControlBean.getTotal_duration() != 0) {
                                    if (adConfig.getCountDownView() != null) {
                                        adConfig.getCountDownView().onUpdate(remainTime,totalDuration,getExitTime());
                                    }
                                    adListener.onUpdate(remainTime,totalDuration,getExitTime());
                                }

                                // Before the exit time, or when skipping is off, the label shows
                                // only the seconds; after it, a skip hint is added, and its
                                // wording depends on the control type.
                                if (playPosition < getExitTime() || getExitTime() == getDuration()) {
                                    if (countDownText != null) {
                                        countDownText.setText(remainTime + " s");
                                    }
                                } else {
                                    if (countDownText != null) {
                                        if (controlType.equalsIgnoreCase("REMOTE_CONTROL")) {
                                            countDownText.setText(remainTime + " s 按返回键跳过");
                                        } else {
                                            countDownText.setText(remainTime + " s 跳过");
                                        }
                                    }
                                }

                                // The rule's local progress is the position minus the steps of all
                                // earlier rules; for example, rule 2 with steps 3 and 4 for rules
                                // 0 and 1 at position 10 gives originX 3.
                                if (positionRule != -1) {
                                    int originX = playPosition;
                                    //扣除前面各规则所占的进度
                                    if (positionRule > 0) {
                                        for (int i = positionRule - 1; i >= 0; i--) {
                                            originX -= getRuleStep(i);
                                        }
                                    }
                                    updateRulePosition(positionRule, originX, parentView);
                                }
                            }catch (Exception e){

                            }

                        }
                    });
                }
            };

        return timerTask;
    }

    @Override
    public void release() {
        super.release();
        AdLog.d("AdView release");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask = null;
        }
        // Removes every child of the recorded parent, not only this view.
        if (parentView != null) {
            parentView.removeAllViews();
        }
    }

    @Override
    protected void onPrepare() {
        if (isLoadingNeeded()) {
            showLoading();
        }
    }

    @Override
    protected void onInit() {
        // prepareLayout runs first; controlType and totalDuration are set before showCountDown,
        // which reads both.
        prepareLayout();
        controlType = ExtUtils.getValue(adExtInfo, "CONTROL_TYPE");
        totalDuration = getDuration();
        showCountDown();
    }

    @Override
    public void onPause() {
        paused = true;
    }

    /**
     * 初始化倒计时View和倒计时的文字大小
     */
    public void initCountDownView(boolean isFixedSize) {
        // Stores the helper in the inherited textSizeHelper field, built from the ad params, the
        // fixed-size flag and this view's default text size.
        textSizeHelper = new TextSizeHelper(mContext, this, adParams, isFixedSize, getDefaultTextSize());
    }


    /**
     * 记录父布局用来控制角标位置
     */
    @Override
    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
        if (this.parentView == null){
            return;
        }

        AdLog.d("parent:width:"+this.parentView.getLayoutParams().width+",height:"+this.parentView.getLayoutParams().height);
    }

    /**
     * 开启定时器
     */
    protected void startTimer(int timeOut){
        // Zero duration starts no ticks. The Timer is made once and reused; each call schedules a
        // fresh task with no delay and a period of timeOut ms, so timeOut is the length of one
        // position step, and with 1000 the label counts whole seconds.
        if (totalDuration  == 0) {
            return;
        }
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(getTimerTask(), 0, timeOut);
    }

    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        AdLog.d("dispatchEvent_action:"+event.getAction());
        // Only key-down events are handled; all other actions return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:  //点击返回键
                    // For open-screen ads the back key is always consumed, whether or not it
                    // skips; for other styles it falls through to false, so the host handles it.
                    if (getAdStyle() == AdStyle.OPENSCREEN.value.intValue()) {
                        if (playPosition < getExitTime() || getExitTime() == getDuration()) {
                            AdLog.d("当前不允许跳过");
                            return true;
                        }
                        //点击返回键回调给集成方
                        if (adListener != null) {
                            adListener.onSkip();
                            return true;
                        }
                        AdLog.d("当前不允许跳过");
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Centre and Enter act as a click only once handleClick has made a listener
                    // and it reports clicks as enabled.
                    if (clickListener != null && clickListener.isClickEnabled()) {
                        clickListener.dispatchClick(this);
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * 添加角标效果
     */
    protected void applyRule(int rule,ViewGroup parentView){
        // Storing the rule lets later timer ticks move the badge along with playback.
        this.positionRule = rule;
        setupRule(rule,parentView);
    }

    @Override
    public void handleTouch(float x, float y) {
        onTouchPoint(x, y);
    }

    //广告点击事件
    protected void handleClick(final AdExt adExt) {
        AdLog.d("=======> dealClick <=========== : " + canClick(adExt));
        // A click listener is made only when canClick allows it; its callback pauses a
        // PlayableAdView before it tells the ad listener, and it is attached as the view's click
        // handler only under touch control.
        if(canClick(adExt)) {
            clickListener = new AdClickListener(mContext, adExt, adConfig);
            clickListener.setClickCallback(new ClickDispatcher.OnClickCallback() {
                @Override
                public void onClick(View v) {
                    //点击后直接暂停
                    if (CountDownAdView.this instanceof PlayableAdView) {
                        CountDownAdView.this.onPause();
                    }
                    if (adListener != null) {
                        adListener.onAdClicked(v);
                    }
                }
            });
            setFocusable(true);
            setClickable(true);
            if (adConfig.isAutoRequestFocus()) {
                requestFocus();
            }
            if (controlType.equalsIgnoreCase("TOUCH_CONTROL")) {
                setOnClickListener(clickListener);
            }
        }
        // Open-screen ads become focusable, also in touch mode, even when no click listener was
        // made, so the view can take focus and with it key events such as back.
        if (getAdStyle() == AdStyle.OPENSCREEN.value.intValue()) {
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
        setClickable(true);
    }

    @Override
    public void performAdClick() {
        // Does nothing until handleClick has made a click listener.
        if (clickListener != null) {
            clickListener.onClick(this);
        }

    }
}
