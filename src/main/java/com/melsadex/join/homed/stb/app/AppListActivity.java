/*
 * Shows the device's launcher apps in a focusable grid, opens the chosen app, and offers to
 * uninstall one app or all of them. loadApps queries launcher activities, drops packages in
 * BLACK_LIST and, when configured, system apps, sorts the rest by label and hands them to
 * AppAdapter. A package broadcast receiver re-runs loadApps after a one-second debounce. Each grid
 * cell carries its ResolveInfo as its view tag, which click handling and the delete dialogs read
 * back from the focused view. Deletion runs on a worker thread that uninstalls packages one at a
 * time and waits for each observer callback before starting the next.
 */
package com.melsadex.join.homed.stb.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.DialogUtils;
import tv.ipanel.util.PMUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.topway.homed.live.Messager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class AppListActivity extends ClientActivity {
    static final String TAG = AppListActivity.class.getSimpleName();

    /**
     * Package names hidden from the grid. It starts empty, is shared by every instance, and
     * loadBlackList may replace it or add to it before each load.
     */
    public static Set<String> BLACK_LIST = new HashSet<String>(Arrays.asList(
        new String[]{
        }
    ));

    TextView title;
    WeightGridLayout wgl;
    AppAdapter adapter;

    static final int MSG_REFRESH = 1;
    /**
     * Created with the activity, so it handles messages on the UI thread; loadApps can therefore
     * touch views even when the refresh comes from the receiver.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    loadApps();
                    break;
            }
        }
    };

    /**
     * Removing any pending refresh before posting a new one debounces bursts: three broadcasts a
     * few hundred milliseconds apart give a single reload, one second after the last one.
     */
    BroadcastReceiver pkgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            uiHandler.removeMessages(MSG_REFRESH);
            uiHandler.sendEmptyMessageDelayed(MSG_REFRESH, 1000);
        }
    };

    /**
     * Counts MENU key-down events since the last MENU key-up. A held key sends repeated key-downs,
     * so holding MENU until the fifth one opens the delete dialog, and onKeyUp resets the count.
     */
    int seqMenuCount = 0;
    /**
     * 10dp in pixels; grid spacing, cell padding and the icon gap are all multiples of it.
     */
    int dp10 = StbApp.dp2px(10);
    TextView hint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_app_list);

        title = (TextView) findViewById(R.id.title);

        wgl = (WeightGridLayout) findViewById(R.id.grid);
        ViewGroupSelector wgs = wgl.getViewGroupSelector();
        wgl.setClipToPadding(false);
        wgl.setPopulateOptimization(true);
        wgs.enableSelectorAnimation(true);
        wgs.disableSelectorMovement(true);
        wgs.setFocusZoom(0.1f);
        wgs.setSelectorAnimDuration(200);
        wgl.setSelector(getResources().getDrawable(R.drawable.user_grid_item_focus));
        // The adapter must exist before loadApps fills it; the receiver is registered afterwards
        // and unregistered in onDestroy.
        wgl.setAdapter(adapter = new AppAdapter());
        loadApps();
        registerPackageReceiver();

        hint = (TextView) findViewById(R.id.hint);
        if("shandongWeihai".equals("ap_jscn")) {
            hint.setVisibility(View.GONE);
        }
        // Config can override the hint, and the layout's text is the fallback.
        hint.setText(StringConfig.getExtString("app_list.hint", hint.getText().toString()));
    }

    public void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");
        registerReceiver(pkgReceiver, filter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            seqMenuCount++;
            // Equality rather than >= means further repeats within the same hold do not reopen the
            // dialog.
            if(seqMenuCount == 5) {
                showDeleteDialog();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 删除单个或全部
     */
    private void showDeleteDialog() {
        // Mode 1 skips the choice and asks only about the focused app; any other value offers
        // either the focused app or all listed apps.
        if(BusinessConfig.getExtIntOption(new String[]{"app_list.delete_mode"}) == 1) {
            showDeleteConfirm();
            return;
        }
        DialogUtils.showLeftAndRightDialog(this, R.drawable.user_delete_icon_selector, R.drawable.user_delete_all_icon_selector, StringConfig.sDelSingleContent,
                StringConfig.sClearAllContent, new DialogUtils.OnLeftOrRightClickLienter() {
                    @Override
                    public void onRightClick() {
                        showDeleteAllDialog();
                    }

                    @Override
                    public void onLeftClick() {
                        View v = getCurrentFocus();
                        // Only grid cells carry a ResolveInfo tag, so nothing happens when focus
                        // is elsewhere.
                        if (v != null && v.getTag() instanceof ResolveInfo) {
                            ResolveInfo info = (ResolveInfo) v.getTag();
                            deleteOne(info);
                        }
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    /**
     * System apps and updated system apps are refused with a message. If the package can no longer
     * be found, the delete is still attempted.
     */
    private void deleteOne(ResolveInfo info) {
        List<ResolveInfo> list = new ArrayList<ResolveInfo>();
        try {
            ApplicationInfo appinfo = getPackageManager().getApplicationInfo(info.activityInfo.packageName, 0);
            if ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appinfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                DialogUtils.showMessageDialog(AppListActivity.this, "无法卸载系统应用", "", false, null);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        list.add(info);
        deleteApps(list);
    }

    private void showDeleteConfirm() {
        // Returns silently when no view is focused or the focused view has no tag.
        View focus = getCurrentFocus();
        if (focus == null) return;
        final ResolveInfo resolveInfo = (ResolveInfo) focus.getTag();
        if (resolveInfo == null) return;
        CharSequence name = resolveInfo.loadLabel(getPackageManager());

        DialogUtils.showTwoLinesSelectDialog(this, StringConfig.getExtString("app_list.del_confirm","您确定要卸载"), name + "？", new DialogUtils.OnSelectListener() {
            @Override
            public void onConfirm() {
                deleteOne(resolveInfo);
            }

            @Override
            public void onCancel() {

            }
        });

    }

    private void showDeleteAllDialog() {
        DialogUtils.showTwoLinesSelectDialog(this, getString(R.string.tips_confirm_clear), "全部应用吗？", new DialogUtils.OnSelectListener() {
            @Override
            public void onConfirm() {
                // Passes the adapter's own list, so every shown app is queued; deleteApps does not
                // repeat the system-app check that deleteOne makes.
                deleteApps(adapter.getItems());
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 删除全部或单个
     */
    public void deleteApps(final List<ResolveInfo> list) {
        // Shows a non-cancelable progress dialog while a worker thread uninstalls the list in
        // order. The dialog closes when the loop ends, or when the cancel button closes it and
        // interrupts the worker.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.user_dialog_message_confirm, null);
        final TextView tipsTv = (TextView) view.findViewById(R.id.tips_one_tv);
        tipsTv.setText("正在卸载");
        final Thread bgWorker = new Thread() {
            @Override
            public void run() {
                final PackageManager pm = getPackageManager();
                for (final ResolveInfo info : list) {
                    // The interrupt is checked only between packages, so a delete that has already
                    // been requested still runs.
                    if (isInterrupted()) return;
                    tipsTv.post(new Runnable() {
                        @Override
                        public void run() {
                            tipsTv.setText("正在卸载 " + info.loadLabel(pm));
                        }
                    });
                    final CountDownLatch done = new CountDownLatch(1);
                    PMUtils.deletePackage(pm, info.activityInfo.packageName, new IPackageDeleteObserver.Stub() {

                        @Override
                        public void packageDeleted(String packageName, int returnCode) throws RemoteException {
                            // Runs on a binder thread and releases the worker, which waits on
                            // this package's latch.
                            done.countDown();
                        }

                    }, 0);
                    // wait until the delete observer reports back
                    synchronized(tipsTv) {
                        try {
                            // Blocks until packageDeleted fires, so the worker never requests the
                            // next delete before the previous one reports back. An interrupt while
                            // waiting ends the worker; the cancel button has already closed the
                            // dialog by then.
                            done.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                // Dialog calls must run on the UI thread, so the close is posted through the text
                // view.
                tipsTv.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                    }
                });
            }

        };
        bgWorker.start();
        final TextView confirmTv = (TextView) view.findViewById(R.id.confirm_tv);
        confirmTv.setText(R.string.cancel);
        String btnShow = BusinessConfig.getExtOption("app.list.delete.btn.show", "true");
        // Any value other than "true" (ignoring case) hides the cancel button. Because the dialog
        // is also non-cancelable, only the end of the loop can close it then.
        if(!Boolean.parseBoolean(btnShow)){
            confirmTv.setVisibility(View.INVISIBLE);
        }
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                bgWorker.interrupt();
            }
        });
        dialog.show();
        dialog.setCancelable(false);
        // setContentView comes after show() because an AlertDialog installs its own layout when it
        // is first shown, and that layout would replace a view set earlier.
        dialog.setContentView(view);
        dialog.getWindow().setDimAmount(0.8f);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            // Releasing MENU ends the hold, so the next press starts counting from zero.
            seqMenuCount = 0;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(pkgReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DialogUtils.clearDialogs();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void loadApps() {
        // Reloads the blacklist on every call, so changes to the file or config apply on the next
        // package broadcast.
        loadBlackList();
        final PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> rlist = pm.queryIntentActivities(mainIntent, 0);
        List<ResolveInfo> list = new ArrayList<ResolveInfo>();

        // The default of 1 keeps system apps and only 0 filters them out. If the flags cannot be
        // read, the app is kept.
        boolean disableSystemApp = BusinessConfig.getExtIntOption("app_list.system_app", 1) == 0;
        for(ResolveInfo info: rlist) {
            if(BLACK_LIST.contains(info.activityInfo.packageName)) continue;
            if(disableSystemApp){
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(info.activityInfo.packageName, 0);
                    if((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                            || (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) continue;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            list.add(info);
        }
        Collections.sort(list, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                String ln = lhs.loadLabel(pm).toString();
                String rn = rhs.loadLabel(pm).toString();
                // String.compareTo orders by UTF-16 code units, so uppercase Latin labels sort
                // before lowercase ones and the order is not locale-aware.
                return ln.compareTo(rn);
            }
        });
        adapter.setItems(list);
        wgl.requestFocus();
        // The count is the filtered list, e.g. 12 shown apps put （12） after the title text.
        title.setText(StringConfig.getExtString("app_list.title","应用") + "（" + list.size() + "）");
    }

    private void loadBlackList() {
        File file = new File(BusinessConfig.sAppBlackListFile);
        // A missing or empty file leaves the previous set in place. So does a read error part way
        // through, because the new set is assigned only after the whole file has been read.
        if(file.exists() && file.length() > 0) {
            Set<String> bSet = new HashSet<String>();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                while((line = reader.readLine()) != null) {
                    line = line.trim();
                    if(!TextUtils.isEmpty(line)) {
                        bSet.add(line);
                    }
                }
                BLACK_LIST = bSet;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeSilently(reader);
            }
        }
        String val = BusinessConfig.getExtOption("app_list.black_list");
        if(!TextUtils.isEmpty(val)) {
            // Config entries are split on '|', e.g. "a.b|c.d" adds two package names; unlike file
            // lines, they are not trimmed.
            BLACK_LIST.addAll(Arrays.asList(val.split("\\|")));
        }
        StbApp.sApp.mOpApp.commonOp(194);
    }

    /**
     * Shows the prompt configured for a package at most once per date. The date of the last
     * showing is stored under the package name, and the method returns early when it equals the
     * current date. A configured display time of 0 falls back to 2000 ms.
     */
    public void maybeShowStartAppPrompt(String packageName) {
        String prompt = BusinessConfig.getExtOption(packageName);
        Log.d(TAG, "maybeShowStartAppPrompt packageName = " + packageName + ", prompt = " + prompt);
        if (TextUtils.isEmpty(prompt)) return;
        String currentDate = TimeHelper.getCurrentDate();
        String showPromptDate = SysUtils.getSysSpProp(packageName);
        Log.d(TAG, "maybeShowStartAppPrompt currentDate = " + currentDate + ", showPromptDate = " + showPromptDate);
        if (TextUtils.equals(currentDate, showPromptDate)) return;
        SysUtils.setSysSpPropSync(packageName, currentDate);
        int displayTime = BusinessConfig.getExtIntOption(new String[]{"prompt.display.time.millis"});
        Log.d(TAG, "maybeShowStartAppPrompt displayTime = " + displayTime);
        Messager.show(prompt, displayTime == 0 ? 2000 : displayTime);
    }

    /**
     * One instance serves as the click and long-click listener for every cell. Text views show the
     * icon above a single-line label.
     */
    class AppAdapter extends ArrayLoopWeightGridAdapter<ResolveInfo> implements View.OnClickListener, View.OnLongClickListener {

        public AppAdapter() {
            super(10);
            setOrientation(ORIENTATION_VERTICAL);
            setLineSize(5);
            setEnableLoop(false);
        }

        @Override
        public int getXSpace() {
            return dp10 * 3;
        }

        @Override
        public int getYSpace() {
            return dp10 * 3;
        }

        @Override
        public void bindData(View convertView, int position) {
            TextView tv = (TextView) convertView;
            ResolveInfo info = getItem(position);
            Drawable loadIcon = info.loadIcon(getPackageManager());
            // setCompoundDrawables draws at the drawable's own bounds, unlike the
            // WithIntrinsicBounds variant, so the 136dp square must be set here.
            loadIcon.setBounds(0, 0, StbApp.dp2px(136), StbApp.dp2px(136));
            tv.setPadding(dp10 * 3, dp10 * 3, dp10 * 3, dp10 * 3);
            tv.setCompoundDrawables(null, loadIcon, null, null);
            tv.setText(info.loadLabel(getPackageManager()));
            // The tag is how onClick and the delete dialogs recover which app a cell shows.
            tv.setTag(info);
        }

        public List<ResolveInfo> getItems() {
            return items;
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView tv = new TextView(parent.getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(21);
            tv.setCompoundDrawablePadding(dp10 * 2);
            tv.setFocusable(true);
            tv.setOnClickListener(this);
            tv.setLongClickable(true);
            tv.setOnLongClickListener(this);
            tv.setTextColor(0xffffffff);
            tv.setSingleLine();
            tv.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
            // -1 makes the marquee repeat without limit.
            tv.setMarqueeRepeatLimit(-1);
            tv.setBackgroundDrawable(ResUtils.getDrawableList(0xff257BEC, 0x1aa6c5ff));
            return tv;
        }

        @Override
        public void onClick(View v) {
            try {
                ResolveInfo info = (ResolveInfo) v.getTag();
                Intent intent = new Intent();
                // Launches the exact activity component in a new task. Any failure, such as the
                // app having been removed, is logged and the prompt is skipped.
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
                maybeShowStartAppPrompt(info.activityInfo.packageName);
            } catch (Exception e) {
                android.util.Log.d(TAG, "onClick e = " + e);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // When the option is off, returning false lets the long press fall through to normal
            // handling.
            if(BusinessConfig.getExtIntOption(new String[]{"app_list.long_click_delete"}) == 1) {
                showDeleteDialog();
                return true;
            }
            return false;
        }

    }
}
