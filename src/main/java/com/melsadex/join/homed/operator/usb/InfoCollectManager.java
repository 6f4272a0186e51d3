/*
 * Builds a JSON snapshot of the device: settings flags, build fields, serial, network interfaces
 * with MACs and non-loopback addresses, memory and flash sizes, system properties, installed
 * packages, system features, input-method settings activities, and the text of key layout, key
 * character map and input device configuration files. getSysInfo takes the object from
 * getBaseInfo, appends the package, feature, input-method and key-file sections, and returns it as
 * a string. One shared instance holds the application context, and getSysInfo also stores the
 * build fields in instance fields. Progress lines go only to the debug log through sendMsg.
 */
package com.melsadex.join.homed.operator.usb;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.NetUtils;

import com.melsadex.join.homed.stb.StbApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class InfoCollectManager {
	static final String TAG = InfoCollectManager.class.getSimpleName();
	/**
	 * Created by the first get call and reused afterwards, so a context passed to any later call
	 * is ignored.
	 */
	private static InfoCollectManager sMe;
	private final Context ctx;

	String brand, model, manufacturer, sysVer;
	public File finalFile;
	/**
	 * Roots searched in this order for the idc, keylayout and keychars subfolders; a file present
	 * under several roots is recorded once per root.
	 */
	String[] sys_folders = {
			"/odm/usr/", "/vendor/usr/", "/system/usr/", "/data/system/devices/",
	};

	private InfoCollectManager(Context ctx) {
		// The application context is kept so the shared instance does not hold on to whichever
		// activity or service passed itself in.
		this.ctx = ctx.getApplicationContext();
	}

	public static InfoCollectManager get() {
		// Uses the application instance exposed statically by StbApp.
		return get(StbApp.sApp);
	}

	public static InfoCollectManager get(Context ctx) {
		if (sMe == null) {
			sMe = new InfoCollectManager(ctx);
		}
		return sMe;
	}

	/**
	 * Appends to the object from getBaseInfo; a JSON error, or a package that can no longer be
	 * looked up between listing and getApplicationInfo, aborts the whole call with that exception.
	 */
	public String getSysInfo() throws Exception {
		sysVer = Build.VERSION.RELEASE;
		brand = Build.BRAND;
		model = Build.MODEL;
		manufacturer = Build.MANUFACTURER;
		// Only logged; for example brand B, model M, release 9 and incremental 42 give
		// V4_B_M_9_42.
		String prefix = "V4_" +  brand + "_" + model + "_" + sysVer + "_" + Build.VERSION.INCREMENTAL;
		JSONObject sysInfo = getBaseInfo();
		sendMsg("Build info: " + prefix);
		PackageManager pm = ctx.getPackageManager();
		List<PackageInfo> pkgList = pm.getInstalledPackages(0);

		FeatureInfo[] features = pm.getSystemAvailableFeatures();
		// A null feature array leaves the features key out entirely rather than writing an empty
		// array.
		if (features != null) {
			JSONArray featuresJson = new JSONArray();
			sysInfo.put("features", featuresJson);
			for (FeatureInfo info : features) {
				featuresJson.put(info.name);
			}
		}
		JSONArray apps = new JSONArray();
		sysInfo.put("apps", apps);
		for (PackageInfo info : pkgList) {
			ApplicationInfo appInfo = pm.getApplicationInfo(info.packageName, 0);
			JSONObject jobj = new JSONObject();
			apps.put(jobj);
			jobj.put("package", info.packageName);
			jobj.put("name", appInfo.loadLabel(pm));
			jobj.put("path", appInfo.sourceDir);
			// True for preinstalled packages and for updated preinstalled packages, since either
			// bit makes the masked value non-zero; the raw flags are stored next to it.
			jobj.put("system_app", (appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
			jobj.put("flags", appInfo.flags);
			jobj.put("uid", appInfo.uid);
			jobj.put("versionCode", info.versionCode);
			jobj.put("versionName", info.versionName);
			jobj.put("sharedUserId", info.sharedUserId);
			jobj.put("firstInstallTime", info.firstInstallTime);
			jobj.put("lastUpdateTime", info.lastUpdateTime);
			File file = new File(appInfo.sourceDir);
			// File.length returns 0 when the APK path cannot be read, so a 0 size here does not
			// prove an empty file.
			sendMsg("pkg=" + appInfo.loadLabel(pm) + ", size=" + file.length());
		}
		// Activities that answer the input method settings action, serialised by addResolveList.
		List<ResolveInfo> input_methods = pm.queryIntentActivities(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS), 0);
		addResolveList(sysInfo, "input_method_settings", input_methods);
		JSONArray key_idc = new JSONArray();
		sysInfo.put("key_idc", key_idc);
		addAllFiles(key_idc, "idc", ".idc");

		JSONArray key_kl = new JSONArray();
		sysInfo.put("key_kl", key_kl);
		addAllFiles(key_kl, "keylayout", ".kl");

		JSONArray key_kcm = new JSONArray();
		sysInfo.put("key_kcm", key_kcm);
		addAllFiles(key_kcm, "keychars", ".kcm");

		return sysInfo.toString();
	}

	/**
	 * Memory, flash and property failures are swallowed so the object is still returned; a JSON or
	 * socket error during interface listing propagates to the caller.
	 */
	public JSONObject getBaseInfo() throws JSONException, SocketException {
		String android_id = SysUtils.getAndroidId(ctx);
		String setup_complete = Settings.Secure.getString(ctx.getContentResolver(), "user_setup_complete");
		sendMsg("setup_complete = " + setup_complete);
		JSONObject sysInfo = new JSONObject();
		sysInfo.put("package_name", ctx.getPackageName());
		JSONObject build = new JSONObject();
		sysInfo.put("build", build);
		build.put("android_id", android_id);
		build.put("user_setup_complete", setup_complete);
		// Global settings exist from API 17, so the provisioned flag is omitted on older releases.
		if (Build.VERSION.SDK_INT >= 17) {
			String device_provision = Settings.Global.getString(ctx.getContentResolver(), Settings.Global.DEVICE_PROVISIONED);
			build.put("device_provisioned", device_provision);
		}
		// The TV setup flag is read only from API 26 on.
		if (Build.VERSION.SDK_INT >= 26) {
			String tv_setup_complete = Settings.Secure.getString(ctx.getContentResolver(), "tv_user_setup_complete");
			build.put("tv_user_setup_complete", tv_setup_complete);
			sendMsg("tv_user_setup_complete=" + tv_setup_complete);
		}

		build.put("brand", Build.BRAND);
		build.put("model", Build.MODEL);
		build.put("manufacturer", Build.MANUFACTURER);
		build.put("version_release", Build.VERSION.RELEASE);
		build.put("id", Build.ID);
		build.put("display", Build.DISPLAY);
		build.put("product", Build.PRODUCT);
		build.put("device", Build.DEVICE);
		build.put("board", Build.BOARD);
		build.put("fingerprint", Build.FINGERPRINT);
		build.put("type", Build.TYPE);
		build.put("tags", Build.TAGS);
		// SUPPORTED_ABIS exists from API 21; older releases report the two legacy ABI fields
		// instead.
		if (Build.VERSION.SDK_INT >= 21) {
			build.put("supported_abis", Arrays.toString(Build.SUPPORTED_ABIS));
		} else {
			build.put("supported_abis", Arrays.toString(new String[]{Build.CPU_ABI, Build.CPU_ABI2}));
		}
		build.put("version_inc", Build.VERSION.INCREMENTAL);
		build.put("version_sdk", Build.VERSION.SDK_INT);
		build.put("hardware", Build.HARDWARE);
		build.put("serial", getSerial());

		JSONArray nets = new JSONArray();
		sysInfo.put("nets", nets);
		Enumeration<NetworkInterface> enu = NetUtils.getNetworkInterfaces();
		while (enu.hasMoreElements()) {
			NetworkInterface ni = enu.nextElement();
			JSONObject nij = new JSONObject();
			nij.put("name", ni.getName());
			byte[] mac = NetUtils.getMac(ni);
			// A null MAC means the interface has no hardware address, and the mac key is then
			// omitted.
			if (mac != null) {
				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++) {
					// Each byte becomes two uppercase hex digits plus a dash; a boxed negative
					// Byte is formatted unsigned, so bytes 0x0A and 0xFF give 0A-FF- before the
					// trailing dash is removed.
					buf.append(String.format("%02X-", mac[idx]));
				}
				// An empty MAC array leaves the buffer empty, so the deletion must be guarded.
				if (buf.length() > 0) {
					buf.deleteCharAt(buf.length() - 1);
				}
				String macStr = buf.toString();
				nij.put("mac", macStr);
			}

			Enumeration<InetAddress> aenu = ni.getInetAddresses();
			JSONArray ips = new JSONArray();
			nij.put("ips", ips);
			while (aenu.hasMoreElements()) {
				InetAddress addr =  aenu.nextElement();
				if (!addr.isLoopbackAddress()) {
					// Uppercasing makes IPv6 hex digits capitals to match the MAC format.
					String sAddr = addr.getHostAddress().toUpperCase();
					ips.put(sAddr);
				}
			}
			nets.put(nij);
		}

		try {
			if (Build.VERSION.SDK_INT >= 16) {
				ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(memoryInfo);

				// Fields are read by reflection and bytes are converted to whole megabytes, e.g.
				// 2147483648 bytes gives 2048MB; since memory is put only after both reads, any
				// failure drops the memory key entirely.
				Field totalField = memoryInfo.getClass().getField("totalMem");
				long totalRam = totalField.getLong(memoryInfo) / 1024 / 1024;

				Field availField = memoryInfo.getClass().getField("availMem");
				long avail = availField.getLong(memoryInfo) / 1024 / 1024;

				JSONObject mem = new JSONObject();
				sysInfo.put("memory", mem);
				mem.put("total", totalRam + "MB");
				mem.put("free", avail + "MB");
			}
		} catch (Throwable ignore) {
		}

		try {
			// flash space
			StatFs stats = new StatFs(ctx.getFilesDir().getAbsolutePath());
			JSONObject flash = new JSONObject();
			// The flash object is attached before it is filled, so a later failure leaves an empty
			// flash entry.
			sysInfo.put("flash", flash);
			if (Build.VERSION.SDK_INT >= 18) {
				flash.put("total", stats.getTotalBytes() / 1024 / 1024 + "MB");
				flash.put("free", stats.getAvailableBytes() / 1024 / 1024 + "MB");
			} else {
				// Before API 18, block count times block size is computed as long after the cast
				// so large volumes cannot overflow int.
				flash.put("total", (long) stats.getBlockCount() * stats.getBlockSize() / 1024 / 1024 + "MB");
				flash.put("free", (long) stats.getAvailableBlocks() * stats.getBlockSize() / 1024 / 1024 + "MB");
			}
		} catch (Throwable ignore) {
		}

		{
			JSONObject props = new JSONObject();
			sysInfo.put("props", props);
			File file = new File("/system/build.prop");
			try {
				Properties pp = new Properties();
				// A read failure leaves props empty and switches to the getprop fallback below.
				pp.load(new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), "UTF-8"));
				for (Object key : pp.keySet()) {
					if (key instanceof String) {
						Object val = pp.get(key);
						props.put((String) key, val);
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "failed to load " + file);

				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("getprop").getInputStream()));
					// Matches lines of the form [key]: [value], e.g. [ro.product.model]: [M] gives
					// key ro.product.model and value M; lines that do not match are skipped.
					final Pattern pref = Pattern.compile("\\[(.*)\\]: *\\[(.*)\\]");
					String line;
					while ((line = reader.readLine()) != null) {
						Matcher matcher = pref.matcher(line);
						if (matcher.matches()) {
							props.put(matcher.group(1), matcher.group(2));
						}
					}
				} catch (Exception e2) {
					Log.w(TAG, "failed to run getprop", e2);
				}
			}
		}

		return sysInfo;
	}

	/**
	 * Build.getSerial can throw SecurityException without the phone state permission; that is
	 * swallowed, and an empty or unknown result falls back to SysUtils with the serial property
	 * names and unknown as the default.
	 */
	private static String getSerial() {
		String serial = null;
		try {
			if (Build.VERSION.SDK_INT >= 26) {
				serial  = Build.getSerial();
			} else {
				serial = Build.SERIAL;
			}
		} catch (Exception ignore) {
		}
		if (TextUtils.isEmpty(serial) || "unknown".equals(serial)) {
			serial = SysUtils.getSystemPropertyExt("ro.serialno|ro.boot.serialno", "unknown");
		}
		return serial;
	}

	/**
	 * For each root, lists files in root plus sub_folder whose names end with ext and stores each
	 * absolute path with its UTF-8 text; listFiles returns null on an I/O error, and that folder
	 * is then skipped.
	 */
	private void addAllFiles(JSONArray items, String sub_folder, final String ext) throws JSONException {
		for (String folderName : sys_folders) {
			File folder = new File(folderName + sub_folder);
			if (folder.exists()) {
				File[] files = folder.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(ext);
					}
				});
				if (files != null) {
					for (File file : files) {
						JSONObject item = new JSONObject();
						item.put("name", file.getAbsolutePath());
						item.put("content", IOUtils.loadFileText(file.getAbsolutePath(), "UTF-8"));
						items.put(item);
					}
				}
			}
		}
	}

	private void sendMsg(String s) {
		Log.d(TAG, s);
	}

	/**
	 * Entries without activityInfo still record match, priority and preferredOrder, so every
	 * resolve result yields one array element.
	 */
	private void addResolveList(JSONObject root, String key, List<ResolveInfo> list) throws JSONException {
		JSONArray rArray = new JSONArray();
		root.put(key, rArray);

		for (ResolveInfo info : list) {
			JSONObject rInfo = new JSONObject();
			rArray.put(rInfo);

			if (info.activityInfo != null) {
				rInfo.put("package", info.activityInfo.packageName);
				rInfo.put("activity", info.activityInfo.name);
				rInfo.put("target", info.activityInfo.targetActivity);
			}
			rInfo.put("match", info.match);
			rInfo.put("priority", info.priority);
			rInfo.put("preferredOrder", info.preferredOrder);
		}
	}
}
