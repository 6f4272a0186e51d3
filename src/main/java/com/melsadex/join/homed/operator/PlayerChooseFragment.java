/*
 * Builds a hidden operator screen for choosing players and running support tools. Three pairs of
 * checkboxes pick the system player or the Exo player for live, btv and vod playback. The choices
 * are stored as system properties and take effect after the app restarts. Ten more buttons share
 * one click listener that dispatches by view id to tools for logging, data, theme and key events.
 * Slow work (log folder scans, theme loading, network release lookups) runs off the main thread,
 * and its result comes back to the UI as an AlertDialog.
 */
package com.melsadex.join.homed.operator;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.CrashMonitor;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.IOUtils;

import com.ixrerix.dvblive.sdk.playersdk.PlayerType;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PlayerChooseFragment extends BaseFragment {
    private final String TAG = PlayerChooseFragment.class.getSimpleName();
    private Button btnPlayer;
    private Button btnRefresh;

    private LinearLayout playerChoose;
    private CheckBox liveSystemPlayer;
    private CheckBox liveExoPlayer;
    private CheckBox btvSystemPlayer;
    private CheckBox btvExoPlayer;
    private Button btnSave;
    private Button btnRestart;
    private CheckBox vodSystemPlayer;
    private CheckBox vodExoPlayer;
    private GridLayout btnLine;
    private Button btnLogout;
    private Button btnXhook;
    private Button btnLevel;
    private Button btnLog;
    private Button btnTvInfo;
    private Button btnReleaseInfo;
    private Button btnSystemInfo;
    private Button btnTheme;
    private Button btnKeyTest;
    private Button btnRemoveData;
    /**
     * Holds the ten tool buttons found in initButtons, kept in the same order as its id array.
     */
    private final List<Button> controlButtons = new ArrayList<>();
    /**
     * One shared listener for every tool button, so handleButtonClick is the single place that
     * maps a view id to its action.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 统一在handleButtonClick中处理
            handleButtonClick(v.getId());
        }
    };
    /**
     * Display names for the log level dialog, matched by index to logLevelValues; index 0 means
     * the level is left to the server.
     */
    private final String[] logLevelNames = {"服务端控制", "VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
    /**
     * Stored log level for each name at the same index; for example position 3 ("INFO") stores 4,
     * and 0 stands for server control.
     */
    private final int[] logLevelValues = {0, 2, 3, 4, 5, 6, 7};

    /**
     * Bound to the main looper so worker threads such as the log scan can post their dialogs back
     * to the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The steps run in this order because initViews and initButtons must fill the fields
        // first. setupCheckboxGroups comes before loadSettings so that loaded states already pass
        // through the one-choice listeners.
        View view = inflater.inflate(R.layout.player_choose_frag, container, false);
        // 初始化视图组件
        initViews(view);
        // 初始化按钮
        initButtons(view);
        // 设置复选框组
        setupCheckboxGroups();
        // 设置按钮点击事件
        setupButtonListeners();
        // 加载设置
        loadSettings();
        return view;
    }

    private void initViews(View view) {
        btnLine = view.findViewById(R.id.btn_line);
        btnLogout = view.findViewById(R.id.btn_logout);
        btnXhook = view.findViewById(R.id.btn_xhook);
        btnLevel = view.findViewById(R.id.btn_level);
        btnLog = view.findViewById(R.id.btn_log);
        btnTvInfo = view.findViewById(R.id.btn_tv_info);
        btnReleaseInfo = view.findViewById(R.id.btn_release_info);
        btnSystemInfo = view.findViewById(R.id.btn_system_info);
        btnTheme = view.findViewById(R.id.btn_theme);
        btnKeyTest = view.findViewById(R.id.btn_key_test);
        btnRemoveData = view.findViewById(R.id.btn_remove_data);
        playerChoose = (LinearLayout) view.findViewById(R.id.player_choose);
        btnPlayer = (Button) view.findViewById(R.id.btn_player);
        btnRefresh = (Button) view.findViewById(R.id.btn_refresh);
        // Toggles the player choice panel between VISIBLE and GONE; any state other than GONE
        // counts as shown and is hidden.
        btnPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerChoose.getVisibility() == View.GONE) {
                    playerChoose.setVisibility(View.VISIBLE);
                } else {
                    playerChoose.setVisibility(View.GONE);
                }
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartApp();
            }
        });

        liveSystemPlayer = view.findViewById(R.id.live_system_player);
        liveExoPlayer = view.findViewById(R.id.live_exo_player);
        btvSystemPlayer = view.findViewById(R.id.btv_system_player);
        btvExoPlayer = view.findViewById(R.id.btv_exo_player);
        vodSystemPlayer = view.findViewById(R.id.vod_system_player);
        vodExoPlayer = view.findViewById(R.id.vod_exo_player);
        btnSave = view.findViewById(R.id.btn_save);
        btnRestart = view.findViewById(R.id.btn_restart);
        // Every child of the button grid gets a key listener, so pressing back on any of them
        // closes the host activity with no transition animation. Only ACTION_DOWN is handled, so
        // the matching key-up event is not treated a second time.
        for (int i = 0; i < btnLine.getChildCount(); i++) {
            View childAt = btnLine.getChildAt(i);
            childAt.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // 响应返回按键指令
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            Log.d(TAG, "BtnLine button back pressed");
                            getActivity().finish();
                            getActivity().overridePendingTransition(0, 0);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void loadSettings() {
        // 读取系统属性, 动态设置CheckBox的状态
        String player = SysUtils.getSysSpProp("jscn.default_player");
        if (player != null) {
            PlayerType playerType = PlayerType.valueOf(player.toUpperCase(Locale.ROOT));
            liveSystemPlayer.setChecked(playerType == PlayerType.SYSTEM_PLAYER);
            liveExoPlayer.setChecked(playerType == PlayerType.EXO_PLAYER);
        } else {
            liveExoPlayer.setChecked(true);
        }

        player = SysUtils.getSysSpProp("jscn.vod.player_4");
        if (player != null) {
            PlayerType playerType = PlayerType.valueOf(player.toUpperCase(Locale.ROOT));
            btvSystemPlayer.setChecked(playerType == PlayerType.SYSTEM_PLAYER);
            btvExoPlayer.setChecked(playerType == PlayerType.EXO_PLAYER);
        } else {
            btvExoPlayer.setChecked(true);
        }

        player = SysUtils.getSysSpProp("jscn.vod.player_2");
        if (player != null) {
            PlayerType playerType = PlayerType.valueOf(player.toUpperCase(Locale.ROOT));
            vodSystemPlayer.setChecked(playerType == PlayerType.SYSTEM_PLAYER);
            vodExoPlayer.setChecked(playerType == PlayerType.EXO_PLAYER);
        } else {
            vodSystemPlayer.setChecked(true);
        }
    }

    private void setupCheckboxGroups() {
        // 设置单选组
        setupSingleChoice(liveSystemPlayer, liveExoPlayer);
        setupSingleChoice(btvSystemPlayer, btvExoPlayer);
        setupSingleChoice(vodSystemPlayer, vodExoPlayer);
    }

    /**
     * Makes two checkboxes act as a pair where at most one is checked. Checking one clears the
     * other. Clearing the other fires the listener with isChecked false, which does nothing, so
     * the calls never loop. Unchecking a box by hand can leave both boxes empty.
     */
    private void setupSingleChoice(final CheckBox box1, final CheckBox box2) {
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (buttonView == box1) {
                        box2.setChecked(false);
                    } else {
                        box1.setChecked(false);
                    }
                }
            }
        };
        box1.setOnCheckedChangeListener(listener);
        box2.setOnCheckedChangeListener(listener);
    }

    private void setupButtonListeners() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartApp();
            }
        });
    }

    private void saveSettings() {
        // 保存设置
        SysUtils.setSysSpProp("jscn.default_player", liveSystemPlayer.isChecked() ? "SYSTEM_PLAYER" : "EXO_PLAYER");
        SysUtils.setSysSpProp("jscn.vod.player_4", btvSystemPlayer.isChecked() ? "SYSTEM_PLAYER" : "EXO_PLAYER");
        SysUtils.setSysSpProp("jscn.vod.player_2", vodSystemPlayer.isChecked() ? "SYSTEM_PLAYER" : "EXO_PLAYER");

        Toast.makeText(StbApp.sApp, "保存成功，请点击重启应用按钮以生效配置", Toast.LENGTH_SHORT).show();
    }

    private void restartApp() {
        // 重启应用
        if (getActivity() != null) {
            StbApp.sApp.restartMain();
        }
    }

    private void initButtons(View view) {
        // 定义按钮ID数组
        int[] buttonIds = {
                R.id.btn_logout, R.id.btn_xhook, R.id.btn_level, R.id.btn_log,
                R.id.btn_tv_info, R.id.btn_release_info, R.id.btn_system_info,
                R.id.btn_theme, R.id.btn_key_test, R.id.btn_remove_data
        };
        // 查找按钮并设置点击事件
        for (int id : buttonIds) {
            Button btn = (Button) view.findViewById(id);
            btn.setOnClickListener(buttonClickListener);
            controlButtons.add(btn);
        }
    }

    private void handleButtonClick(int buttonId) {
        // 根据按钮ID执行相应操作
        switch (buttonId) {
            case R.id.btn_key_test: {
                Log.d(TAG, "handleButtonClick key test");
                showKeyTest();
                break;
            }
            case R.id.btn_level: {
                Log.d(TAG, "handleButtonClick log level");
                // The level is stored as a string under "operator.log.level" and parsed to an int,
                // with "0" (server control) as the default when the key is absent.
                SharedPreferences sp = HomedDataManager.getsHomedSettingsSP();
                int currentLogLevel = Integer.parseInt(sp.getString("operator.log.level", "0"));
                showLogLevelDialog(currentLogLevel);
                break;
            }
            case R.id.btn_log: {
                Log.d(TAG, "handleButtonClick log files info");
                getLogFilesInfo();
                break;
            }
            case R.id.btn_logout: {
                Log.d(TAG, "handleButtonClick logout");
                OperatorAppImpl.Logout();
                getActivity().finish();
                break;
            }
            case R.id.btn_release_info: {
                Log.d(TAG, "handleButtonClick release info");
                // The id and the prefix are the same literal; mini.release, read from the JVM
                // system properties, becomes the second release to chain. If it is null or empty,
                // only one lookup runs.
                getReleaseInfo("a16fc9530e97a8cc68c2cc65dc280c06", "a16fc9530e97a8cc68c2cc65dc280c06", System.getProperty("mini.release"));
                break;
            }
            case R.id.btn_remove_data: {
                Log.d(TAG, "handleButtonClick clear data");
                clearAppData();
                break;
            }
            case R.id.btn_system_info: {
                Log.d(TAG, "handleButtonClick system info");
                new AlertDialog.Builder(getActivity()).setMessage(createInfo()).show();
                break;
            }
            case R.id.btn_theme: {
                Log.d(TAG, "handleButtonClick theme");
                // Theme loading reads and parses a file, so it runs on a new thread. showResult
                // then splits the text into lines and moves back to the UI thread to show them.
                new Thread() {
                    @Override
                    public void run() {
                        showResult(loadTheme().split("\n"));
                    }
                }.start();
                break;
            }
            case R.id.btn_tv_info: {
                Log.d(TAG, "handleButtonClick device info");
                Intent starter = EntryRouter.getHostedEntry("device_info");
                // NEW_TASK is added because the activity is started from the application context
                // rather than from this activity.
                starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                StbApp.sApp.startActivity(starter);
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);
                break;
            }
            case R.id.btn_xhook: {
                Log.d(TAG, "handleButtonClick xhook");
                SharedPreferences sp = HomedDataManager.getsHomedSettingsSP();
                // The dialog reads and writes the boolean "operator.log". The Yes or No button is
                // focused to match the current value so that a remote control user starts on the
                // active state.
                String isOpen = sp.getBoolean("operator.log", false) ? "打开" : "关闭";
                final Dialog xhookDialog = DialogUtils.getDialog(getActivity(), "Xhook开关设置", "请选择打开还是关闭Xhook\n当前状态：" + isOpen, "打开", "关闭", new DialogUtils.OnDialogResultListener() {
                    @Override
                    public void onDialogResult(boolean isYes) {
                        if (isYes) {
                            // 开启Xhook
                            sp.edit().putBoolean("operator.log", true).apply();
                        } else {
                            // 关闭Xhook
                            sp.edit().putBoolean("operator.log", false).apply();
                        }
                    }
                });
                xhookDialog.show();
                // 初始选中状态
                if (sp.getBoolean("operator.log", false)) {
                    xhookDialog.findViewById(com.melsadex.join.ui.user.R.id.yes).requestFocus();
                } else {
                    xhookDialog.findViewById(com.melsadex.join.ui.user.R.id.no).requestFocus();
                }
                Toast.makeText(getActivity(), "修改配置后请返回上一级点击“一键重启”按钮后方可生效", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    // 显示日志级别对话框
    private void showLogLevelDialog(int currentLevel) {
        // An unknown stored level falls back to position 0. For example, a stored 4 gives position
        // 3 ("INFO"), and a stored 1 gives position 0.
        int checkedItem = findCheckedPosition(currentLevel);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择日志级别");

        // 创建日志级别单选列表
        builder.setSingleChoiceItems(logLevelNames, checkedItem, (dialog, which) -> {
            ((AlertDialog) dialog).getListView().setTag(which);
        });

        // 设置确定按钮
        builder.setPositiveButton("确定", (dialog, which) -> {
            ListView listView = ((AlertDialog) dialog).getListView();
            Object selected = listView.getTag();
            // With no tag set, the initial position is used. The bounds check keeps the index
            // inside logLevelValues; for example, position 5 saves level 6 ("ERROR").
            int selectedPos = (selected == null) ? checkedItem : (Integer) selected;
            if (selectedPos >= 0 && selectedPos < logLevelValues.length) {
                int selectedValue = logLevelValues[selectedPos];
                handleSelectedLogLevel(selectedValue);
            }
        });

        // 设置取消按钮
        builder.setNegativeButton("取消", null);

        AlertDialog dialog = builder.create();
        dialog.show();
        // The tag is set after show() because the dialog's ListView exists only once the dialog
        // has been created and shown. Pressing OK with no tap then keeps the current level.
        dialog.getListView().setTag(checkedItem);
    }

    // 查找当前选中的位置
    private int findCheckedPosition(int currentLevel) {
        for (int i = 0; i < logLevelValues.length; i++) {
            if (logLevelValues[i] == currentLevel) {
                return i;
            }
        }
        return 0;
    }

    // 处理选中的日志级别
    private void handleSelectedLogLevel(int selectedValue) {
        Log.d(TAG, "handleSelectedLogLevel：" + selectedValue);
        HomedDataManager.getsHomedSettingsSP()
                .edit()
                .putString("operator.log.level", String.valueOf(selectedValue))
                .apply();
    }

    private void clearAppData() {
        try {
            // The app_patch folder under the files directory is deleted first, and then all user
            // data of the package is cleared. Any exception is only printed, so a failure in
            // either step ends the method without feedback.
            File dir = new File(StbApp.sApp.getFilesDir(), "app_patch");
            Log.d(TAG, "delete patch folder " + dir.getAbsolutePath());
            IOUtils.deleteRecursive(dir, true);
            Log.d(TAG, "end delete patch folder");

            // From KitKat on, ActivityManager.clearApplicationUserData is used. Older systems run
            // the shell command "pm clear <package>" instead.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                am.clearApplicationUserData(); // note: it has a return value!
            } else {
                String packageName = getActivity().getApplicationContext().getPackageName();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("pm clear " + packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String createInfo() {
        // Each info printer writes into one in-memory buffer. The writer is flushed before the
        // bytes are read, and those bytes are decoded with the platform default charset.
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bao);
        StbApp.printAppInfo(pw);
        pw.println();
        CrashMonitor.printAppInfo(pw, getActivity());
        CrashMonitor.printNetworkInformation(pw);
        CrashMonitor.printDeviceInformation(pw, getActivity());
        pw.flush();
        pw.close();
        return new String(bao.toByteArray());
    }

    private void showResult(final String content) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity()).setMessage(content).show();
            }
        });
    }

    /**
     * Shows each line as a row in a list dialog. Row text is forced to black. It may be called
     * from any thread, because the dialog is always built inside runOnUiThread.
     */
    private void showResult(final String[] list) {
        Log.d(TAG, "list length = " + list.length);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list) {
                    @Override
                    public View getView(int pos, View convert, ViewGroup parents) {
                        View v = super.getView(pos, convert, parents);
                        TextView tv = v.findViewById(android.R.id.text1);
                        tv.setTextColor(Color.BLACK);
                        return v;
                    }
                };
                new AlertDialog.Builder(getActivity()).setAdapter(adapter, null).show();
            }
        });
    }

    /**
     * Reads the synced theme file and parses it into ThemeConfig only to check that it is valid;
     * the parsed object is discarded. The result is the config URL plus the raw text, or an error
     * text with the stack trace, URL and raw text when parsing fails, or a load error message when
     * the file cannot be read.
     */
    private String loadTheme() {
        String url = HomedDataManager.getThemeConfigUrl();
        Log.d(TAG, "loadTheme url = " + url);
        File f = ThemeManager.getSyncedThemeFile();
        Log.d(TAG, "loadTheme file = " + f);
        String text = IOUtils.loadFileText(f.getAbsolutePath(), "UTF-8");
        if (text != null) {
            try {
                HomedDataManager.gson.fromJson(text, ThemeManager.ThemeConfig.class);
            } catch (Exception err) {
                Log.d(TAG, "loadTheme = Theme JSON 格式错误!!!!");
                return "Theme JSON 格式错误!!!! ：\n" + err.getLocalizedMessage()
                        + "\n" + android.util.Log.getStackTraceString(err)
                        + "\n\n" + url + "\n\n" + text;
            }

            Log.d(TAG, "loadTheme = " + url + "\n" + text);
            return url + "\n" + text;
        } else {
            Log.d(TAG, "loadTheme = Error in load theme file for " + url);
            return "Error in load theme file for " + url;
        }
    }

    /**
     * Recursively lists a tree. A folder adds its absolute path, then its plain files, then its
     * subfolders. Each file adds a line such as "  app.log, len=1024, md5=<hash>". A listFiles
     * result of null or empty adds nothing.
     */
    private void buildFileInfos(File folder, StringBuilder sb) {
        if (folder.isDirectory()) {
            sb.append(folder.getAbsolutePath());
            sb.append("\n");
            // Normal files first, then subfolder.
            File[] files = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.isDirectory();
                }
            });
            if (files != null && files.length > 0) {
                for (File f : files) {
                    buildFileInfos(f, sb);
                }
            }
            // sub folders
            files = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            if (files != null && files.length > 0) {
                for (File f : files) {
                    buildFileInfos(f, sb);
                }
            }
        } else {
            sb.append("  ");
            sb.append(folder.getName());
            sb.append(", len=");
            sb.append(folder.length());
            sb.append(", md5=");
            sb.append(HashUtils.calculateMD5(folder));
            sb.append("\n");
        }
    }

    private void getLogFilesInfo() {
        final File folder = new File(StbApp.sApp.getFilesDir(), "log");
        // A missing log folder is reported at once on the calling thread. Otherwise the tree walk,
        // which hashes every file, runs on a worker thread and posts its text to uiHandler.
        if (!folder.exists()) {
            showAlertMsg("no log exists");
            return;
        }

        new Thread() {
            public void run() {
                try {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("Log folder: ");
                    buildFileInfos(folder, sb);

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String s = sb.toString();
                            Log.d(TAG, s);
                            showAlertMsg(s);
                        }
                    });
                } catch (Exception err) {
                    Log.w(TAG, err);
                }
            }
        }.start();
    }

    public void getReleaseInfo(final String releaseid, final String prefix, final String nextReleaseId) {
        Log.d(TAG, "getReleaseInfo id=" + releaseid);
        Log.d(TAG, "getReleaseInfo prefix: " + prefix);
        ServiceHelper sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.TEXT);
        sHelper.setContentType("application/json; charset=UTF-8");
        sHelper.setRootUrl(CloudApi.HOST_CLOUD_SECURE + "/s/todolist/git");
        String req = "{\n    \"action\":\"get_release_info\",\n    \"id\":\"" + releaseid + "\"}";
        sHelper.callServiceAsync(StbApp.sApp, req, String.class, new ServiceHelper.ResponseHandlerT<String>() {
            @Override
            public void onResponse(boolean succeed, String result) {
                StringBuilder sb = new StringBuilder(prefix);
                sb.append("\n");

                try {
                    JSONObject results = new JSONObject(result);
                    sb.append(results.toString(2));
                } catch (Exception err) {
                    sb.append(err.getLocalizedMessage());
                }

                if (TextUtils.isEmpty(nextReleaseId)) {
                    showAlertMsg(sb.toString());
                } else {
                    sb.append("\n");
                    sb.append(nextReleaseId);
                    getReleaseInfo(nextReleaseId, sb.toString(), null);
                }
            }
        });
    }

    /**
     * Uses the app's current activity rather than this fragment's, so a reply that arrives late
     * can still be shown. It shows nothing when no activity is current.
     */
    public void showAlertMsg(final String log) {
        Activity activity = StbApp.sApp.getCurrentActivity();
        if (activity != null) {
            new AlertDialog.Builder(activity).setMessage(log).show();
        }
    }

    private void showKeyTest() {
        final TextView textView = new TextView(getActivity());
        textView.setTextSize(24F);
        int padding = SysUtils.dp2px(20);
        textView.setPadding(padding, padding, padding, padding);
        textView.setFocusableInTouchMode(true);

        // Bitmask values of the relevant modifier keys
        final Map<Integer, String> map = new LinkedHashMap<Integer, String>();
        map.put(KeyEvent.META_ALT_LEFT_ON, "META_ALT_LEFT_ON");
        map.put(KeyEvent.META_ALT_RIGHT_ON, "META_ALT_RIGHT_ON");
        map.put(KeyEvent.META_CTRL_LEFT_ON, "META_CTRL_LEFT_ON");
        map.put(KeyEvent.META_CTRL_RIGHT_ON, "META_CTRL_RIGHT_ON");
        map.put(KeyEvent.META_META_LEFT_ON, "META_META_LEFT_ON");
        map.put(KeyEvent.META_META_RIGHT_ON, "META_META_RIGHT_ON");
        map.put(KeyEvent.META_SHIFT_LEFT_ON, "META_SHIFT_LEFT_ON");
        map.put(KeyEvent.META_SHIFT_RIGHT_ON, "META_SHIFT_RIGHT_ON");
        map.put(KeyEvent.META_NUM_LOCK_ON, "META_NUM_LOCK_ON");
        map.put(0x00100000, "META_CAPS_LOCK_ON");
        map.put(0x00400000, "META_SCROLL_LOCK_ON");
        map.put(KeyEvent.META_ALT_ON, "META_ALT_ON");
        map.put(KeyEvent.META_SHIFT_ON, "META_SHIFT_ON");
        map.put(KeyEvent.META_CTRL_ON, "META_CTRL_ON");
        map.put(KeyEvent.META_META_ON, "META_META_ON");
        map.put(KeyEvent.META_SYM_ON, "META_SYM_ON");
        map.put(KeyEvent.META_FUNCTION_ON, "META_FUNCTION_ON");

        Dialog dlg = new Dialog(getActivity()) {
            // The key history lives inside the dialog, so it starts empty each time the key test
            // is opened.
            StringBuilder history = new StringBuilder();

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                String keyName = KeyEvent.keyCodeToString(keyCode);
                String text = "keyCode = " + keyCode + ", keyName = " + keyName
                        + ", modifiers=" + modifierToString(event.getModifiers(), map);

                // When the history grows past 250 characters it is cleared before the new entry is
                // added, which keeps the text view short. Entries look like "KEYCODE_A-29" and are
                // separated by commas.
                if (history.length() > 250) {
                    history.setLength(0);
                }
                if (history.length() > 0) {
                    history.append(", ");
                }
                history.append(keyName).append("-").append(keyCode);

                textView.setText(history.toString() + "\n" + text);
                // The super call is returned, so the dialog's default key handling still runs; for
                // example, back still dismisses the dialog.
                return super.onKeyDown(keyCode, event);
            }
        };

        dlg.setTitle("Click to show keyCode and name");
        dlg.setContentView(textView);
        dlg.show();

        // The text view is focusable in touch mode and takes focus after show(), so key presses
        // reach the dialog's onKeyDown.
        textView.requestFocus();
    }

    /**
     * Lists every map key whose bits are all set in state, joined by "|" in map order. For
     * example, a state with META_SHIFT_ON and META_SHIFT_LEFT_ON set gives
     * "META_SHIFT_LEFT_ON|META_SHIFT_ON". A state of 0 gives an empty string.
     */
    public static String modifierToString(int state, Map<Integer, String> map) {
        final StringBuilder str = new StringBuilder();
        for (Map.Entry<Integer, String> e : map.entrySet()) {
            int k = e.getKey();
            if ((state & k) == k) {
                if (str.length() > 0) {
                    str.append("|");
                }
                str.append(e.getValue());
            }
        }
        return str.toString();
    }
}
