package com.melsadex.join.homed.operator.usb;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.IOUtils;
import com.melsadex.join.homed.operator.UserUtils;
import com.melsadex.join.homed.operator.XHookDelegate;
import com.melsadex.join.homed.operator.log.LogReporter;
import com.melsadex.join.homed.stb.AppInstallService;
import com.melsadex.join.homed.stb.BaseDialog;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.Messager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

public class DongleManager {

    static final String TAG = DongleManager.class.getSimpleName();

    public static DongleManager sMe = new DongleManager();

    private Dialog reloadDlg;
    private String pendingApkMd5 = null;
    private DongleUpgradeApi.TodoEntry whoreUpdateStart = null;
    public int reloadFlag = 0;

    private int updateApk(DongleUpgradeApi.TodoEntry todo, int auto) {
        try {
            if ("false".equals(BusinessConfig.getExtOption("apk.update")) || "false".equals(SysUtils.getSysSpProp("apk.update", BusinessConfig.getBuildConfig("APK_UPDATE")))) {
                Log.d(TAG, "skip apk update");
                if (auto == 1) {
                    Messager.show("更新已禁用", 3000);
                }
                return -1;
            }
            if ("unkown".equals("a19151f893134a2fb614586a31ce28a0")) {
                Log.d(TAG, "skip update for none git build");
                if (auto == 1) {
                    Messager.show("非git版本无法更新", 3000);
                }
                return -1;
            }
            if (pendingApkMd5 != null && pendingApkMd5.equals(todo.getDigest())) {
                Log.d(TAG, "updateApk skip for pendingMd5 " + pendingApkMd5 + ", " + HomedDataManager.gson.toJson(todo));
                if (auto == 1) {
                    Messager.show("更新已就绪，请重启应用", 3000);
                }
                return -1;
            }

            if (todo.mode != null) {
                Log.d(TAG, "check mode " + todo.mode);
                if ("keep".equals(todo.mode)) {
                    return -1;
                }
                if ("ne".equals(todo.mode) && TextUtils.equals("a19151f893134a2fb614586a31ce28a0", todo.public_release_id)) {
                    Log.d(TAG, "release id not changed skip " + todo.public_release_id);
                    return -1;
                }
                if ("gt".equals(todo.mode) && DongleUpgradeApi.compareVer("2.0.0-20250829150409", todo.versionName) <= 0) {
                    Log.d(TAG, "versionName 2.0.0-20250829150409 is lower or equal than " + todo.versionName);
                    return -1;
                }
            }
            File rootDir = new File(StbApp.sApp.getFilesDir(), "app_patch");
            long usableSpace = IOUtils.getUsableSpace(rootDir) / 1024 / 1024;
            int minFreeSpace = BusinessConfig.getExtIntOption("update.apk.min_free_space", 100);
            Log.d(TAG, "updateApk usableSpace = " + usableSpace + "MB" + ", minFreeSpace = " + minFreeSpace + "MB");
            if (usableSpace < minFreeSpace) {        //空余存储空间不足
                Log.e(TAG, "updateApk failed, not enough space, usableSpace = " + usableSpace + "MB" + ", minFreeSpace = " + minFreeSpace + "MB");
                if (auto == 1) {
                    Messager.show("剩余存储空间仅" + usableSpace + "MB, 请清理存储空间后重试", 3000);
                }
                BeanFactory.sMe.evalAction("app_update_low_space");
                return -1;
            }
            long oldVer = 20001;
            File oldVerFolder = null;
            String oldVerStr = System.getProperty("app.patch.result");
            Log.d(TAG, "updateApk patch.result=" + oldVerStr);

            // prepare the next patch version folder, numbered app.patch.result plus 1
            if (oldVerStr != null) {
                int idx = oldVerStr.indexOf("@");
                if (idx != -1) {
                    oldVerStr = oldVerStr.substring(0, idx);
                    File oldState = new File(rootDir, oldVerStr + "/state");
                    oldVer = Integer.parseInt(oldVerStr) + 1;
                    oldVerFolder = new File(rootDir, oldVer + "");
                    if (oldState.exists()) {
                        if (oldVerFolder.exists()) {
                            Log.d(TAG, "clear nextFolder " + oldVerFolder.getAbsolutePath());
                            IOUtils.deleteRecursive(oldVerFolder, false);
                        } else {
                            oldVerFolder.mkdir();
                        }
                    } else {
                        oldVerFolder.mkdirs();
                    }
                }
            } else {
                oldVerFolder = new File(rootDir, oldVer + "");
                File oldState = new File(rootDir, oldVer + "/state");
                if (oldVerFolder.exists()) {
                    if (oldState.exists()) {
                        Log.d(TAG, "clear nextFolder " + oldVerFolder.getAbsolutePath() + ", state = " + IOUtils.loadFileText(oldState.getAbsolutePath(), "UTF-8"));
                        IOUtils.deleteRecursive(oldVerFolder, false);
                    }
                } else {
                    oldVerFolder.mkdirs();
                }
            }
            if (!rootDir.exists()) {
                Log.d(TAG, "updateApk skip, no app_patch available.");
                return -2;
            }
            File todoFile = null;
            if (oldVerFolder == null || !oldVerFolder.exists()) {
                Log.d(TAG, "updateApk invalid current ver folder");
                return -2;
            }
            try {
                File state = new File(oldVerFolder, "state");
                File oldVerDex = new File(oldVerFolder, "dex");
                File oldVerLibrary = new File(oldVerFolder, "lib");
                File targetFile = new File(oldVerDex, "patch_" + (oldVer) + ".apk");
                if (!targetFile.exists() || !HashUtils.checkHash(todo.getDigest(), todo.getDigestAlgo(), targetFile)) {
                    // do download plugin
                    IOUtils.streamCopy(new ByteArrayInputStream("0".getBytes()), new FileOutputStream(state), true);
                    if (auto == 1) {
                        todo.reload_plan = "user";
                        Messager.show("正在下载更新，请稍候", 5000);
                    }
                    todoFile = File.createTempFile("apk_update", "", oldVerFolder);
                    Log.d(TAG, "download apk " + todo.file);
                    if (todo.file.startsWith("/")) {
                        File src = new File(todo.file);
                        boolean ret = src.renameTo(todoFile);
                        Log.d(TAG, "rename apk " + todo.file + " to " + todoFile + ", ret = " + ret);
                        if (!ret) {
                            IOUtils.fileCopy(src, todoFile);
                            src.delete();
                        }
                    } else {
                        HttpUtils.syncGet(getDownProgressContext("apk"), todo.file, null, null, new FileOutputStream(todoFile));
                        // do verify md5
                        if (!HashUtils.checkHash(todo.getDigest(), todo.getDigestAlgo(), todoFile)) {
                            Log.d(TAG, "updateApk md5 mismatch for " + todo.file);
                            if (auto == 1) {
                                Messager.show("更新验证失败", 5000);
                            }
                            return -4;
                        }
                    }
                    usableSpace = IOUtils.getUsableSpace(rootDir) / 1024 / 1024;
                    Log.d(TAG, "usableSpace = " + usableSpace + "MB");
                    if (usableSpace < todoFile.length() * 2 / 1024 / 1024) {
                        if (auto == 1) {
                            Messager.show("剩余存储空间仅" + usableSpace + "MB, 请清理存储空间后重试", 3000);
                        }
                        return -1;
                    }
                    DexManager.unzipLibs(todoFile, oldVerLibrary, oldVerDex, targetFile.getName());
                    if (!oldVerDex.exists()) {
                        oldVerDex.mkdirs();
                    }
                    DexManager.unzipLoadingPlugins(todoFile, oldVerLibrary, oldVerDex, oldVerFolder);
                    todoFile.renameTo(targetFile);
                    DexManager.dexOpt(StbApp.sApp, oldVerFolder);
                    File releaseJson = new File(oldVerFolder, "release_loading.json");
                    String jsonText = null;
                    if (releaseJson.exists()) {
                        jsonText = IOUtils.loadFileText(releaseJson.getAbsolutePath(), "UTF-8");
                        Log.d(TAG, "updateApk releaseJson = " + jsonText);
                    }
                    jsonText = LogReporter.syncGetLogConfig(todo.release_id, jsonText);
                    if (jsonText != null) {
                        IOUtils.saveText2File(jsonText, new File(rootDir, "logConfig.json").getAbsolutePath(), true);
                    }
                    if (whoreUpdateStart == null) {
                        processReload(todo);
                        pendingApkMd5 = todo.getDigest();
                    }
                } else {
                    if (auto == 1) {
                        Messager.show("更新已就绪，请重启应用", 5000);
                    }
                    Log.d(TAG, "Same update already exists, skip");
                    return -3;
                }

                IOUtils.saveText2File(todo.public_release_id, new File(oldVerFolder, "releaseid").getAbsolutePath());
                state.delete();
                Log.d(TAG, "updateApk success");
                return 0;
            } catch (Exception e) {
                IOUtils.deleteRecursive(oldVerFolder, true);
                Log.w(TAG, e);
                if (auto == 1) {
                    Messager.show("更新下载异常，" + e, 5000);
                }
                return -2;
            } finally {
                if (todoFile != null) {
                    todoFile.delete();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private int updateShellApk(DongleUpgradeApi.TodoEntry todo, int auto) {
        if ("false".equals(BusinessConfig.getExtOption("apk.update")) || "false".equals(SysUtils.getSysSpProp("apk.update", BusinessConfig.getBuildConfig("APK_UPDATE")))) {
            Log.d(TAG, "skip apk update");
            if (auto == 1) {
                Messager.show("更新已禁用", 3000);
            }
            return -1;
        }
        if ("unkown".equals("a19151f893134a2fb614586a31ce28a0")) {
            Log.d(TAG, "skip update for none git build");
            if (auto == 1) {
                Messager.show("非git版本无法更新", 3000);
            }
            return -1;
        }
        if (todo.mode != null) {
            Log.d(TAG, "check mode " + todo.mode);
            if ("keep".equals(todo.mode)) {
                return -1;
            }
            if ("ne".equals(todo.mode) && TextUtils.equals("a19151f893134a2fb614586a31ce28a0", todo.public_release_id)) {
                Log.d(TAG, "release id not changed skip " + todo.public_release_id);
                return -1;
            }
            try {
                PackageInfo pkg = StbApp.sApp.getPackageManager().getPackageInfo(StbApp.sApp.getPackageName(), 0);
                if ("gt".equals(todo.mode) && DongleUpgradeApi.compareVer(pkg.versionName, todo.versionName) <= 0) {
                    Log.d(TAG, "versionName " + pkg.versionName + " is lower or equal than " + todo.versionName);
                    return -1;
                }
            } catch (Exception ignore) {
            }
        }

        File rootDir = AppInstallService.getDownloadDir();
        File targetFile = new File(rootDir, "shell_update.apk");
        if (targetFile.exists()) {
            targetFile.delete();
        }
        File patchDir = new File(StbApp.sApp.getFilesDir(), "app_patch");
        long usableSpace = IOUtils.getUsableSpace(patchDir) / 1024 / 1024;
        int minFreeSpace = BusinessConfig.getExtIntOption("update.apk.min_free_space", 100);
        Log.d(TAG, "updateApk usableSpace = " + usableSpace + "MB" + ", minFreeSpace = " + minFreeSpace + "MB");
        if (usableSpace < minFreeSpace) {        //空余存储空间不足
            Log.e(TAG, "updateApk failed, not enough space, usableSpace = " + usableSpace + "MB" + ", minFreeSpace = " + minFreeSpace + "MB");
            if (auto == 1) {
                Messager.show("剩余存储空间仅" + usableSpace + "MB, 请清理存储空间后重试", 3000);
            }
            BeanFactory.sMe.evalAction("app_update_low_space");
            return -1;
        }
        try {
            if (auto == 1) {
                todo.reload_plan = "user";
                Messager.show("正在下载更新，请稍候", 5000);
            }
            Log.d(TAG, "download apk " + todo.file + ", target = " + targetFile);
            rootDir.mkdirs();
            if (todo.file.startsWith("/")) {
                File src = new File(todo.file);
                boolean ret = src.renameTo(targetFile);
                Log.d(TAG, "rename apk " + todo.file + " to " + targetFile + ", ret = " + ret);
                if (!ret) {
                    IOUtils.fileCopy(src, targetFile);
                    src.delete();
                }
            } else {
                if (!targetFile.exists()) {
                    targetFile.createNewFile();
                }
                HttpUtils.syncGet(getDownProgressContext("apk"), todo.file, null, null, new FileOutputStream(targetFile));
                // do verify md5
                if (!HashUtils.checkHash(todo.getDigest(), todo.getDigestAlgo(), targetFile)) {
                    Log.d(TAG, "updateApk md5 mismatch for " + todo.file);
                    if (auto == 1) {
                        Messager.show("更新验证失败", 5000);
                    }
                    return -4;
                }
            }
            usableSpace = IOUtils.getUsableSpace(patchDir) / 1024 / 1024;
            Log.d(TAG, "usableSpace = " + usableSpace + "MB");
            if (usableSpace < targetFile.length() * 2 / 1024 / 1024) {
                if (auto == 1) {
                    Messager.show("剩余存储空间仅" + usableSpace + "MB, 请清理存储空间后重试", 3000);
                }
                return -1;
            }
            AppInstallService.installPkg(StbApp.sApp, targetFile, StbApp.sApp.getPackageName());
            return 0;
        } catch (Exception e) {
            IOUtils.deleteRecursive(targetFile, true);
            Log.w(TAG, e);
            if (auto == 1) {
                Messager.show("更新下载异常，" + e, 5000);
            }
            return -2;
        }
    }

    public static HttpUtils.RequestContext getDownProgressContext(String prefix) {
        HttpUtils.RequestContext context = new HttpUtils.RequestContext();
        context.progress = new IOUtils.ICopyProgress() {
            long lastTime = SystemClock.elapsedRealtime();

            @Override
            public void onProgress(long current, int tag) {
                if (SystemClock.elapsedRealtime() > lastTime + 1000) {
                    Log.d(TAG, prefix + " download progress " + current + "/" + context.contentLength);
                    lastTime = SystemClock.elapsedRealtime();
                }
            }
        };
        return context;
    }

    public static void testReload(String reloadPlan) {
        DongleUpgradeApi.TodoEntry todo = new DongleUpgradeApi.TodoEntry();
        todo.reload_plan = reloadPlan;
        sMe.processReload(todo);
    }

    private void processReload(DongleUpgradeApi.TodoEntry todo) {
        String reload = todo.reload_plan;
        Log.d(TAG, "processReload type = " + reload + ", reloadFlag = " + reloadFlag);
        if (reloadFlag == -1) {
            return; // ignore
        }
        if (!StbApp.isOnTop()) {
            Log.d(TAG, "processReload not on top, just terminate");
            XHookDelegate.flushLog();
            System.exit(0);
            return;
        }
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Log.d(TAG, "processReload not in main thread, post to ui thread");
            uiHandler.post(() -> {
                processReload(todo);
            });
            return;
        }
        if ("now".equals(reload)) {
            Log.d(TAG, "restart now");
            if (reloadDlg != null && reloadDlg.isShowing()) {
                Log.d(TAG, "processReload skip, already showing " + reloadDlg);
                return;
            }
            String msg = todo.version_note;
            if (TextUtils.isEmpty(msg)) {
                msg = "应用数据已更新, 是否立即体验";
            }
            BaseDialog dialog = UserUtils.getDialog(StbApp.sApp, ThemeManager.mainTheme, "dlg_update",
                    msg, new String[]{"yes"}, new String[]{"立即体验"}, confirmed -> {
                        if (confirmed) {
                            Log.d(TAG, "restart with user confirmed");
                            XHookDelegate.flushLog();
                            StbApp.sApp.restartMain();
                        }
                        reloadDlg = null;
                    }).countDown(BusinessConfig.getExtNumOption("app.update.now.countdown", -1).intValue(), false);
            TextView btn = dialog.findViewById(1000);
            dialog.countDownText(btn, btn, btn.getText() + "（%d）", btn.getText());
            dialog.setCancelable(false);
            StbApp.maybeSetWindowGlobal(dialog.getWindow());
            reloadDlg = dialog;
            dialog.show();
        } else if ("user".equals(reload)) {
            if (reloadDlg != null && reloadDlg.isShowing()) {
                Log.d(TAG, "processReload skip, already showing " + reloadDlg);
                return;
            }
            String msg = todo.version_note;
            if (TextUtils.isEmpty(msg)) {
                msg = "应用数据已更新, 是否立即体验";
            }
            Dialog dialog = UserUtils.getDialog(StbApp.sApp.getCurrentActivity(), ThemeManager.mainTheme, "dlg_update",
                    msg, new DialogUtils.OnDialogResultListener() {
                        @Override
                        public void onDialogResult(boolean confirmed) {
                            if (confirmed) {
                                Log.d(TAG, "restart with user confirmed");
                                XHookDelegate.flushLog();
                                StbApp.sApp.restartMain();
                            }
                            reloadDlg = null;
                        }
                    }).countDown(BusinessConfig.getExtNumOption("app.update.user.countdown", -1).intValue(), true);
            reloadDlg = dialog;
            TextView btn = dialog.findViewById(1000 + BusinessConfig.getExtNumOption("app.update.user.index", 0).intValue());
            if (btn != null) {
                ((BaseDialog) dialog).countDownText(btn, btn, btn.getText() + "（%d）", btn.getText());
            }
            dialog.show();
        }
    }

}
