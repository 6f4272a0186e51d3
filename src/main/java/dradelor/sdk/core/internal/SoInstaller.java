/*
 * Downloads, unpacks and loads native libraries grouped under a tag, one install at a time.
 * prepareSoFiles queues a request in pendingTasks, whose head is the running job. install chains
 * three steps: fetchInfoTask asks the so endpoint for download path, md5 and version; prepareTask
 * reuses or downloads and unzips the archive into a versioned directory; a final continuation
 * records the result, reports a SoEvent, calls the callback and starts the next job. soFiles lets
 * loadLibrary load files by tag, while hack mode hands the directory to the class loader instead.
 */
package dradelor.sdk.core.internal;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.sunrain.toolkit.bolts.tasks.Continuation;
import com.sunrain.toolkit.bolts.tasks.Task;
import com.sunrain.toolkit.utils.AppUtils;
import com.sunrain.toolkit.utils.EncryptUtils;
import com.sunrain.toolkit.utils.FileIOUtils;
import com.sunrain.toolkit.utils.FileUtils;
import com.sunrain.toolkit.utils.NetworkUtils;
import com.sunrain.toolkit.utils.ShellUtils;
import com.sunrain.toolkit.utils.ZipUtils;
import com.sunrain.toolkit.utils.log.L;
import com.sunrain.toolkit.utils.net.HttpRequest;

import dradelor.sdk.core.count.SoEvent;
import dradelor.sdk.core.entity.NewBaseEntity;
import dradelor.sdk.core.entity.SoInfoEntity;
import dradelor.sdk.core.utils.ClassLoaderUtils;
import dradelor.sdk.core.utils.CommonUtils;
import dradelor.sdk.core.utils.CpuUtils;
import dradelor.sdk.core.utils.DecodeUtils;
import dradelor.sdk.core.utils.RequestHelper;
import dradelor.sdk.support.EsException;
import dradelor.sdk.support.ISoManager;
import dradelor.sdk.support.core.EsProxy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class SoInstaller implements ISoManager {
    /**
     * Maps a tag to its extracted library directory. It is filled only on success outside hack
     * mode, and install reads it to skip repeat requests while getSoFilePath and loadLibrary read
     * it to find files.
     */
    private final Map<String, File> soFiles = new HashMap<>(5);
    /**
     * Holds requests in arrival order. Element 0 is the job in progress, and it is removed only
     * when that job finishes or is skipped.
     */
    private final Vector<SoInstallTask> pendingTasks = new Vector<>(10);
    /**
     * Starts on for API level 22 or lower on arm64-v8a devices. enableHackMode can override it at
     * any time; it is read when a job finishes and on each loadLibrary call.
     */
    private boolean hackMode = Build.VERSION.SDK_INT <= 22 && "arm64-v8a".equals(Build.CPU_ABI);

    /**
     * First chain step, run on Task.BACKGROUND_EXECUTOR: builds device and app parameters, queries
     * the so endpoint and stores the parsed SoInfoEntity on the task. Any exception thrown here
     * faults the chain, so prepareTask is skipped.
     */
    private final Continuation<SoInstallTask, SoInstallTask> fetchInfoTask = task -> {
        SoInstallTask soInstallTask = task.getResult();
        Map<String, String> map = new HashMap<>(13);
        map.put("packageName", soInstallTask.tag);
        map.put("versionCode", "");
        map.put("androidVersion", String.valueOf(Build.VERSION.SDK_INT));
        map.put("sdkVersion", String.valueOf(2540));
        map.put("sdkChannel", EsContext.get().getAppChannel());
        map.put("apkVersion", AppUtils.getAppVersionCode() + "");
        map.put("apkPackage", AppUtils.getAppPackageName() + "");
        map.put("os_board", Build.BOARD);
        map.put("os_brand", Build.BRAND);
        map.put("os_manufacturer", Build.MANUFACTURER);
        map.put("os_model", Build.MODEL);
        final String abi = CpuUtils.getCpuAbi(EsContext.get().getContext());
        map.put("os_cpu_abi", abi);
        map.put("dradelor_ver_code", String.valueOf(EsProxy.get().getDradeLorVersionCode()));
        map.put("dradelor_ver_name", EsProxy.get().getDradeLorVersionName());
        String mac = NetworkUtils.getWifiMac();
        // The tag parameter carries the Wi-Fi MAC, falling back to the Ethernet MAC when that is
        // empty.
        map.put("tag", TextUtils.isEmpty(mac) ? NetworkUtils.getEthMac() : mac);

        HttpRequest request;
        // With API encryption on, the parameters go encrypted in a POST body; otherwise they are
        // sent as query parameters of a GET. The same switch is checked again below to decide
        // whether the reply must be decrypted.
        if (CommonUtils.isEnableApiEnc()) {
            request = RequestHelper.prepareEncRequest(HttpRequest.post(ApiUrls.getSoUrl(), true));
            request.send(RequestHelper.encryptParams(map));
        } else {
            request = RequestHelper.prepareRequest(HttpRequest.get(ApiUrls.getSoUrl(), map, true));
        }
        if (L.DEBUG) {
            L.logD("req: " + request.url());
        }
        int code = request.code();
        L.logIF("req so " + abi + " code " + code);
        // Only status 200 is accepted. Any other status becomes EsException -1002 carrying the
        // HTTP message.
        if (code != 200) {
            L.logIF(request.url() + "");
            throw new EsException(-1002, request.message());
        }
        String body = request.body();
        if (CommonUtils.isEnableApiEnc()) {
            // An encrypted reply is a JSON object whose "body" string decrypts to the real
            // payload.
            JSONObject jo = new JSONObject(body);
            body = new String(DecodeUtils.decrypt(jo.getString("body")));
        }
        if (L.DEBUG) {
            L.logD("rep: " + body);
        }
        NewBaseEntity<SoInfoEntity> entity = NewBaseEntity.getJsonObject(body, SoInfoEntity.class);
        // A reply without a result object fails the job with -1003 and the server's message.
        if (entity.result == null) {
            throw new EsException(-1003, entity.message);
        }
        soInstallTask.soInfo = entity.result;
        return soInstallTask;
    };

    /**
     * Second step, run only after a successful fetch: ensures the libraries for this package, ABI
     * and version sit unpacked in their own directory. For packageName p, osCpuAbi arm64-v8a and
     * versionCode 7, the directory is <so dir>/p/arm64-v8a/v7 and the archive is <cache
     * dir>/p.zip.
     */
    private final Continuation<SoInstallTask, SoInstallTask> prepareTask = task -> {
        L.logIF("prepare so...");
        SoInstallTask soInstallTask = task.getResult();
        SoInfoEntity soInfoEntity = soInstallTask.soInfo;
        String soPath = soInfoEntity.packageName
                + File.separator + soInfoEntity.osCpuAbi
                + File.separator + "v" + soInfoEntity.versionCode;
        File soDir = new File(Constants.getSoDir(), soPath);
        File archive = new File(EsContext.get().getContext().getCacheDir(), soInfoEntity.packageName + ".zip");

        // 检测解压失败的
        if (archive.exists()) {
            // The zip is deleted after a successful unzip, so finding it here means the last
            // extraction did not finish. The directory is wiped so it gets rebuilt, and the
            // archive is kept for reuse only if it still passes verifyMd5.
            L.logIF("maybe not unzip success, delete so " + ("version v" + soInfoEntity.versionCode));
            FileUtils.delete(soDir);
            if (!verifyMd5(archive, soInfoEntity.md5)) {
                L.logIF("delete old zip, md5 mismatch 1");
                FileUtils.delete(archive);
            }
        }

        // Extraction runs only when the version directory is missing, so a directory left by a
        // completed install is reused without any download.
        if (!soDir.exists()) {
            // 删除老的版本
            File oldDir = soDir.getParentFile();
            // Deleting the parent removes every other version for this package and ABI, leaving
            // one version on disk.
            if (oldDir != null && oldDir.exists()) {
                L.logIF("delete old version");
                FileUtils.delete(oldDir);
            }
            soDir.mkdirs();

            // A kept archive skips the download. A fresh download that fails the md5 check fails
            // the job with -3001 and stays in the cache dir; the next attempt finds it, rechecks
            // it and deletes it on mismatch before downloading again.
            if (!archive.exists()) {
                downloadSoFile(soInfoEntity.filePath, archive);
                if (!verifyMd5(archive, soInfoEntity.md5)) {
                    L.logEF("md5 mismatch");
                    throw new EsException(-3001, "md5 mismatch");
                }
            }

            ZipUtils.unzipFile(archive, soDir);
            L.logIF("unzip success");

            // Makes the extracted files readable and executable through a shell chmod. The
            // command's result is only logged.
            String cmd = "chmod 777 " + soDir.getPath() + "/*";
            L.logIF("chmod " + ShellUtils.execCmd(cmd, false));

            // 删掉zip
            FileUtils.delete(archive);
        }
        soInstallTask.soDir = soDir;
        return soInstallTask;
    };

    /**
     * Runs the job at the head of pendingTasks. A tag already in soFiles completes at once: the
     * job leaves the queue and the next job is started. onSuccess is then called on the caller's
     * thread, with no event reported and no exception guard.
     */
    private void install(final SoInstallTask soTask) {
        if (soFiles.containsKey(soTask.tag)) {
            L.logIF("skip " + soTask.tag);
            pendingTasks.remove(soTask);
            if (pendingTasks.size() > 0) {
                SoInstallTask nextTask = pendingTasks.get(0);
                install(nextTask);
            }
            if (soTask.callback != null) {
                soTask.callback.onSuccess();
            }
            return;
        }
        L.logIF("start so installer");
        // Steps after the first get no executor argument. continueWith runs whether or not the
        // chain faulted, so the queue advances after a failure as well as after a success.
        Task.forResult(soTask)
                .onSuccess(fetchInfoTask, Task.BACKGROUND_EXECUTOR)
                .onSuccess(prepareTask)
                .continueWith(task -> {
                    // The finished job is the head of the queue. Removing index 0 frees the slot
                    // that prepareSoFiles checks.
                    SoInstallTask finishedTask = pendingTasks.remove(0);
                    if (task.isFaulted()) {
                        Exception e = task.getError();
                        EsException exception;
                        // Errors are normalised to EsException: its own codes pass through,
                        // HttpRequestException becomes -1001 and anything else becomes -1. The
                        // resulting code and message go into the SoEvent report.
                        if (e instanceof EsException) {
                            exception = (EsException) e;
                        } else if (e instanceof HttpRequest.HttpRequestException) {
                            exception = new EsException(-1001, e.getMessage());
                        } else {
                            exception = new EsException(-1, e.getMessage());
                        }
                        exception.printStackTrace();
                        reportError(finishedTask.tag, exception.getCode(), exception.getMessage());
                        if (finishedTask.callback != null) {
                            // Callback exceptions are caught so they cannot stop the queue from
                            // moving on to the next job.
                            try {
                                finishedTask.callback.onError(exception);
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }
                    } else {
                        File soDir = finishedTask.soDir;
                        // In hack mode the directory is added to the app class loader's native
                        // library paths and is not recorded in soFiles. A later request for the
                        // same tag therefore runs the whole chain again, and getSoFilePath returns
                        // null for it.
                        if (hackMode) {
                            L.logIF("hack so");
                            Context context = EsContext.get().getContext();
                            L.logIF("CL: " + context.getClassLoader());
                            ClassLoaderUtils.addNativeLibraryDir(context, soDir);
                            L.logIF("hack CL: " + context.getClassLoader());
                        } else {
                            soFiles.put(finishedTask.tag, soDir);
                            if (L.DEBUG) {
                                L.logD("put with tag " + finishedTask.tag + " " + soDir);
                            }
                        }
                        L.logIF("success");
                        reportSuccess(finishedTask.tag);
                        if (finishedTask.callback != null) {
                            try {
                                finishedTask.callback.onSuccess();
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }
                    }

                    // Starts the next waiting job from inside this continuation, so queued jobs
                    // run one after another.
                    if (pendingTasks.size() > 0) {
                        SoInstallTask nextTask = pendingTasks.get(0);
                        install(nextTask);
                    }
                    return null;
                });
    }

    /**
     * State 0 marks success in the SoEvent; reportError puts the error code in the same field.
     */
    private void reportSuccess(String name) {
        SoEvent event = new SoEvent();
        event.setName(name).setState(0);
        event.sendDefault();
    }

    private void reportError(String name, int code, String msg) {
        SoEvent event = new SoEvent();
        event.setName(name).setState(code).setMessage(msg);
        event.sendDefault();
    }

    /**
     * Fetches the archive from the URL given by the so endpoint and writes the stream to the file.
     * A non-200 status and a failed write both raise EsException -2001.
     */
    private void downloadSoFile(String url, File archive) {
        HttpRequest request = RequestHelper.prepareRequest(HttpRequest.get(url));
        int code = request.code();
        if (code != 200) {
            L.logIF(url + "");
            throw new EsException(-2001, code + " " + request.message());
        }
        boolean success = FileIOUtils.writeFileFromIS(archive, request.buffer());
        if (!success) {
            throw new EsException(-2001, "save archive failed");
        }
        if (L.DEBUG) {
            L.logD("download success");
        }
    }

    /**
     * A missing file fails, and an empty reference passes without hashing. Otherwise the file's
     * MD5 hex string must equal the reference, ignoring case.
     */
    private boolean verifyMd5(File file, String reference) {
        if (!file.exists()) {
            return false;
        }
        if (TextUtils.isEmpty(reference)) {
            return true;
        }
        String md5 = EncryptUtils.encryptMD5File2String(file);
        return reference.equalsIgnoreCase(md5);
    }

    @Override
    public void enableHackMode(boolean enable) {
        hackMode = enable;
    }

    @Override
    public File getSoFilePath(String soTag) {
        return soFiles.get(soTag);
    }

    /**
     * In hack mode the name goes to System.loadLibrary as given. Otherwise the name is completed
     * to a file name, so "foo" and "libfoo" both become "libfoo.so", and it is loaded from the
     * tag's directory. With no directory recorded for the tag, nothing is loaded and no error is
     * raised.
     */
    @Override
    public void loadLibrary(String soTag, String libName) {
        L.logIF("loadLibrary soTag: " + soTag + ", libName: " + libName + ", hking: " + hackMode);

        if (hackMode) {
            System.loadLibrary(libName);
        } else {
            File soDir = getSoFilePath(soTag);
            if (soDir != null) {
                if (!libName.startsWith("lib")) {//lib的前缀必需得有
                    libName = "lib" + libName;
                }
                if (!libName.endsWith(".so")) {
                    libName += ".so";
                }

                File file = new File(soDir, libName);
                L.logIF("load " + file);
                System.load(file.getAbsolutePath());
            }
        }
    }

    /**
     * Queues the request and starts install only when the queue was empty; otherwise the running
     * job starts it when it finishes. Requests therefore run in order, one at a time.
     */
    @Override
    public void prepareSoFiles(String tag, ISoManager.Callback result) {
        SoInstallTask soTask = new SoInstallTask();
        soTask.tag = tag;
        soTask.callback = result;
        pendingTasks.add(soTask);
        if (pendingTasks.size() > 1) { //pendingTask第一个是正在工作的任务，在做完之前，其它任务都应该放进任务池
            return;
        }
        install(soTask);
    }

    /**
     * Holds per-request state carried through the chain: fetchInfoTask sets soInfo and prepareTask
     * sets soDir.
     */
    private static final class SoInstallTask {
        private String tag;
        private ISoManager.Callback callback;
        public File soDir;
        public SoInfoEntity soInfo;
    }
}
