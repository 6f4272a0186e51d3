package com.melsadex.join.homed.operator.usb;

import android.text.TextUtils;
import android.util.Log;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.IOUtils;
import com.melsadex.join.homed.operator.log.LogReporter;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.topway.homed.live.Messager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages component patches under files/app_patch. Each update is staged in the next numbered
 * version folder, which starts as a copy of the current one. release_loading.json there maps each
 * component id to its release info and file list.
 */
public class DongleManager {
	
	static final String TAG = DongleManager.class.getSimpleName();
	
	private String pendingCmpntMd5 = null;

	/**
	 * Drops every component recorded in the loading info whose id is not in entryIds, deleting the
	 * dex/so files it lists. Returns true only when something was removed and the info file was
	 * rewritten. Returns false on a failed copy, a missing app_patch folder or nothing to remove.
	 */
	private boolean removeOtherComponent(List<String> entryIds) {
		String verInfo = DongleUpgradeApi.getCurrentVersionInfo();
		JSONObject jobj;
		try {
			// Empty or unparsable version info is treated as no installed components.
			if (TextUtils.isEmpty(verInfo))
				jobj = new JSONObject();
			else {
				jobj = new JSONObject(verInfo);
			}
		} catch (JSONException e) {
			jobj = new JSONObject();
		}
		File cacheDir = new File(StbApp.sApp.getFilesDir(), "app_patch");
		String last_success = System.getProperty("app.patch.result");
		boolean mini = !TextUtils.isEmpty(System.getProperty("base_flavor"));
		Log.d(TAG,"updateComponent patch.result="+last_success + ", isMini = " + mini + ", base_flavor="+System.getProperty("base_flavor"));
		File nextVerFolder = null;
		if(last_success != null) {
			// The part of app.patch.result before '@' is the active folder number, and staging
			// goes into that number plus one. For example, "12@x" stages into app_patch/13. A
			// non-numeric prefix makes parseInt throw.
			int index = last_success.indexOf("@");
			if(index != -1) {
				String cur = last_success.substring(0, index);
				String next = String.valueOf(Integer.parseInt(cur) + 1);
				nextVerFolder = new File(cacheDir, next);
				File state = new File(nextVerFolder, "state");
				// A state file means the next folder was already picked up by a load attempt, so
				// it is wiped and rebuilt from the current version.
				if(state.exists()) {
					Log.d(TAG,"clear nextFolder " + nextVerFolder.getAbsolutePath() + ", state = " + IOUtils.loadFileText(state.getAbsolutePath(), "UTF-8"));
					IOUtils.deleteRecursive(nextVerFolder);
				}
				if(!nextVerFolder.exists()) {
					Log.d(TAG, "copy currentVer to "+ nextVerFolder.getName());
					// A full copy keeps unchanged components working in the staged version. A
					// partial copy is deleted and the call gives up.
					boolean ret = IOUtils.copyRecursive(new File(cacheDir, cur), nextVerFolder);
					// A state file copied over from the current folder would make the next run
					// wipe this staged folder.
					state.delete();
					Log.d(TAG, "copy to 0 result = "+ret);
					if(!ret){
						Log.d(TAG,"failed to copy currentVer to " + next);
						IOUtils.deleteRecursive(nextVerFolder, false);
						return false;
					}
				} else {
					state.delete();
				}
			} else
				Log.d(TAG, "invalid patch result " + last_success);
		}
		
		if(!mini && nextVerFolder == null && !"unkown".equals("a19151f893134a2fb614586a31ce28a0")) {
			// A non-mini build without a usable patch result stages into folder 20000.
			nextVerFolder = new File(cacheDir, "20000");
			nextVerFolder.mkdirs();
		}
		
		if(!cacheDir.exists()) {
			Log.d(TAG, "updateComponent skip, no app_patch available.");
			return false;
		}
		
		if(nextVerFolder != null && nextVerFolder.exists()) {
			File dexFolder = new File(nextVerFolder, "dex");
			File libFolder = new File(nextVerFolder, "lib");
			File infoFile = new File(nextVerFolder, "release_loading.json");
			// The staged folder's own loading info, when readable, replaces the current version
			// info because it already includes earlier staged changes.
			if(infoFile.exists()) {
				try {
					jobj = new JSONObject(IOUtils.loadFileText(infoFile.getAbsolutePath(), "UTF-8"));
				} catch (JSONException e) {
					Log.d(TAG, "failed to load " + infoFile);
				}
			}

			boolean dirty = false;
			// Removing through the keys iterator also drops the entry from jobj.
			for(Iterator<String> it = jobj.keys(); it.hasNext(); ) {
				String id = it.next();
				if(!entryIds.contains(id)) {
					dirty = true;
					JSONObject finfo = jobj.optJSONObject(id);
					Log.d(TAG, "remove component "+id+": " + finfo);
					if(finfo != null) {
						deleteComponentFiles(dexFolder, libFolder, finfo);
					}
					it.remove();
				}
			}
			if(dirty) {
				String verJson = jobj.toString();
				Log.d(TAG, "updated loading info: " + verJson);
				IOUtils.saveText2File(verJson, infoFile.getAbsolutePath());
			}
			return dirty;
		}
		Log.w(TAG, "invalid current ver folder " + nextVerFolder);
		return false;
	}
	
	/**
	 * Downloads, verifies and unpacks one component into the staged folder and records it in
	 * release_loading.json. Returns 0 on success or after a forbidden clear. Returns -1 when
	 * skipped: disabled, kept, unchanged, already pending, or nothing to forbid. Returns -2 on
	 * staging or install failure and -3 on digest mismatch. On-screen messages appear only for
	 * reason 1.
	 */
	private int updateComponent(DongleUpgradeApi.TodoEntry installer, int reason) {
		try{
			if("false".equals(BusinessConfig.getExtOption("component.update")) || "false".equals(SysUtils.getSysSpProp("apk.update", BusinessConfig.getBuildConfig("APK_UPDATE")))) {
				Log.d(TAG, "skip component update");
				if(reason == 1)
					Messager.show("组件更新已禁用", 3000);
				return -1;
			}
			String verInfo = DongleUpgradeApi.getCurrentVersionInfo();
			JSONObject jobj;
			try {
				if (TextUtils.isEmpty(verInfo))
					jobj = new JSONObject();
				else {
					jobj = new JSONObject(verInfo);
				}
			} catch (JSONException e) {
				jobj = new JSONObject();
			}
			if(installer.mode != null) {
				Log.d(TAG, "updateComponent check mode "+installer.mode);
				JSONObject finfo = jobj.optJSONObject(installer.id);
				// "keep" never replaces an installed component. "ne" skips only when the installed
				// release id equals the offered one.
				if("keep".equals(installer.mode) && finfo != null) {
					Log.d(TAG, "keep module " + installer.id + ", " + finfo);
					return -1;
				} else if("ne".equals(installer.mode) && finfo != null && TextUtils.equals(finfo.optString("id"), installer.release_id)) {
					Log.d(TAG, "release id not changed skip " + installer.id + ":" + installer.release_id);
					return -1;
				}
			}
			// This exact package is already installed and waiting for a restart.
			if(pendingCmpntMd5 != null && pendingCmpntMd5.equals(installer.getDigest())) {
				Log.d(TAG, "updateComponent skip for pendingMd5 "+ pendingCmpntMd5+", " + HomedDataManager.gson.toJson(installer));
				if(reason == 1)
					Messager.show("更新已就绪，请重启应用", 3000);
				return -1;
			}
			
			File cacheDir = new File(StbApp.sApp.getFilesDir(), "app_patch");
			String last_success = System.getProperty("app.patch.result");
			boolean mini = !TextUtils.isEmpty(System.getProperty("base_flavor"));
			Log.d(TAG,"updateComponent patch.result="+last_success + ", isMini = " + mini + ", base_flavor="+System.getProperty("base_flavor") + ", component id=" + installer.id);
			File nextVerFolder = null;
			if(last_success != null) {
				int index = last_success.indexOf("@");
				if(index != -1) {
					String cur = last_success.substring(0, index);
					String next = String.valueOf(Integer.parseInt(cur) + 1);
					nextVerFolder = new File(cacheDir, next);
					File state = new File(nextVerFolder, "state");
					if(state.exists()) {
						Log.d(TAG,"clear nextFolder " + nextVerFolder.getAbsolutePath() + ", state = " + IOUtils.loadFileText(state.getAbsolutePath(), "UTF-8"));
						IOUtils.deleteRecursive(nextVerFolder);
					}
					if(!nextVerFolder.exists()) {
						Log.d(TAG, "copy currentVer to "+ nextVerFolder.getName());
						boolean ret = IOUtils.copyRecursive(new File(cacheDir, cur), nextVerFolder);
						state.delete();
						Log.d(TAG, "copy to 0 result = "+ret);
						if(!ret){
							Log.d(TAG,"failed to copy currentVer to " + next);
							IOUtils.deleteRecursive(nextVerFolder, false);
							return -2;
						}
					} else {
						state.delete();
					}
				} else
					Log.d(TAG, "invalid patch result " + last_success);
			}
			
			if(!mini && nextVerFolder == null && !"unkown".equals("a19151f893134a2fb614586a31ce28a0")) {
				nextVerFolder = new File(cacheDir, "20000");
				nextVerFolder.mkdirs();
			}
			
			if(!cacheDir.exists()) {
				Log.d(TAG, "updateComponent skip, no app_patch available.");
				return -2;
			}
			
			if(nextVerFolder != null && nextVerFolder.exists()) {
				File dexFolder = new File(nextVerFolder, "dex");
				File libFolder = new File(nextVerFolder, "lib");
				File infoFile = new File(nextVerFolder, "release_loading.json");
				if(infoFile.exists()) {
					try {
						jobj = new JSONObject(IOUtils.loadFileText(infoFile.getAbsolutePath(), "UTF-8"));
					} catch (JSONException e) {
						Log.d(TAG, "failed to load " + infoFile);
					}
				}

				File temp = null;
				boolean keepTemp = false;
				try {
					// "forbidden" deletes the component's files and leaves an empty entry under
					// its id rather than removing the key. It returns -1 if the component was
					// never installed.
					if("forbidden".equals(installer.mode)) {
						JSONObject finfo = jobj.optJSONObject(installer.id);
						Log.d(TAG, "forbidden clear " + installer.id + ", " + finfo);
						if(finfo == null)
							return -1;
						deleteComponentFiles(dexFolder, libFolder, finfo);
						jobj.put(installer.id, new JSONObject());
						String verJson = jobj.toString();
						Log.d(TAG, "updated loading info: " + verJson);
						IOUtils.saveText2File(verJson, infoFile.getAbsolutePath());
						return 0;
					}
					
					if(reason == 1) {
						installer.reload_plan = "user";
						Messager.show("正在下载更新，请稍后", 5000);
					}
					temp = File.createTempFile("tmp_"+installer.id, "", nextVerFolder);
					Log.d(TAG, "download component "+installer.url);
					HttpUtils.syncGet(getDownProgressContext("component"), installer.url, null, null, new FileOutputStream(temp));
					// The digest is checked before anything is unpacked, so a bad download leaves
					// the staged folder untouched.
					if(!HashUtils.checkHash(installer.getDigest(), installer.getDigestAlgo(), temp)) {
						Log.d(TAG, "md5 mismatch for "+ installer.url);
						if(reason == 1) {
							Messager.show("更新下载验证失败", 3000);
						}
						return -3;
					}
					ZipFile zipFile = new ZipFile(temp);
					Enumeration<? extends ZipEntry> en = zipFile.entries();
					JSONObject releaseInfo = null;
					while(en.hasMoreElements()) {
						ZipEntry entry = en.nextElement();
						String path = entry.getName();
						if (!entry.isDirectory()) {
							Log.d(TAG, "check component entry " + path);
							// Directory paths are dropped and only the base name is kept, so
							// same-named entries overwrite each other. .dex files go to dex, .so
							// files go to lib, module.loading supplies the release info, and all
							// other files are ignored.
							String name = path.substring(path.lastIndexOf('/') + 1);
							if(name.endsWith(".dex")){	
								if(!dexFolder.exists()) {
									dexFolder.mkdirs();
								}
								IOUtils.streamCopy(zipFile.getInputStream(entry), new FileOutputStream(new File(dexFolder, name)), true);
							} else if(name.endsWith(".so")){
								if(!libFolder.exists()) {
									libFolder.mkdirs();
								}
								IOUtils.streamCopy(zipFile.getInputStream(entry), new FileOutputStream(new File(libFolder, name)), true);
							} else if(name.equals("module.loading")) {
								releaseInfo = new JSONObject(IOUtils.IS2String(zipFile.getInputStream(entry), "UTF-8"));
							}
						}
					}
					zipFile.close();
					// The catch below discards the staged folder.
					if(releaseInfo == null)
						throw new IllegalArgumentException("missing module.loading");
					// Dex optimisation runs before the loading info is written.
					DexManager.dexOpt(StbApp.sApp, nextVerFolder);
					JSONObject finfo = releaseInfo.getJSONObject(installer.id);
					// For an installed component, files in the old list but not the new one are
					// deleted, and the new entry replaces the old.
					if(jobj.has(installer.id)) {
						JSONObject oldFinfo = jobj.getJSONObject(installer.id);
						if(finfo == null) {
							jobj.getJSONObject(installer.id).put("id", installer.release_id);
						} else { //	delete unnecessary files
							List<String> deleteLst = getDeleteList(oldFinfo, finfo);
							deleteFiles(dexFolder, libFolder, deleteLst);
							jobj.put(installer.id, finfo);
						}
					} else { //new install, mock a empty release info if necessary
						if(finfo == null) {
							finfo = new JSONObject();
							finfo.put("id", installer.release_id);
						}
						jobj.put(installer.id, finfo);
					}
					String verJson = jobj.toString();
					Log.d(TAG, "updated loading info: " + verJson);
					IOUtils.saveText2File(verJson, infoFile.getAbsolutePath());
					
					String cfgs = LogReporter.syncGetLogConfig(installer.release_id, verJson);
					if(cfgs != null)
						IOUtils.saveText2File(cfgs, new File(cacheDir, "logConfig.json").getAbsolutePath(), true);
					
					// pendingCmpntMd5 is set only when the reload is triggered here, which arms
					// the skip check above.
					if(whoreUpdateStart == null) {
						processReload(installer);
						pendingCmpntMd5 = installer.getDigest();
					}
					Log.d(TAG, "updateComponent success");
					return 0;
				} catch (Exception e) {
					// Any failure after staging has begun cleans up the whole staged folder.
					IOUtils.deleteRecursive(nextVerFolder, true);
					Log.w(TAG, e);
					if(reason == 1) {
						Messager.show("更新下载异常，"+e, 5000);
					}
					return -2;
				} finally {
					if(!keepTemp && temp != null) {
						temp.delete();
					}
				}
			} 
			Log.w(TAG, "invalid current ver folder " + nextVerFolder);
			return -2;
		} catch (Throwable undeclared$) {
			// rethrow without wrapping, checked exceptions included
			throw rethrow$(undeclared$);
		}
	}
	
	private void deleteComponentFiles(File dexFolder, File libFolder, JSONObject finfo) {
		JSONArray arr = finfo.optJSONArray("files");
		if(arr != null) {
			List<String> lst = new ArrayList<String>();
			for(int i = 0; i < arr.length(); i++)
				lst.add(arr.optString(i));
			deleteFiles(dexFolder, libFolder, lst);
		}
	}
	
	private void deleteFiles(File dexFolder, File libFolder, List<String> fileLst) {
		for(String fname: fileLst) {
			// libc++_shared.so is never deleted, even when a component stops listing it.
			if("libc++_shared.so".equals(fname)) {
				Log.d(TAG, "updateComponent delete skip " + fname);
				continue;
			}
			// Names ending in .dex map to the dex folder, and everything else maps to lib. Failed
			// deletes are only logged.
			File target = new File(fname.endsWith(".dex") ? dexFolder : libFolder, fname);
			boolean ret = target.delete();
			Log.d(TAG, "updateComponent delete "+target.getName()+", ret = " + ret);
		}
	}
	
	private DongleUpgradeApi.TodoEntry whoreUpdateStart = null;

	public static boolean isLowBattery(DongleProtocol.BTDeviceState s) {
		// A reading of 0 never counts as low. The default threshold is 20, so 19 is low and 20 is
		// not.
		return s.chargeStatus == 0 && s.rcType == 1 && s.battery > 0 && s.battery < BusinessConfig.getExtNumOption("rc.lowbattery.level", 20).intValue();
	}

	private List<String> getDeleteList(JSONObject oldValue, JSONObject newValue) throws Exception {
		// A different "api" value aborts the install. The result lists old files absent from the
		// new list: old [a.dex, b.so] and new [a.dex, c.so] give [b.so].
		if(!TextUtils.equals(oldValue.getString("api"), newValue.getString("api")))
			throw new IllegalArgumentException("incompatible api version prev="+ oldValue.toString() + ", next = " + newValue.toString());
		List<String> lst = new ArrayList<String>();
		JSONArray prev = oldValue.getJSONArray("files");
		JSONArray next = newValue.getJSONArray("files");
		Set<String> set = new HashSet<String>();
		for(int i = 0; i < next.length(); i++) {
			set.add(next.getString(i));
		}
		for(int i = 0; i < prev.length(); i++) {
			String i_item = prev.getString(i);
			if(!set.contains(i_item))
				lst.add(i_item);
		}
		return lst;
	}
	
	/**
	 * The single release id fills both release_id and public_release_id.
	 */
	public int updateApk(String apk, String releaese_id, String reloadPlan) {
		Log.d(TAG, "updateApk "+apk+", "+releaese_id);
		DongleUpgradeApi.TodoEntry todo = new DongleUpgradeApi.TodoEntry();
		todo.file = apk;
		todo.release_id = releaese_id;
		todo.public_release_id = releaese_id;
		todo.reload_plan = reloadPlan;
		return updateApk(todo, 0);
	}
}
