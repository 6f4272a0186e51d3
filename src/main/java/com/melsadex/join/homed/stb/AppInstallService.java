/*
 * Checks for new versions of this app or of other packages, then downloads and installs the APKs.
 * checkAppUpdate fetches a properties document and compares app.version.code with the installed
 * versionCode. When the remote code is higher, downloadAndInstall queues this IntentService and
 * marks the package as downloading. onHandleIntent streams the APK into files/download, records
 * progress in the shared status event, and installs it silently when running as the system uid or
 * through PMUtils otherwise. removeDownloadingPkg then clears the package and posts its final
 * status. Checks for this app are throttled by static time and URL state and are rescheduled
 * through the main-looper handler.
 */
package com.melsadex.join.homed.stb;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.cache.JSONApiHelper;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.IOUtils;

import com.melsadex.join.homed.stb.stub.StubActivityX;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.topway.homed.live.Messager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;
import tv.ipanel.util.PMUtils;

public class AppInstallService extends IntentService {


	final private static String TAG = AppInstallService.class.getSimpleName();
	/**
	 * Holds the packages that have a download in flight. This list is also the lock for pkgMap, so
	 * add and remove change both collections together.
	 */
	private static final List<String> downloadingPkgs = new ArrayList<>();
	/**
	 * Keys read from the update response: the remote version code, and the APK path, which may be
	 * relative to the response URL.
	 */
	static final String PROP_VER_CODE = "app.version.code";
	static final String PROP_APP_FILE = "app.file";
	/**
	 * Maps each package to its progress event. addDownloadingPkg creates the event and the
	 * download callback changes it in place, so anyone holding that object sees total and
	 * downloaded grow.
	 */
	private static final Map<String, EventPkgInstallStatus> pkgMap = new HashMap<>();
	public static String EXTRA_APK_URL = "apk_url";
	public static String EXTRA_REPLACE = "replace_app";
	public static String EXTRA_PKG = "apk_pkg";
	public static String EXTRA_APP_DETAIL = "app_detail";
	public static final String ACTION_INSTALL_RESULT = "ipanel.action.INSTALL_RESULT";
	/**
	 * checkAppUpdate uses this to skip a new check while a download for the package is still
	 * pending.
	 */
	public static boolean isPkgDownloading(String packageName){
		synchronized (downloadingPkgs){
			return downloadingPkgs.contains(packageName);
		}
	}


	public static EventPkgInstallStatus getPkgInstallStatus(String packageName){
		return pkgMap.get(packageName);
	}

	/**
	 * Creates a status-0 event, marks the package, and posts the event on the UI thread.
	 * downloadAndInstall calls this right after startService so that onHandleIntent can find the
	 * event through getPkgInstallStatus.
	 */
	public static void addDownloadingPkg(String packageName) {
		EventPkgInstallStatus status = new EventPkgInstallStatus(packageName,0);
		synchronized (downloadingPkgs) {
			downloadingPkgs.add(packageName);
			pkgMap.put(packageName,status);
		}
		OttoUtils.postOnUiThread(status);
	}


	/**
	 * Drops the package from both collections and posts a new event with the final status.
	 * onHandleIntent passes 1 after installPkg returns and -1999 on any exception.
	 */
	public static void removeDownloadingPkg(String packageName,int status){
		synchronized (downloadingPkgs){
			pkgMap.remove(packageName);
			downloadingPkgs.remove(packageName);
		}
		OttoUtils.postOnUiThread(new EventPkgInstallStatus(packageName,status));

	}


	/**
	 * Event posted through OttoUtils. total and downloaded are byte counts taken from the
	 * request's content length and the current stream position.
	 */
	public static class EventPkgInstallStatus {
		public String pkg;
		public int status;
		public long total;
		public long downloaded;
		public EventPkgInstallStatus(String pkg,int status){
			this.pkg = pkg;
			this.status = status;
		}
	}

	public AppInstallService() {
		super(AppInstallService.class.getSimpleName());

	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. It returns early when no URL
	 * is given, or when no activity can install APKs; the second case also shows a 5-second
	 * message naming the package.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(EXTRA_APK_URL);
		final String pkg = intent.getStringExtra(EXTRA_PKG);
		if (TextUtils.isEmpty(url)) {
			Log.i(TAG,"onHandleIntent empty url");
			return;
		}

		if(!hasPackageInstallerUI()){
			Log.i(TAG,"onHandleIntent no package installer UI detected");
			Messager.show("系统无法安装APK "+pkg ,  5000);
			return;
		}

		HttpURLConnection connection = null;
		File temp = null;
		try {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			Log.d(TAG,"download apk for: "+pkg);
			Log.d(TAG,"connect to "+ url);
			File dir = getDownloadDir();
			dir.mkdirs();
			// The file name comes from pkg.hashCode(), so each package reuses one fixed file, and
			// any leftover copy is deleted before the new download.
			temp = new File(dir, "update_" + pkg.hashCode() + ".apk");
			if (temp.exists()) {
				temp.delete();
			}
			temp.createNewFile();
			// Makes the directory and its parent traversable by everyone and the APK readable by
			// everyone, so another process can reach the file by its path; write access stays
			// owner-only.
			dir.setExecutable(true, false);
			dir.getParentFile().setExecutable(true, false);
			temp.setReadable(true, false);
			temp.setWritable(true, true);

			// This may be null if the package was not registered through addDownloadingPkg before
			// this runs; the progress callback then records nothing.
			final EventPkgInstallStatus event = getPkgInstallStatus(pkg);
			HttpUtils.RequestContext reqContext = new HttpUtils.RequestContext();
			reqContext.socketTimeout = 60*1000;
			reqContext.progress = (pos,size)->{
				if(event!=null) {
					event.total = reqContext.contentLength;
					event.downloaded = pos;
				}
			};

			// Blocking GET that streams the response body into the temp file, with a 60-second
			// socket timeout.
			HttpUtils.syncGet(reqContext,url,null,"UTF-8",new FileOutputStream(temp));

			Log.d(TAG,"download complete url=" + url + ", fileSize= " + temp.length());
			// The order is track, then install, then clear with status 1. On the session path the
			// real outcome arrives later as an ACTION_INSTALL_RESULT broadcast, so status 1 means
			// the install was handed off.
			trackAppUpdate(url, pkg);
			installPkg(this, temp, pkg);
			removeDownloadingPkg(pkg,1);
		} catch (Exception e) {
			Log.w(TAG, e);
			// Any failure, during download or during install, deletes the partial file and posts
			// status -1999.
			if(temp!=null){
				temp.delete();
			}
			removeDownloadingPkg(pkg,-1999);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Calls canRequestPackageInstalls through LocalIntentUtils.evalFunc. Any result other than
	 * Boolean true, including null, counts as false.
	 */
	public static boolean canRequestPackageInstalls() {
		Object result = LocalIntentUtils.evalFunc(StbApp.sApp, Uri.parse("func://StbApp.(.getPackageManager)canRequestPackageInstalls"), StbApp.sApp);
		return result instanceof Boolean && (Boolean)result;
	}

	/**
	 * Lives under the app's private files directory. onHandleIntent creates it, and installPkg
	 * also hands it to PMUtils.installApk.
	 */
	public static File getDownloadDir() {
		return new File(StbApp.sApp.getFilesDir(), "download");
	}

	/**
	 * Returns true for the system user without querying anything. Otherwise it checks whether any
	 * activity handles ACTION_VIEW on a placeholder temp.apk with the APK MIME type. The Android O
	 * branch only logs when there is no unknown-sources settings screen; it does not change the
	 * result.
	 */
	public static boolean hasPackageInstallerUI() {
		boolean systemUser = HomedDataManager.isSystemUser();
		if (systemUser) {
			return true;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (!canRequestPackageInstalls()) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
				List<ResolveInfo> resolveInfo = StbApp.sApp.getPackageManager().queryIntentActivities(intent, 0);
				if (resolveInfo == null || resolveInfo.isEmpty()) {
					Log.d(TAG, "no activity to handle " + intent.toUri(0));
				}
			}
		}

		File temp = new File(getDownloadDir(), "temp.apk");
		Intent i = new Intent(Intent.ACTION_VIEW);
		String mimType = StbApp.sApp.getResources().getString(R.string.apk_mime_type);

		Log.d(TAG,"mimType = " + mimType);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Uri apkUri = FileProvider.getUriForFile(StbApp.sApp, StbApp.sApp.getPackageName()+".fileProvider", temp);
			i.setDataAndType(apkUri, mimType);
		}else{
			i.setDataAndType(Uri.fromFile(temp), mimType);
		}
		List<ResolveInfo> ls = StbApp.sApp.getPackageManager().queryIntentActivities(i, 0);
		if (ls != null && ls.size() > 0) {
			return true;
		}

		return false;

	}

	/**
	 * Uid 1000 is the Android system uid, which can install silently. Other callers go through
	 * PMUtils.installApk with a FileProvider URI, using BusinessConfig's custom_install_provider
	 * when it is set. An InstallException is logged and swallowed, so onHandleIntent still posts
	 * status 1.
	 */
	public static void installPkg(Context ctx, File temp, String pname){
		Log.d(TAG, "installPkg uid = " + ctx.getApplicationInfo().uid + ", pname = " + pname + ", file = " + temp.getAbsolutePath());

		if(ctx.getApplicationInfo().uid == 1000){
			silentInstallPkg(ctx, temp, pname);
			// When this app updates itself as a DVB player while it is on top, it launches a stub
			// activity to stop possible DVB playback.
			if(HomedDataManager.isDvbPlayer() && StbApp.isOnTop() && TextUtils.equals(ctx.getPackageName(),pname)) {
				Log.d(TAG,"start an transparent activity to stop possible dvb playback");
				final Intent stub = new Intent(ctx, StubActivityX.class);
				stub.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(stub);
			}
		}else{

			try {
				String fileProvider = ctx.getPackageName()+".fileProvider";
				String customInstallProvider = BusinessConfig.getExtOption("custom_install_provider", "");
				if (!TextUtils.isEmpty(customInstallProvider)) {
					fileProvider = customInstallProvider;
				}
				PMUtils.installApk(300,ctx, temp.getAbsolutePath(), getDownloadDir(), FileProvider.getUriForFile(ctx, fileProvider, temp).toString());
			} catch (PMUtils.InstallException e) {
				Log.w(TAG,e);
			}

		}

	}




	/**
	 * Tries three routes in order: the platform app's hook, then a PackageInstaller session on
	 * Android N and later when the method exists, then PMUtils.installPackage with an observer.
	 * The last two report through an ACTION_INSTALL_RESULT broadcast that carries a boolean
	 * "result" extra.
	 */
	@SneakyThrows
	public static void silentInstallPkg(Context ctx, File temp, String pname){

		if (StbApp.sApp.mPlatformApp.silentInstallPkg(ctx, temp, pname)) {
			Log.d(TAG, "silentInstall via platform app " + pname);
			return;
		}

		// An optional hint is shown for 6 s (dura × 2) while the thread sleeps 3 s, so the install
		// starts while the message is still visible. An interrupt only ends the wait early.
		String hint = StringConfig.getExtString("app.update.hint");
		if (!TextUtils.isEmpty(hint)) {
			Log.d(TAG, "show update hint start " + hint);
			int dura = 3000;
			Messager.show(hint, dura * 2);
			try {
				Thread.sleep(dura);
			} catch (InterruptedException e) {
			}
			Log.d(TAG, "show update hint end");
		}

		// This option is used only by the legacy PMUtils route at the end.
		int option = PMUtils.INSTALL_REPLACE_EXISTING();
		PackageManager pm = ctx.getPackageManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && hasPackageInstaller(pm)) {
			PackageInstaller packageInstaller = pm.getPackageInstaller();
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			params.setAppPackageName(pname);
			int sessionId;
			PackageInstaller.Session session = null;
			try {
				sessionId = packageInstaller.createSession(params);
				Log.d(TAG,"install by session, id "+sessionId);
				session = packageInstaller.openSession(sessionId);
				OutputStream out = null;
				InputStream is = null;
				try {
					// Copies the APK into the session in 8 KiB chunks, declaring the file length.
					// fsync makes the bytes durable before commit.
					out = session.openWrite(pname, 0, temp.length());
					is = new BufferedInputStream(new FileInputStream(temp));
					byte[] buf = new byte[ 8*1024];
					int len;
					while ((len = is.read(buf)) != -1) {
						out.write(buf, 0, len);
					}

					session.fsync(out);
				} finally {
					IOUtils.closeSilently(is);
					IOUtils.closeSilently(out);
				}

				// Carrier intent for the commit status PendingIntent. Using the session id as the
				// request code keeps the PendingIntents of different sessions distinct.
				Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED);
				PackageInstaller.SessionCallback callback = new PackageInstaller.SessionCallback() {
					@Override
					public void onCreated(int i) {
						Log.d(TAG,"onCreated sessionId = " + i);
					}

					@Override
					public void onBadgingChanged(int i) {
						Log.d(TAG,"onBadgingChanged sessionId = " + i);
					}

					@Override
					public void onActiveChanged(int i, boolean b) {
						Log.d(TAG,"onActiveChanged sessionId = " + i + ", " + b);
					}

					@Override
					public void onProgressChanged(int i, float v) {
						Log.d(TAG,"onProgressChanged sessionId = " + i + ", " + v);
					}

					// Unregisters itself, then broadcasts the result with a package: data URI so
					// receivers can tell which package finished.
					@Override
					public void onFinished(int i, boolean b) {
						Log.d(TAG,"onFinished sessionId = " + i + ", success = " + b);
						packageInstaller.unregisterSessionCallback(this);

						Intent intentRet = new Intent(ACTION_INSTALL_RESULT, Uri.fromParts("package", pname, null));
						intentRet.putExtra("result", b);
						Log.i(TAG, "broadcast install result " + intentRet.toUri(0));
						ctx.sendBroadcast(intentRet);
					}
				};

				// The callback is registered on the main-looper handler before commit, so the
				// finish event is not missed.
				packageInstaller.registerSessionCallback(callback, uiHandler);
				IntentSender statusReceiver = PendingIntent.getBroadcast(ctx, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
				session.commit(statusReceiver);
			} catch (Exception e){
				Log.w(TAG, e);
			}finally {
				// The session is closed and the APK deleted right after commit, whether commit
				// succeeded or threw.
				if (session != null) {
					session.close();
				}
				temp.delete();
			}
			return;
		}

		// Legacy route: the observer deletes the APK only once the package manager reports back,
		// and maps INSTALL_SUCCEEDED to a result of true.
		IPackageInstallObserver.Stub stub = new IPackageInstallObserver.Stub() {
			@Override
			public void packageInstalled(String arg0, int arg1) throws RemoteException {
				Log.d(TAG,"package = " + arg0 + ", resultCode=" + arg1);
				Log.d(TAG,"apk file = " +temp.getAbsolutePath()+", size=" + temp.length());
				temp.delete();

				Intent intent = new Intent(ACTION_INSTALL_RESULT, Uri.fromParts("package", pname, null));
				intent.putExtra("result", arg1 == PackageManager.INSTALL_SUCCEEDED);
				Log.i(TAG, "broadcast install result " + intent.toUri(0));
				ctx.sendBroadcast(intent);
			}
		};
		boolean ret = PMUtils.installPackage(pm, Uri.fromFile(temp), stub, option, null);
		Log.d(TAG, "install by pmutil ret = " + ret);
	}

	/**
	 * True when getPackageInstaller can be found by reflection on the runtime PackageManager
	 * class.
	 */
	private static boolean hasPackageInstaller(PackageManager pm) {
		try {
			Object method = pm.getClass().getMethod("getPackageInstaller");
			return method != null;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * Default check: this app's own package, not forced, URL taken from configuration. uiHandler
	 * calls this for periodic rechecks.
	 */
	public static void checkAppUpdate(Context ctx) {
		checkAppUpdate(ctx, false, null);
	}

	public static void checkAppUpdate(boolean force) {
		checkAppUpdate(StbApp.sApp, force, null);
	}

	/**
	 * Forced check for any package against an explicit URL.
	 */
	public static void checkAppUpdate(String pkg, String url) {
		checkAppUpdate(StbApp.sApp, true, url, pkg);
	}

	public static void checkAppUpdate(Context ctx, boolean force, String url) {
		checkAppUpdate(ctx, force, url, ctx.getPackageName());
	}

	public static void checkAppUpdate(Context ctx, boolean force, String url, final String pkg) {
		final boolean isSelf = TextUtils.equals(pkg,ctx.getPackageName());
		String tempUrl = url;
		// Without a URL, the system property persist.sys.homed.update wins. Its default is the BSS
		// URL from HomedDataManager or, when that is empty, the property
		// persist.sys.homed.update0.
		if (TextUtils.isEmpty(tempUrl)) {
			String bssUpdate = HomedDataManager.getAppUpdateUrl();
			if (TextUtils.isEmpty(bssUpdate)) {
				bssUpdate = SysUtils.getAppOrSysProp("persist.sys.homed.update0");
			}
			tempUrl = SysUtils.getSystemProperty("persist.sys.homed.update", bssUpdate);
		}
		if (!TextUtils.isEmpty(tempUrl)) {
			tempUrl = HomedDataManager.extractDynamicParams(ctx, tempUrl);
		}

		// Only for this app's own package, commonOp(140, ...) may replace the URL; a null result
		// keeps the current one.
		if(isSelf) {
			Object newUrl = StbApp.sApp.mOpApp.commonOp(140, tempUrl);
			if (newUrl != null) {
				Log.d(TAG, "hook update url to " + newUrl);
				tempUrl = (String) newUrl;
			}
		}
		Log.d(TAG, "tempUrl = " + tempUrl + ", isSelf  = " + isSelf);
		// The interval is refreshed from BusinessConfig on every call, even when the URL then
		// turns out empty.
		updateInterval = BusinessConfig.sAppUpdateInterval;
		if (TextUtils.isEmpty(tempUrl)) {
			return;
		}

		if(isPkgDownloading(pkg)){
			Log.d(TAG,pkg+" is downloading, skip update check");
			return;
		}

		// Self checks only: a non-forced check of the same URL within updateInterval ms of the
		// last one returns. For example, with 900000 ms and a last check at 1000000, a call at
		// 1500000 returns and one at 1900000 proceeds. Any queued recheck is removed, so at most
		// one stays pending.
		if (isSelf) {
			Log.d(TAG, "checkAppUpdate lastCheckTime = " + lastCheckTime + ", current=" + SystemClock.elapsedRealtime() + ", update interval = " +updateInterval + ", lastCheckUrl = " + lastCheckUrl);
			if (!force) {
				if (TextUtils.equals(lastCheckUrl, tempUrl)) {
					long cur = SystemClock.elapsedRealtime();
					long last = lastCheckTime;
					if ((cur - last) < updateInterval) {
						return;
					}
				}
			}
			uiHandler.removeMessages(0);
			lastCheckTime = SystemClock.elapsedRealtime();
			lastCheckUrl = tempUrl;
		}
		JSONApiHelper.ConnectSettings connectSettings = new JSONApiHelper.ConnectSettings();
		final String url2 = tempUrl;
		connectSettings.setReqHeader("User-agent", System.getProperty("http.agent") + ",smarttv2ProxyAp_jscn, V20000");
		JSONApiHelper.callJSONAPI(ctx, JSONApiHelper.CallbackType.NoCache, connectSettings,
				url2,null, new JSONApiHelper.StringResponseListener() {
					@Override
					public void onResponse(String resp) {
						Log.d(TAG,"version resp: "+resp);
						try {
							Properties prop = new Properties();
							// Properties.load reads the bytes as ISO-8859-1 key=value lines.
							prop.load(new ByteArrayInputStream(resp.getBytes()));
							String ver = prop.getProperty(PROP_VER_CODE);
							// -1 means not installed. A missing other package is installed
							// whenever the remote code is 0 or more, while a missing own package
							// is rethrown and counted as an error.
							int versionCode = -1;
							try {
								PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(pkg, 0);
								versionCode = packageInfo.versionCode;
								Log.d(TAG,"pkg = " + pkg + ", versionCode = " + versionCode);
							} catch (PackageManager.NameNotFoundException e){
								if(isSelf){
									throw e;
								}
							}
							String fileUrl = prop.getProperty(PROP_APP_FILE);
							fileUrl = resolvePath(url2, fileUrl);
							// Integer.valueOf throws on a missing or non-numeric code, and the
							// catch below handles it.
							if (Integer.valueOf(ver) > versionCode) {
								downloadAndInstall(fileUrl,pkg);
							}
							if(isSelf) {
								errorCount = 0;
							}
						} catch (Exception e) {
							if(isSelf) {
								errorCount++;
							}
							e.printStackTrace();

						}
						// Self checks always schedule the next one on uiHandler. errorCount counts
						// consecutive failures and is reset on success, so after 5 failures in a
						// row the retry falls back to updateInterval.
						if(isSelf) {
							Message message = uiHandler.obtainMessage(0, ctx);
							// retry sooner while the server could not be reached
							if (errorCount < 5 && connectSettings.responseCode <= 0) {
								// Resetting the time lets the 10-second retry pass the throttle
								// even though the URL is unchanged.
								lastCheckTime = Integer.MIN_VALUE;
								uiHandler.sendMessageDelayed(message, 10 * 1000);
							} else {
								uiHandler.sendMessageDelayed(message, updateInterval);
							}
						}
					}
				});

	}

	/**
	 * Skips when the caller is neither the system user nor able to show an installer UI. Otherwise
	 * it queues the service intent and marks the package as downloading.
	 */
	public static void downloadAndInstall(String fileUrl, String pkg) {
		if(!HomedDataManager.isSystemUser() && !hasPackageInstallerUI()) {
			Log.d(TAG,"no package installer ui, skip download");
			return;
		}
		Context ctx = StbApp.sApp;
		Intent intent = new Intent(ctx,AppInstallService.class);
		intent.putExtra(EXTRA_APK_URL,fileUrl);
		intent.putExtra(EXTRA_PKG,pkg);
		intent.putExtra(EXTRA_REPLACE,true);

		ctx.startService(intent);
		addDownloadingPkg(pkg);
	}

	/**
	 * Uninstalls through PMUtils with no observer and flags 0.
	 */
	public static void deleteApp(String packageName) {
		PackageManager pm = StbApp.sApp.getPackageManager();
		PMUtils.deletePackage(pm,packageName,null,0);
	}

	/**
	 * Throttle state for self checks. Integer.MIN_VALUE lets the first check through; the
	 * 15-minute default is overwritten from BusinessConfig on each check.
	 */
	static long lastCheckTime = Integer.MIN_VALUE;
	static long updateInterval = 15 * 60 * 1000;
	static String lastCheckUrl;
	static int errorCount = 0;
	/**
	 * Main-looper handler: message 0 carries the Context and reruns a default self check.
	 */
	static Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					checkAppUpdate((Context)msg.obj);
					break;
			}
		}
	};

	/**
	 * Absolute http or https values pass through unchanged. Otherwise val replaces everything
	 * after the last slash of srcUrl, so .../dir/ver.properties with app.apk gives
	 * .../dir/app.apk. Without any slash, val is returned as is.
	 */
	public static String resolvePath(String srcUrl, String val) {
		if (val.startsWith("http://") || val.startsWith("https://")) {
			return val;
		}
		int index = srcUrl.lastIndexOf('/');
		if (index != -1) {
			return srcUrl.substring(0, index + 1) + val;
		}
		return val;
	}

	/**
	 * Reports a V3 collection event only when collection is enabled. appName is always this app's
	 * label even for another pkg, and appVersion stays null if pkg is not installed. It runs after
	 * the download and before the install, so it reads the version being replaced.
	 */
	public void trackAppUpdate(String url, String pkg) {
		if (!BusinessConfig.sEnableCollectV3) {
			return;
		}
		String appName = StbApp.sApp.getApplicationInfo().loadLabel(StbApp.sApp.getPackageManager()).toString();
		String appVersion = null;
		try {
			PackageInfo packageInfo = StbApp.sApp.getPackageManager().getPackageInfo(pkg, 0);
			appVersion = packageInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "[trackAppUpdate] appName : " + appName + ", appVersion = " + appVersion);
		V3TrackHelper.AppUpdateTrackInfo appUpdateTrackInfo = V3TrackHelper.me.getAppUpdateTrackInfo("1", "", appName,
				appVersion, pkg, "2", url, "", "");
		V3TrackHelper.me.trackAppUpdate(appUpdateTrackInfo);
	}
}
