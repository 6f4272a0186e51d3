/*
 * Runs a remote-control firmware upgrade over the USB dongle on a background thread while a
 * full-screen view shows progress and status text. The static list and rcMac are expected to be
 * set before the fragment starts. With list null, the thread only waits three seconds and then
 * closes the screen. onActivityCreated starts a thread that runs updatePartitions, which retries
 * until the upgrade ends and then deletes the image files. A finally block then clears list,
 * finishes the activity and notifies the static mutex. Progress and hint text are shared fields
 * written by the dongle listener and the bus subscriber, and each change is drawn by sending
 * message 0 to the UI handler.
 */
package com.melsadex.join.homed.operator.usb;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

public class RCUpdateFragment extends BaseFragment {
    static final String TAG = RCUpdateFragment.class.getSimpleName();

    /**
     * Image files to flash; read and cleared by the upgrade thread, and each entry's filePath is
     * deleted after the attempt ends.
     */
    public static List<DongleProtocol.ImageInfo> list;
    public static String rcMac; // 升级前的遥控器 MAC，与当前不一致时停止升级
    /**
     * Notified once the upgrade thread finishes, so other threads can wait on it for the screen to
     * close; updatePartitions waits on its own local lock of the same name instead.
     */
    public static final Object mutex = new Object();

    private View root, content;
    private TextView info, hint;
    ThemeManager.Theme theme;
    private ImageView appIcon;
    private TextView appName;
    private ProgressBar progressBar;
    /**
     * progress comes from the dongle listener on status 0 and stageProgress from stage 4 bus
     * events; handleUiMsg combines them into one bar value.
     */
    private int progress, stageProgress;
    private int stage, updateStatus;
    private String hintText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Any failure while building the views is logged and the base class view is returned
        // instead.
        try {
            theme = ThemeManager.mainTheme;

            Context context = inflater.getContext();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(inflater.getContext().getPackageName(), 0);
            LayoutBuilder builder = new LayoutBuilder(inflater.getContext(), LinearLayout.class)
                    .gravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout linearLayout = (LinearLayout) builder.getView();
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            theme.setBackground(linearLayout, ThemeManager.sImageFetcher);
            appIcon = builder.addImage(ImageView.class)
                    .scaleType(ImageView.ScaleType.FIT_XY)
                    .drawable(pm.getApplicationIcon(ai))
                    .layout(140, 140)
                    .margin(null, null, 120, 20)
                    .getView();
            appName = builder.addText(TextView.class)
                    .color(theme.primaryTextColor)
                    .size(40)
                    .text("智能遥控器")
                    .layout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .getView();
            info = builder.addText(TextView.class)
                    .color(theme.primaryTextColor)
                    .size(28)
                    .layout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .margin(null, null, 166, 20)
                    .maxWidth(866)
                    .getView();
            progressBar = new ProgressBar(linearLayout.getContext(), null, android.R.attr.progressBarStyleHorizontal);
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(SysUtils.dp2px(866), SysUtils.dp2px(14));
            progressBar.setMax(100);
            progressBar.setIndeterminate(false);
            // The corner radius is half the 14dp bar height, so both ends of the track and the
            // fill are fully round.
            float r = SysUtils.dp2px(7.0f);
            Drawable background = StaticResources.buildRoundRect(ResUtils.tintAlpha(0.10f, 0xffffffff), r);
            Drawable foreground = StaticResources.buildRoundRect(0xff2fff87, r);
            progressBar.setProgressDrawable(ThemeManager.toProgressDrawable(background, foreground, new ColorDrawable(Color.TRANSPARENT)));
            linearLayout.addView(progressBar, lp);

            hint = builder.addText(TextView.class)
                    .color(theme.primaryTextColor)
                    .size(20)
                    .text("请勿拔出端子，遥控器在电视机1米范围内。")
                    .alpha(0.6f)
                    .layout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .margin(null, null, 90, null)
                    .maxWidth(866)
                    .getView();
            // Swallows the BACK key so the user cannot leave mid-upgrade; the screen is closed
            // only by the upgrade thread's finally block.
            FrameLayout wrap = new FrameLayout(context) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            // Made focusable so key events reach this wrapper's dispatchKeyEvent.
            wrap.setFocusable(true);
            wrap.addView(linearLayout);

            root = wrap;
            content = linearLayout;
            return wrap;
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registering before the thread starts means onUpdateStatus already receives stage events
        // when the first attempt begins.
        OttoUtils.registerOnUiThread(this);
        new Thread() {
            @Override
            public void run() {
                try {
                    updatePartitions();
                } catch (InterruptedException e) {
                    Log.w(TAG, e);
                } finally {
                    // Runs whether the upgrade ended, was interrupted or list was null: the list
                    // is dropped, the screen closed and waiters on the static mutex released, in
                    // that order.
                    list = null;

                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }

                    synchronized (mutex) {
                        mutex.notifyAll();
                    }
                }
            };
        }.start();
    }

    @Override
    protected void handleUiMsg(Message msg) {
        super.handleUiMsg(msg);

        // Message 0 is the only refresh request. It redraws the hint and, while list is non-empty,
        // sets the bar to progress plus stageProgress divided by the image count, in integer math:
        // progress 40, stageProgress 50 and two images give 40 + 25 = 65.
        if (msg.what == 0) {
            info.setText(hintText);
            if (list != null && list.size() > 0) {
                int total = list.size();
                int p = progress + stageProgress / total;
                progressBar.setProgress(p);
                Log.d(TAG, "update ui total = " + total + " p=" + p
                        + ", progress=" + progress
                        + ", stage=" + stage
                        + ", stageProgress=" + stageProgress
                        + ", hintText=" + hintText);
            }
        }
    }

    private void updatePartitions() throws InterruptedException {
        // A lock local to this call, used only to wait for the listener's final callback.
        final Object mutex = new Object();

        while(true) {
            // Created fresh for each attempt together with its listener, so a final callback from
            // an earlier attempt cannot end the wait for this one.
            final boolean[] finished = {false};
            DongleProtocol.UpgradeStateListener listener = new DongleProtocol.UpgradeStateListener() {
                @Override
                public void onStateUpdate(int status, int progress, String msg) {
                    Log.d(TAG, "onStateUpdate status=" + status + ", progress=" + progress + ",msg=" + msg);
                    // Status 0 carries the overall percentage and resets the per-stage share; any
                    // other status only replaces the hint, and only when it has a message.
                    if (status == 0) {
                        if (RCUpdateFragment.this.progress != progress) {
                            RCUpdateFragment.this.progress = progress;
                        }
                        stageProgress = 0;
                    } else if(!TextUtils.isEmpty(msg)) {
                        hintText = msg;
                    }
                    updateStatus = status;
                    // -1 and 1 are final. The flag is set and the waiter woken under the lock, so
                    // the wait below cannot miss it even when this runs before the wait starts.
                    if (status == -1 || status == 1) {
                        synchronized (mutex) {
                            finished[0] = true;
                            mutex.notifyAll();

                            hintText = "遥控器升级" + (status == 1 ? "成功" : "失败, " + msg);
                            Messager.show(hintText, 3000);
                        }
                    }
                    mUiHandler.sendEmptyMessage(0);
                }
            };
            // With no image list there is nothing to flash; returning lets the finally block in
            // onActivityCreated close the screen.
            if (list == null) {
                Thread.sleep(3000);
                return;
            }

            // All counters start from zero on every attempt, including retries.
            progress = 0;
            stageProgress = 0;
            stage = 0;
            updateStatus = 0;

                DongleProtocol.BTDeviceState state = DongleManager.sMe.protocol.getRcState();
                // The battery is checked only for rcType 1. While it is low, the loop repeats
                // every three seconds and wakes the remote if it is disconnected, until the
                // upgrade can go ahead.
                if (state != null && state.rcType == 1) {
                    if (DongleManager.isLowBattery(state)) {
                        if (DongleManager.sMe.protocol.isRcConnected()) {
                            hintText = "遥控器电量过低，请充电或连接充电线进行升级";
                        } else {
                            hintText = "请按任意键唤醒遥控器";
                        }
                        if (!DongleManager.sMe.protocol.isRcConnected()) {
                            DongleManager.sMe.protocol.setWakeRC(true);
                        }
                        mUiHandler.sendEmptyMessage(0);
                        Thread.sleep(3000);
                        continue;
                    }
                }

                DongleManager.sMe.protocol.setSleepMode(60, null);

            // 遥控器 MAC 与之前不一致则停止升级
            if (DongleManager.sMe.protocol.isRcConnected() && !TextUtils.equals(DongleManager.sMe.protocol.lastRcMac, rcMac)) {
                // Breaking here skips both the retry and the rcTodoFailed mark, but the image
                // files are still deleted below.
                hintText = "遥控器发生变化当前MAC: " + DongleManager.sMe.protocol.lastRcMac + ", 之前MAC: " + rcMac;
                mUiHandler.sendEmptyMessage(0);
                break;
            }

            // A true return only means the upgrade started; the outcome arrives through the
            // listener.
            boolean result = DongleManager.sMe.protocol.upgradePartitions(list, listener);
            if (result) {
                // 等待升级结果回调后再继续，避免下面删除文件时升级还未结束
                hintText = "正在升级遥控器";
                mUiHandler.sendEmptyMessage(0);
                // The while loop guards against spurious wakeups, and wait releases the lock so
                // the listener can set the flag.
                synchronized (mutex) {
                    while (!finished[0]) {
                        mutex.wait();
                    }
                }
            } else {
                if (!DongleManager.sMe.protocol.isRcConnected()) {
                    DongleManager.sMe.protocol.lastRcMac = null;
                }
                Log.d(TAG, "upgradePartitions return failed");
            }
            Log.d(TAG, "upgrade end result = " + result + ", status = " + updateStatus);
            // Retries every three seconds while the attempt failed and both the dongle and the
            // remote are still connected; losing either one ends the loop.
            if ((!result || updateStatus != 1) && DongleManager.sMe.protocol.isOpened() && DongleManager.sMe.protocol.isRcConnected()) {
                Log.d(TAG, "upgradePartitions retry rc update in 3 seconds");
                Thread.sleep(3000);
                continue;
            } else {
                Log.d(TAG, "upgradePartitions break loop");
            }
            if (updateStatus != 1) {// 升级结果状态只要非成功都是失败
                Log.d(TAG, "mark rcTodoFailed");
                DongleManager.sMe.protocol.rcTodoFailed = true;
            }

            break;
        }

        // Image files are deleted on every way out of the loop, whether the upgrade succeeded or
        // not.
        if (list != null) {
            for (DongleProtocol.ImageInfo info : list) {
                File file = new File(info.filePath);
                boolean ret = file.delete();
                Log.d(TAG, "delete " + info.filePath + ", ret=" + ret);
            }
        }
        Thread.sleep(3000);

        DongleManager.sMe.protocol.setSleepMode(true, 5, null);
    }

    @Subscribe
    public void onUpdateStatus(DongleProtocol.OttoDongleStatusMsg statusMsg) {
        // Negative stages are ignored. Only stage 4 carries a stage percentage in status; every
        // other accepted stage keeps the last stageProgress and replaces the hint with the event
        // message.
        if (statusMsg.stage < 0) {
            return;
        }
        if (statusMsg.stage == 4) {
            stageProgress = statusMsg.status;
        }
        stage = statusMsg.stage;
        Log.d(TAG, "onUpdateStatus stage = " + stage + ", stageProgress=" + stageProgress);
        hintText = statusMsg.msg;
        mUiHandler.sendEmptyMessage(0);
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onActivityCreated.
        OttoUtils.unregister(this);
        super.onDestroy();
    }
}
