/*
 * Installs, verifies and inspects Android packages, mostly through hidden PackageManager methods
 * reached by reflection. installApk is the main path. It parses the archive and checks it against
 * any installed copy with the private verifyApk. It then tries a silent session install (N and
 * later, with INSTALL_PACKAGES) or the reflective legacy installPackage on older systems, and
 * otherwise launches an installer activity. Completion is learned either from a Holder that a
 * callback fills and notifies while the caller waits on it, or by polling isInstalled until the
 * installed version or update time changes. findSysSettings and settingScore separately rank
 * system launcher apps to pick a settings app.
 */
package tv.ipanel.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.util.IOUtils;

import com.melsadex.join.homed.stb.util.HiddenApiReflection;

import com.melsadex.tv.util.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PMUtils {
    static final String TAG = PMUtils.class.getSimpleName();

    /**
     * Cached flag value; it stays null until the reflective lookup fails, and from then on the
     * stored fallback 2 is returned.
     */
    private static Integer F_INSTALL_REPLACE_EXISTING = null;

    /**
     * Reads the hidden static PackageManager.INSTALL_REPLACE_EXISTING by reflection, hence
     * getInt(null), and falls back to 2 if the field cannot be found or read. installApk passes
     * the result as the flags of the legacy installPackage call so that an existing copy is
     * replaced.
     */
    public static int INSTALL_REPLACE_EXISTING() {
        if(F_INSTALL_REPLACE_EXISTING == null){
            try {
                return HiddenApiReflection.findField(PackageManager.class,
                        "INSTALL_REPLACE_EXISTING").getInt(null);
            } catch (Exception e) {
                F_INSTALL_REPLACE_EXISTING = 2;
            }
        }
        return F_INSTALL_REPLACE_EXISTING;
    }


    /**
     * Calls the hidden installPackage(Uri, IPackageInstallObserver, int, String) by reflection.
     * True only means the call was dispatched without throwing; whether the install worked arrives
     * later through the observer. Any reflection or invocation failure is logged and gives false,
     * which installApk treats as a cue to try the installer activity.
     */
    public static boolean installPackage(PackageManager pm, Uri packageURI, Object observer,
                                         int flags, String installerPackageName) {
        try {
            Method method = HiddenApiReflection.findMethod(pm,"installPackage",Uri.class,Class.forName("android.content.pm.IPackageInstallObserver"),
                    int.class,String.class);

            method.invoke(pm,packageURI,observer,flags,installerPackageName);
            return true;
        }catch (Exception e){
            Log.w(PMUtils.class.getSimpleName(),e);
        }
        return false;
    }

    /**
     * Reflectively calls the hidden deletePackage(String, IPackageDeleteObserver, int). Failures
     * are only logged, and any outcome reaches the caller only through the observer passed in.
     */
    public static void deletePackage(PackageManager pm,String packageName, Object observer, int flags){
        try {
            Method method = HiddenApiReflection.findMethod(pm,"deletePackage",String.class,Class.forName("android.content.pm.IPackageDeleteObserver"),
                    int.class);

            method.invoke(pm,packageName,observer,flags);
        }catch (Exception e){
            Log.w(PMUtils.class.getSimpleName(),e);
        }
    }

    /**
     * Uses public getMethod on the runtime class of pm. getMethod throws rather than returning
     * null, so reaching the null check means the method exists and true is returned.
     */
    private static boolean hasPackageInstaller(PackageManager pm){
        try {
            Object obj = pm.getClass().getMethod("getPackageInstaller");
            Log.d(TAG,"hasPackageInstaller obj = " + obj);
            if(obj != null){
                return true;
            }
        } catch (NoSuchMethodException e) {

        }

        return false;
    }

    /**
     * Main-looper handler on which session callbacks are delivered, so onFinished runs on the main
     * thread rather than on the thread blocked in installPackageP.
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper());

    //系统权限安装
    public static boolean installPackageP(Context ctx, final PackageManager pm, String packageName, File temp) {
        // Silent install through a PackageInstaller session: copies the APK into the session,
        // commits it, then blocks the calling thread until onFinished reports the outcome or
        // 300000 ms pass. It must not run on the main thread, because the callback is delivered
        // there through uiHandler. installApk only calls it after confirming INSTALL_PACKAGES is
        // granted.
        final PackageInstaller packageInstaller = pm.getPackageInstaller();
        final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        PackageInstaller.Session session = null;
        try {
            int sessionId = packageInstaller.createSession(params);
            Log.d(TAG, "install by session, id " + sessionId);
            session = packageInstaller.openSession(sessionId);
            OutputStream output = null;
            InputStream input = null;
            try {
                // The entry is named after the package, starts at offset 0 and declares the full
                // file length up front.
                output = session.openWrite(packageName, 0, temp.length());
                int len;
                input = new BufferedInputStream(new FileInputStream(temp));
                byte[] buffer = new byte[8192];
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                // fsync forces the written bytes to storage before commit; the finally block then
                // closes both streams whether or not the copy succeeded.
                session.fsync(output);
            } finally {
                IOUtils.closeSilently(input);
                IOUtils.closeSilently(output);
            }
            // Shared between this thread and the callback: onFinished stores the result and
            // notifies, while the code below waits on the same monitor.
            final Holder<Boolean> holder = new Holder<>();
            // commit needs an IntentSender, so this broadcast intent is wrapped in a
            // PendingIntent; the outcome used here comes from the session callback, not from this
            // broadcast.
            final Intent intent = new Intent("tv.ipanel.util.ACTION_PKG_INSTALL");
            PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
                @Override
                public void onCreated(int i) {
                    Log.d(TAG, "onCreated sessionId = " + i);
                }

                @Override
                public void onBadgingChanged(int i) {
                    Log.d(TAG, "onBadgingChanged sessionId = " + i);
                }

                @Override
                public void onActiveChanged(int i, boolean b) {
                    Log.d(TAG, "onActiveChanged sessionId = " + i + ", " + b);
                }

                @Override
                public void onProgressChanged(int i, float v) {
                    Log.d(TAG, "onProgressChanged sessionId = " + i + ", " + v);
                }

                // Fires when the session ends, with b as the success flag. The callback
                // unregisters itself so it does not stay attached to the shared installer for
                // later sessions.
                @Override
                public void onFinished(int i, boolean b) {
                    Log.d(TAG, "onFinished sessionId = " + i + ", success = " + b);
                    synchronized (holder) {
                        holder.data = b;
                        holder.notifyAll();
                    }
                    packageInstaller.unregisterSessionCallback(this);
                }
            };
            // Registered before commit so that onFinished for this session reaches it.
            packageInstaller.registerSessionCallback(sessionCallback, uiHandler);
            // The request code is the session id, so each session gets its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces the extras of a matching one that already exists.
            session.commit(PendingIntent.getBroadcast(ctx, sessionId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            synchronized (holder) {
                try {
                    // Waits at most 300000 ms; an interrupt is swallowed and control falls through
                    // to read whatever holder.data holds.
                    holder.wait(300000);
                } catch (Exception e) {
                }
            }
            // holder.data is a Boolean. If no result arrived it is still null, unboxing throws,
            // and the outer catch turns that into false.
            return holder.data;
        } catch (Exception e) {
            Log.w(TAG, e);
            return false;
        } finally {
            if(session != null){
                // Closes the session whether the install succeeded, failed or threw.
                session.close();
            }
        }
    }

    /**
     * Checks a downloaded file against the installed package pkg. It parses the archive with
     * signatures and applies the private verifyApk with the caller's flag, returning true only for
     * 0. An unparseable file gives false.
     */
    public static boolean verifyApk(final PackageManager pm, final String pkg, File temp, int flag) {
        PackageInfo npkg = pm.getPackageArchiveInfo(temp.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (npkg == null) {
            Log.d(TAG, "failed to parse apk file: " + temp.getAbsolutePath() + ", len=" + temp.length());
            return false;
        }
        return verifyApk(pm, pkg, flag, npkg) == 0;
    }

    /**
     * Orders two packages by version code, returning a negative, zero or positive value like a
     * Comparator. From P on it compares the long version code; before P only the int versionCode
     * exists. Example: 10 against 12 gives -1.
     */
    public static int compareVersion(PackageInfo left, PackageInfo right) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            return Long.compare(left.getLongVersionCode(), right.getLongVersionCode());
        } else {
            return left.versionCode < right.versionCode ? -1 : (left.versionCode == right.versionCode ? 0 : 1);
        }
    }

    /**
     * @param newFlag 1=额外校验包名、版本号和 sharedUserId
     * @return 返回-1表示升级版本包名不一致，返回-2表示升级目标版本低于已经安装版本，
     * 返回-3表示 sharedUserId 不一致，返回-4表示未找到签名，返回-5表示签名不一致，
     * 0表示验证通过（包括未安装的情况）
     */
    private static int verifyApk(PackageManager pm, String pkg, int newFlag, PackageInfo npkg) {
        // A package that is not installed counts as a pass, so a fresh install skips every check
        // below.
        PackageInfo opkg;
        try {
            opkg = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, pkg + " not installed, new version = " + npkg.versionCode);
            return 0;
        }
        // Only flag 1 adds the name, downgrade and sharedUserId checks; any other flag goes
        // straight to the signature comparison.
        if (newFlag == 1) {
            Log.d(TAG, "New pkg: name =" + npkg.packageName +
                    ", version=" + npkg.versionCode + ", signature=");
            if (!npkg.packageName.equals(pkg)) {
                Log.d(TAG, "wrong update package, origin=" + pkg + ", new=" + npkg.packageName);
                return -1;
            }
            // Equal versions pass, so reinstalling the same version is allowed; only a strictly
            // lower new version is rejected, e.g. installed 12 and new 10 gives -2.
            if (compareVersion(npkg, opkg) < 0) {
                Log.d(TAG, "wrong update pkg version, origin=" + opkg.versionCode
                        + ", new=" + npkg.versionCode);
                return -2;
            }
            //shared user id should be equal
            if (!TextUtils.equals(opkg.sharedUserId, npkg.sharedUserId)) {
                Log.d(TAG, "wrong update pkg sharedUserId, origin=" + opkg.sharedUserId
                        + ", new=" + npkg.sharedUserId);
                return -3;
            }
        }

        // Each installed signature must match, by its char string, the new signature at the same
        // index, and the new package may carry extra ones after them. Example: installed [A] and
        // new [A, B] passes; installed [A, B] and new [A] fails the length test and gives -4;
        // installed [A] and new [C] gives -5. A null array on either side also gives -4.
        if (opkg.signatures != null && npkg.signatures != null &&
                npkg.signatures.length >= opkg.signatures.length) {
            for (int i = 0; i < opkg.signatures.length; ++i) {
                String oss = opkg.signatures[i].toCharsString();
                String nss = npkg.signatures[i].toCharsString();
                if (!oss.equals(nss)) {
                    Log.d(TAG, "wrong signature, origin=" + oss + ", new=" + nss);
                    return -5;
                }
            }
            return 0;
        }
        Log.d(TAG, "no signature found: origin=" + Arrays.toString(opkg.signatures)
                + ", new=" + Arrays.toString(npkg.signatures));
        return -4;
    }

    /**
     * Reports whether some activity can open an APK with ACTION_VIEW, building the same intent
     * shape that installPkgByIntent sends. From O on, if unknown sources are not allowed, it only
     * logs when no settings screen for granting that exists; the result does not depend on this.
     * The data points at temp.apk in downloadFolder, the name installApk copies to.
     */
    public static boolean hasPackageInstallerUI(Context context, PackageManager pm, File downloadFolder, String fileProvider) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (!canRequestPackageInstalls(pm)) {
                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                List<?> list = pm.queryIntentActivities(intent, 0);
                if (list == null || list.isEmpty()) {
                    Log.i(TAG, "no activity to handle " + intent.toUri(0));
                }
            }
        }
        File apkFile = new File(downloadFolder, "temp.apk");
        Intent install = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from a string resource, so this query matches the intent that is
        // actually sent.
        String mimeType = context.getResources().getString(R.string.apk_mime_type);
        // From N on a file URI cannot be handed to another app, so a content URI with a read grant
        // is used; fileProvider may be a ready content URI or a FileProvider authority.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri;
            if (fileProvider.startsWith("content://")) {
                contentUri = Uri.parse(fileProvider);
            } else {
                // getUriForFile throws unless the authority is declared and apkFile lies under one
                // of its configured paths.
                contentUri = FileProvider.getUriForFile(context, fileProvider, apkFile);
            }
            install.setDataAndType(contentUri, mimeType);
        }else{
            install.setDataAndType(Uri.fromFile(apkFile), mimeType);
        }
        List<?> list = pm.queryIntentActivities(install, 0);

        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Calls canRequestPackageInstalls by reflection; any failure is treated as allowed, which
     * skips the settings check in hasPackageInstallerUI.
     */
    private static boolean canRequestPackageInstalls(PackageManager pm) {
        try {
            Method method = HiddenApiReflection.findMethod(pm,"canRequestPackageInstalls");
            return (boolean) method.invoke(pm);
        } catch (Exception e) {

            Log.w(PMUtils.class.getSimpleName(), e);
            return true;
        }
    }

    /**
     * installApk throws this with code 1 when the file cannot be parsed as an APK and code 2 when
     * it fails verification against the installed package.
     */
    public static class InstallException extends Exception {
        public int code;

        public InstallException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * True when some activity answers the auto-installer action; installPkgByIntent then prefers
     * it over the standard installer.
     */
    public static boolean hasCoocaaInstaller(Context ctx) {
        List<ResolveInfo> list = ctx.getPackageManager()
                .queryIntentActivities(new Intent("coocaa.intent.action.AUTOINSTALLER"), 0);
        return list != null && !list.isEmpty();
    }

    /**
     * Hands the APK to the auto-installer activity by file path. The file is first copied into the
     * app's external cache as temp_install.apk and made readable by others, with the folder and
     * its parent made executable by others so that another app can reach it. If the folder is
     * unusable or the copy throws, the original path is sent instead.
     */
    public static void startCoocaaInstaller(Context ctx, File apkFile, String packageName) {
        try {
            File folder = ctx.getExternalCacheDir();
            if (folder != null && (folder.exists() || folder.mkdirs()) && folder.canWrite()) {
                folder.setExecutable(true, false);
                // The parent directory also needs the execute bit for others, or they cannot
                // traverse down to the file.
                folder.getParentFile().setExecutable(true, false);
                File temp = new File(folder, "temp_install.apk");
                IOUtils.fileCopy(apkFile, temp);
                temp.setReadable(true, false);
                Log.i(TAG, "startCoocaaInstaller temp apk = " + temp.getAbsolutePath());
                apkFile = temp;
            } else {
                Log.i(TAG, "startCoocaaInstaller, unable to access " + folder);
            }
        } catch (Throwable t) {
            Log.w(TAG, "startCoocaaInstaller error", t);
        }
        Intent intent = new Intent("coocaa.intent.action.AUTOINSTALLER");
        // NEW_TASK is required because ctx may be a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("apkfilepath", apkFile.getAbsolutePath());
        intent.putExtra("pkgName", packageName);
        Log.i(TAG, "startCoocaaInstaller " + intent.toUri(0));
        ctx.startActivity(intent);
    }

    /**
     * Launches an installer UI for apkFile and returns at once without knowing the outcome.
     */
    public static void installPkgByIntent(Context ctx, File apkFile, String packageName, String fileProvider) {
        Log.d(TAG, "installPkg uid = " + ctx.getApplicationInfo().uid
                + ", pname = " + packageName + ", file = " + apkFile.getAbsolutePath());
        if (hasCoocaaInstaller(ctx)) {
            startCoocaaInstaller(ctx, apkFile, packageName);
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Marks the request as not coming from an unknown source, an extra read by the system
        // package installer.
        install.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
        String mimeType = ctx.getResources().getString(R.string.apk_mime_type);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri;
            if (fileProvider.startsWith("content://")) {
                contentUri = Uri.parse(fileProvider);
            } else {
                contentUri = FileProvider.getUriForFile(ctx, fileProvider, apkFile);
            }
            install.setDataAndType(contentUri, mimeType);
        }else{
            install.setDataAndType(Uri.fromFile(apkFile), mimeType);
        }
        // startActivity throws if nothing handles the intent, which is why installApk checks
        // hasPackageInstallerUI first.
        ctx.startActivity(install);
    }

    /**
     * Plain presence check; a missing package raises NameNotFoundException, which is mapped to
     * false.
     */
    public static boolean isInstalled(PackageManager pm, String pkg) {
        try {
            return null != pm.getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * With origin given, installed means changed since origin was taken: true when versionCode or
     * lastUpdateTime differs, so a reinstall of the same version still counts through its newer
     * update time. Without origin it falls back to plain presence. maybeWaitForInstall uses it to
     * detect completion.
     */
    public static boolean isInstalled(PackageManager pm, String pkg, PackageInfo origin) {
        PackageInfo info;
        try {
            info = pm.getPackageInfo(pkg, 0);
            if (origin != null) {
                Log.d(TAG, "isInstalled origin: " + origin.versionCode + " / " + origin.lastUpdateTime
                        + ", new: " + info.versionCode + " / " + info.lastUpdateTime);
                return origin.versionCode != info.versionCode || origin.lastUpdateTime != info.lastUpdateTime;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return info != null;
    }

    /**
     * Form with timeout 0, which returns as soon as the install is started on the session and
     * activity paths.
     */
    public static String installApk(Context ctx, String filePath, File providerFolder, String fileProvider)
            throws InstallException {
        return installApk(0, ctx, filePath, providerFolder, fileProvider);
    }

    //timeout 0表示不需要等待，直接返回
    public static String installApk(int timeout, Context ctx,
                                    String filePath, File providerFolder, String fileProvider)
            throws InstallException {
        // timeout is in seconds, and 0 or a negative value gives the 300000 ms default; e.g. 30
        // gives 30000 ms. The legacy observer path waits on this value even when timeout is 0.
        int finalTimeout = timeout > 0 ? 1000 * timeout : 300000;

        final PackageManager pm = ctx.getPackageManager();
        PackageInfo npkg = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
        File tempFile = new File(filePath);
        if (npkg == null) {
            Log.d(TAG, "failed to parse apk file: " + filePath + ", len=" + tempFile.length());
            throw new InstallException(1, "无效的APK文件 " + filePath);
        }
        String pkg = npkg.packageName;
        // Flag 1 enables the full name, version and sharedUserId checks.
        int verifyRet = verifyApk(pm, pkg, 1, npkg);
        if (verifyRet != 0) {
            String msg = "";
            // Maps verifyApk's negative codes to user-facing messages; every one of them is thrown
            // with code 2.
            switch (verifyRet) {
                case -5:
                    msg = "APK 签名与已安装版本不一致";
                    break;
                case -4:
                    msg = "APK 未签名";
                    break;
                case -3:
                    msg = "APK 与已安装版本不一致";
                    break;
                case -2:
                    msg = "APK 版本低于已安装版本";
                    break;
                case -1:
                    msg = "APK 包名不一致";
                    break;
                default:
                    msg = "";
                    break;
            }
            Log.d(TAG, "verifyApk failed file: " + filePath + ", len=" + tempFile.length());
            throw new InstallException(2, "升级验证失败：" + msg);
        }
        // Snapshot of the installed package, or null when absent, used later by isInstalled to
        // tell a finished update from the old copy.
        PackageInfo origin = null;
        try {
            origin = pm.getPackageInfo(npkg.packageName, 0);
        } catch (Exception e) {

        }
        // Checks whether this app itself holds INSTALL_PACKAGES, which the silent session install
        // needs.
        int permission = pm.checkPermission("android.permission.INSTALL_PACKAGES", ctx.getPackageName());

        Log.d(TAG, "installApk permission = " + permission + ", sdk = " + android.os.Build.VERSION.SDK_INT);
        // N+在有安装权限的情况下可悄无声息的安装
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && hasPackageInstaller(pm)) {
            // A missing permission or a failed session install falls through to the installer
            // activity below.
            if (permission == PackageManager.PERMISSION_GRANTED && installPackageP(ctx, pm, pkg, tempFile)) {
                return timeout == 0 ? pkg : maybeWaitForInstall(pm, pkg, origin, finalTimeout);
            }
        } else {
            //flags 参数标记是否覆盖安装
            final Holder<Boolean> holder = new Holder<>();
            // The observer treats resultCode 0 as success and stores the result in holder for the
            // wait below.
            boolean ret = installPackage(pm, Uri.fromFile(tempFile), new IPackageInstallObserver.Stub() {
                @Override
                public void packageInstalled(String packageName, int resultCode) throws RemoteException {
                    Log.d(TAG, "package = " + packageName + ", resultCode=" + resultCode);
                    synchronized (holder) {
                        holder.data = (resultCode == 0);
                        holder.notifyAll();
                    }
                }
            }, INSTALL_REPLACE_EXISTING(), null);
            Log.d(TAG, "installApk ret = " + ret);
            // Only a dispatched reflective call has an observer result to wait for; otherwise
            // control drops to the activity fallback. After waiting, a null or false result gives
            // null.
            if (ret) {
                synchronized (holder) {
                    try {
                        holder.wait(finalTimeout);
                    } catch (Exception e) {
                    }
                }
                return Boolean.TRUE.equals(holder.data) ? pkg : null;
            }
        }
        // With no activity able to open an APK there is no way left to install, so null is
        // returned.
        if (!hasPackageInstallerUI(ctx, pm, providerFolder, fileProvider)) {
            Log.d(TAG, "No package installer found");
            return null;
        }
        File target;
        // The file is copied only when it is not already inside providerFolder, and the copy is
        // always named temp.apk, the name hasPackageInstallerUI builds its URI from.
        if (providerFolder.equals(tempFile.getParentFile())) {
            target = tempFile;
        } else {
            target = new File(providerFolder, "temp.apk");
            try {
                IOUtils.fileCopy(tempFile, target);
            } catch (IOException e) {
                Log.w(TAG, e);
                return null;
            }
        }
        // Lets other apps traverse both folders and read the APK when it is passed as a file URI.
        providerFolder.setExecutable(true, false);
        providerFolder.getParentFile().setExecutable(true, false);
        target.setReadable(true, false);
        // Both branches start the installer; with timeout 0 the package name is returned at once,
        // otherwise the code polls until the package changes or the timeout ends.
        if (timeout == 0) {
            installPkgByIntent(ctx, target, pkg, fileProvider);
            return pkg;
        } else {
            installPkgByIntent(ctx, target, pkg, fileProvider);
            return maybeWaitForInstall(pm, pkg, origin, finalTimeout);
        }
    }

    /**
     * Checks once, then polls every 100 ms for finalTimeout / 100 rounds, e.g. 300000 ms gives
     * 3000 checks. Returns pkg once isInstalled sees a change from origin, or null on timeout or
     * interrupt.
     */
    private static String maybeWaitForInstall(PackageManager pm, String pkg, PackageInfo origin, int finalTimeout) {
        if (isInstalled(pm, pkg, origin)) {
            return pkg;
        } else {
            for (int i = 0; i < finalTimeout / 100; ++i) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return null;
                }
                if (isInstalled(pm, pkg, origin)) {
                    return pkg;
                }
            }
            return null;
        }
    }

    /**
     * 找到系统设置应用
     */
    public static ResolveInfo findSysSettings(Context context) {
        // Considers launcher activities of system or updated-system apps running as uid 1000, the
        // system user, that request WRITE_SECURE_SETTINGS. It returns the one with the highest
        // settingScore, or null if none qualify.
        final PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> rlist = pm.queryIntentActivities(mainIntent, 0);

        List<ResolveInfo> candidates = new ArrayList<>();
        for (ResolveInfo info : rlist) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(info.activityInfo.packageName, 0);
                PackageInfo packageInfo = pm.getPackageInfo(info.activityInfo.packageName, PackageManager.GET_PERMISSIONS);

                // A package requesting no permissions has a null array here; Arrays.asList then
                // throws, and the catch below skips that app.
                List<String> plist = Arrays.asList(packageInfo.requestedPermissions);
                if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))
                        != 0 && ai.uid == 1000 && plist.contains("android.permission.WRITE_SECURE_SETTINGS")) {
                    candidates.add(info);
                }
            } catch (Exception e) {
            }
        }
        if (candidates.isEmpty()) {
            return null;
        } else {
            // The arguments are swapped, o2 before o1, so the sort is descending and index 0 holds
            // the best score.
            Collections.sort(candidates, (o1, o2) ->
                    Integer.compare(settingScore(pm, o2), settingScore(pm, o1)));
            return candidates.get(0);
        }
    }

    /**
     * Heuristic score: +5 when the package name contains setting, +2 when the activity class name
     * does, and +1 for each of six settings-related permissions requested. Example: a package with
     * settings in its name, an activity named SettingsActivity, and requests for WRITE_SETTINGS
     * and SET_TIME scores 5 + 2 + 2 = 9.
     */
    private static int settingScore(PackageManager pm, ResolveInfo resolveInfo) {
        int score = 0;
        if (resolveInfo.activityInfo.packageName.toLowerCase().contains("setting")) {
            score += 5;
        }
        if (resolveInfo.activityInfo.name.toLowerCase().contains("setting")) {
            score += 2;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that can no longer be found keeps only its name-based score.
            return score;
        }
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            List<String> plist = Arrays.asList(packageInfo.requestedPermissions);
            for (String perm : Arrays.asList("android.permission.WRITE_SETTINGS",
                    "android.permission.MODIFY_AUDIO_SETTINGS",
                    "android.permission.MOUNT_UNMOUNT_FILESYSTEMS",
                    "android.permission.SET_TIME",
                    "android.permission.DELETE_PACKAGES",
                    "android.permission.MASTER_CLEAR")) {
                if (plist.contains(perm)) {
                    ++score;
                }
            }
            Log.v(TAG, "settingScore " + resolveInfo.activityInfo.packageName + ": " + score);
            return score;
        }
        return score;
    }
}
