/*
 * Loads a packaged app for one package name, unpacks it under a per-package folder and shows it in
 * a Hippy root view, keeping a database row for each known version. load() builds one task chain.
 * It first checks the network and native libraries, then takes a local copy from an explicit URL,
 * the cache or bundled assets, opens an engine on it and hands the view to the callback. It then
 * asks the load proxy for the latest version info, downloads and unpacks that version, reopens it
 * when needed and prunes old versions. currentEntry, uiHost and cancelSource are shared by all
 * steps, and load() must run before destroy() because it creates cancelSource.
 */
package dradelor.sdk.core.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;

import com.sunrain.toolkit.bolts.tasks.CancellationTokenSource;
import com.sunrain.toolkit.bolts.tasks.Continuation;
import com.sunrain.toolkit.bolts.tasks.Task;
import com.sunrain.toolkit.bolts.tasks.TaskCompletionSource;
import com.sunrain.toolkit.utils.EncryptUtils;
import com.sunrain.toolkit.utils.FileIOUtils;
import com.sunrain.toolkit.utils.FileUtils;
import com.sunrain.toolkit.utils.ToastUtils;
import com.sunrain.toolkit.utils.Utils;
import com.sunrain.toolkit.utils.ZipUtils;
import com.sunrain.toolkit.utils.log.L;
import com.sunrain.toolkit.utils.net.HttpRequest;
import com.sunrain.toolkit.utils.thread.Executors;
import com.tencent.extend.ESBaseConfigManager;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.HippyRootView;
import com.tencent.mtt.hippy.common.HippyJsException;

import dradelor.sdk.core.EsData;
import dradelor.sdk.core.count.ErrorEvent;
import dradelor.sdk.core.db.EsDBHelper;
import dradelor.sdk.core.db.entity.RpkEntity;
import dradelor.sdk.core.entity.InfoEntity;
import dradelor.sdk.core.ext.loadproxy.DefaultRpkLoadProxy;
import dradelor.sdk.core.ext.loadproxy.IEsRpkLoadProxy;
import dradelor.sdk.core.pm.PmPlugin;
import dradelor.sdk.core.ui.EsViewHost;
import dradelor.sdk.core.ui.ViewBuilderFactory;
import dradelor.sdk.core.utils.ArgsHelper;
import dradelor.sdk.core.utils.CommonUtils;
import dradelor.sdk.core.utils.ProxyConfig;
import dradelor.sdk.core.utils.RequestHelper;
import dradelor.sdk.core.utils.RpkDecoder;
import dradelor.sdk.support.EsEmptyCallback;
import dradelor.sdk.support.EsException;
import dradelor.sdk.support.PromiseHolder;
import dradelor.sdk.support.args.EsMap;
import dradelor.sdk.support.core.EsProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class EsAppLoader {
    /**
     * Created anew by each load(). Every chained step gets its token, and release() cancels it so
     * pending steps are skipped.
     */
    private CancellationTokenSource cancelSource;
    private Context context;
    private EsData esData;
    /**
     * Host of the most recent engine. It is replaced in createEngineTask, and openEngine destroys
     * the old one before building another.
     */
    private EsViewHost uiHost;
    private IEsAppLoadCallback callback;
    private File appDir;
    /**
     * Requested version, copied once at construction and not refreshed when openEngine later
     * writes esData. When non-empty it pins the cache lookup and the asset match, and it is sent
     * with the info request.
     */
    private String esVersion;
    /**
     * Decides whether prepareSo waits for native libraries and whether DebugPlugin is added to the
     * builder.
     */
    private boolean useDynamicSo;
    /**
     * Entry now on screen. It is set only after an engine reports STATUS_OK. It short-circuits
     * loadSpecial, stops openEngine from reopening the same entry, and is the baseline for revoke
     * and reload checks.
     */
    private RpkEntity currentEntry;
    private IEsRpkLoadProxy rpkLoadProxy;

    /**
     * initEnvironment must run here because every later step resolves files under appDir. Context
     * is not known yet; load() supplies it.
     */
    public EsAppLoader(EsData data, IEsAppLoadCallback callback) {
        esData = data;
        esVersion = data.getEsVersion();
        this.callback = callback;
        useDynamicSo = CommonUtils.isContainsFlag(EsContext.get().getSdkFlags(), 4);

        L.logIF("dynamic so " + useDynamicSo);
        initEnvironment();

        rpkLoadProxy = EsContext.get().getEsRpkLoadProxy();
        if (rpkLoadProxy == null) {
            rpkLoadProxy = new DefaultRpkLoadProxy();
        }
    }

    private final Continuation<Void, Void> noop = task -> null;

    /**
     * A failed ping throws, so every later onSuccess step is skipped and the error reaches the
     * final continueWith.
     */
    private final Continuation<Void, Void> checkNetwork = task -> {
        if (!CommonUtils.hasNetworkByPing()) {
            throw new EsException(-1000, "连接服务器失败,请检查网络");
        }
        return null;
    };

    /**
     * 动态库准备
     */
    private final Continuation<Void, Void> prepareSo = task -> {
        if (!useDynamicSo) {
            return null;
        }
        TaskCompletionSource<String> soPrepareSource = new TaskCompletionSource<>();
        EsProxy.get().getSoManager().prepareSoFiles("dradelor.so.hp.v1", new SoPrepareCallback(this, soPrepareSource));
        soPrepareSource.getTask().waitForCompletion();
        return null;
    };

    /**
     * An explicit download URL in esData wins over cache and assets. Its version is fixed at
     * "0.0.1", so verCode is 0*1000000 + 0*1000 + 1 = 1. The special flag later makes requestInfo
     * skip the server check.
     */
    private final Continuation<Void, RpkEntity> loadSpecial = task -> {
        if (currentEntry != null) {
            if (L.DEBUG) {
                L.logD("return current loaded:" + currentEntry.ver);
            }
            return currentEntry;
        }
        if (!TextUtils.isEmpty(esData.getAppDownloadUrl())) {
            L.logIF("load from special");
            RpkEntity entity = new RpkEntity();
            entity.pkg = esData.getEsPackage();
            entity.uri = esData.getAppDownloadUrl();
            entity.ver = "0.0.1";
            entity.verCode = toVersionCode(entity.ver);
            entity.md5 = esData.getAppMd5();
            entity.enc = esData.isUseEncrypt();
            entity.special = true;
            //非rpk的直接使用
            entity.resolveFiles(appDir);
            if (entity.uri.startsWith("http://")) {
                if (entity.uri.endsWith(":38989")) {
                    entity.uri = entity.uri.substring(7);
                    esData.setAppDownloadUrl(entity.uri);
                    return entity;
                } else {
                    if (!entity.archive.exists()) {
                        downloadRpk(entity.uri, entity.archive);
                    } else {
                        if (L.DEBUG) {
                            L.logD("skip download");
                        }
                    }
                }
            } else if (entity.uri.startsWith("assets://")) {
                if (entity.uri.endsWith(".rpk")) {
                    if (!entity.archive.exists()) {
                        copyAssetRpk(entity);
                    } else {
                        if (L.DEBUG) {
                            L.logD("skip copy");
                        }
                    }
                } else {
                    File file = new File(entity.uri.substring(9));
                    entity.entryFile = file;
                    return entity;
                }
            } else if (entity.uri.startsWith("file://")) {
                if (entity.uri.endsWith(".rpk")) {
                    entity.archive = new File(entity.uri.substring(7));
                } else {
                    File file = new File(entity.uri.substring(7));
                    entity.entryFile = file;
                    return entity;
                }
            } else {
                return entity;
            }

            decodeRpk(entity);
            return entity;
        }
        return null;
    };

    /**
     * Passes any earlier result through untouched, as every later stage that starts with this
     * check does. With a pinned version the row is looked up by package and version. Otherwise the
     * latest row is used, with its checking flag cleared and saved, and if there is none any row
     * for the package is used. The entry is returned only when RpkEntity.isCached accepts it for
     * appDir.
     */
    private final Continuation<RpkEntity, RpkEntity> loadFromCache = task -> {
        if (task.getResult() != null) {
            return task.getResult();
        }

        RpkEntity entry = null;
        if (!TextUtils.isEmpty(esVersion)) {
            L.logIF("check from cache:" + esVersion);
            entry = EsDBHelper.getInstance().getDao().findByPkgAndVer(
                    esData.getEsPackage(),
                    esVersion
            );
        } else {
            L.logIF("check from checking");
            entry = EsDBHelper.getInstance().getDao().findLatestByPkg(esData.getEsPackage());
            if (entry == null) {
                L.logIF("check from cache");
                entry = EsDBHelper.getInstance().getDao().findByPkg(esData.getEsPackage());
            } else {
                entry.checking = false;
                EsDBHelper.getInstance().getDao().insert(entry);
            }
        }
        L.logIF("CACHE: " + entry);

        if (RpkEntity.isCached(appDir, entry)) {
            L.logIF("find ver:" + entry.ver);
            return entry;
        }
        return null;
    };

    /**
     * Uses only the first entry in the "eslocal" asset folder. For example,
     * "com.a.b-1.2.0-enc.rpk" becomes "com.a.b-1.2.0-enc", which splits into package "com.a.b" and
     * version "1.2.0". The text after the package contains "enc", so encryption is switched on.
     */
    private final Continuation<RpkEntity, RpkEntity> loadFromAssets = task -> {
        if (task.getResult() != null) {
            return task.getResult();
        }
        L.logIF("check from assets");
        String[] assets = context.getAssets().list("eslocal");
        if (assets.length <= 0) {
            return null;
        }
        String rpk = assets[0].trim();
        rpk = rpk.replace(".rpk", "");
        if (L.DEBUG) {
            L.logD("assets:" + rpk);
        }
        String[] split = rpk.split("-");
        if (split.length <= 1) {
            L.logIF("no assets");
            return null;
        }
        String pkg = split[0];
        if (!Objects.equals(pkg, esData.getEsPackage())) {
            L.logIF("pkg mismatch");
            return null;
        }
        if (L.DEBUG) {
            L.logD("pkg:" + pkg);
        }
        String version = split[1];
        if (!TextUtils.isEmpty(esVersion)) {
            if (!Objects.equals(version, esVersion)) {
                if (L.DEBUG) {
                    L.logD("assets ver not match");
                }
                return null;
            }
        }
        String path = "eslocal/" + assets[0];
        RpkEntity entity = new RpkEntity();
        entity.pkg = esData.getEsPackage();
        entity.uri = path;
        entity.ver = version;
        entity.verCode = toVersionCode(entity.ver);
        entity.resolveFiles(appDir);

        // Set on esData before decodeRpk, because decodeRpk reads the encryption choice from
        // esData and not from the entity.
        esData.setUseEncrypt(rpk.substring(pkg.length()).contains("enc"));
        if (L.DEBUG) {
            L.logD("version:" + version);
        }
        if (L.DEBUG) {
            L.logD("enc:" + esData.isUseEncrypt());
        }
        if (!entity.archive.exists()) {
            copyAssetRpk(entity);
        } else {
            if (L.DEBUG) {
                L.logD("skip copy");
            }
        }
        decodeRpk(entity);
        L.logIF("load from assets");
        return entity;
    };

    /**
     * Runs twice in the chain: once for the local copy and once for a reloaded network copy.
     * package.json is read first because buildConfigManager uses it. Returning null means nothing
     * new is shown, which happens on cancel, on no entity, on the same entity as currentEntry, or
     * on a version below the minimum.
     */
    private final Continuation<RpkEntity, HippyRootView> openEngine = task -> {
        if (cancelSource.isCancellationRequested()) {
            return null;
        }
        RpkEntity entity = task.getResult();
        if (entity != null) {
            readPackageJson(entity);
            if (L.DEBUG) {
                L.logD("load info:" + entity);
            }
            if (entity.equals(currentEntry)) {
                L.logIF("current display is " + entity.ver);
                return null;
            }
            if (isVersionSupported(entity)) {
                L.logIF("version supported");
                if (uiHost != null) {
                    // The previous engine host is torn down before a new one is built, so only one
                    // host is live at a time.
                    uiHost.onDestroy();
                    if (L.DEBUG) {
                        L.logD("destroy last instance");
                    }
                }
                if (L.DEBUG) {
                    L.logD("mk engine start");
                }

                // Blocks this worker until the new host's load callback delivers the status and
                // message pair.
                Task<Pair<HippyEngine.EngineInitStatus, String>> createTask = createEngineTask(entity);
                createTask.waitForCompletion();
                Pair<HippyEngine.EngineInitStatus, String> immPair = createTask.getResult();
                HippyEngine.EngineInitStatus status = immPair.first;
                String statusMsg = immPair.second;
                if (L.DEBUG) {
                    L.logD("mk engine end");
                }
                // A dev-server failure shows a toast and then still falls through to the error
                // branch below.
                if (status == HippyEngine.EngineInitStatus.STATUS_ERR_DEVSERVER) {
                    ToastUtils.showLong("连接测试服务失败 " + statusMsg);
                }
                if (status == HippyEngine.EngineInitStatus.STATUS_OK) {
                    L.logIF("mk engine success");
                    currentEntry = entity;
                    HippyRootView rootView = createRootView();
                    L.logIF("mk view success");

                    // 更新
                    esData.setUseEncrypt(entity.enc);
                    esData.setEsVersion(entity.ver);
                    esData.setAppDownloadUrl(entity.uri);

                    entity.checking = false;
                    long time = System.currentTimeMillis();
                    entity.setUpdateTime(time);
                    if (entity.getLoadTime() <= 0) {
                        entity.setLoadTime(time);
                    }
                    EsDBHelper.getInstance().getDao().insert(entity);
                    if (L.DEBUG) {
                        L.logD("insert to db: " + entity);
                    }
                    return rootView;

                } else {
                    // The broken version's files and database row are removed so the cache step
                    // cannot choose it again. The chain then carries on to the network check.
                    L.logEF("mk engine error: " + status + " " + statusMsg);
                    FileUtils.delete(entity.rootDir);
                    EsDBHelper.getInstance().getDao().delete(entity);
                    L.logIF("delete error ver: " + entity.ver);
                }
            }
        }
        return null;
    };

    /**
     * Runs on the UI thread and acts only when a root view was made. It returns null, so the next
     * stage, requestInfo, starts from a null result.
     */
    private final Continuation<HippyRootView, Void> notifySuccess = task -> {
        if (cancelSource.isCancellationRequested()) {
            return null;
        }
        HippyRootView hippyRootView = task.getResult();
        if (hippyRootView != null) {
            EsManagerInner.get().reportPageOpenSuccess(esData);
            if (callback != null) {
                callback.onViewLoaded(hippyRootView);
            }
        }
        return null;
    };

    /**
     * The server check is skipped in debug mode, for a special entry, and when the shown entry
     * already matches the pinned version.
     */
    private final Continuation<Void, InfoEntity> requestInfo = task -> {
        if (esData != null && esData.isDebug()) {
            L.logIF("skip with debug model");
            return null;
        }
        if (currentEntry != null && currentEntry.special) {
            L.logIF("skip special");
            return null;
        }
        if (currentEntry != null && !TextUtils.isEmpty(esVersion) && Objects.equals(currentEntry.ver, esVersion)) {
            L.logIF("already " + esVersion);
            return null;
        }
        L.logIF("req new version");

        Map<String, String> params = new HashMap<>(2);
        params.put("es_package", esData.getEsPackage());
        params.put("es_package_ver", esVersion);
        InfoEntity info = rpkLoadProxy.requestRpkInfo(params);
        // The minimum SDK is compared as a number. For example, "2.5" against an SDK code of 2.4
        // fails with code -1005, and both values are carried in the exception data.
        String esMinSdk = info.esMinSdk;
        if (!TextUtils.isEmpty(esMinSdk)) {
            float minSdk = Float.parseFloat(esMinSdk);
            double dradeLorVersionCode = EsProxy.get().getDradeLorVersionCode();
            if (minSdk > dradeLorVersionCode) {
                EsMap esMap = PromiseHolder.create()
                        .put("sdkVer", dradeLorVersionCode)
                        .put("sdkRequire", minSdk).getData();
                throw new EsException(-1005,
                        "require sdk version not support" + "(" + minSdk + ">" + dradeLorVersionCode + ")"
                        , esMap);
            }
        }
        // A server version below the shown one is treated as a revoke. For example, server "1.1.0"
        // (1001000) against current 1002000 sets refresh, and the current version's row and files
        // are deleted, so checkReload opens the older one.
        if (currentEntry != null) {
            int newVersionCode = toVersionCode(info.esVersion);
            if (newVersionCode < currentEntry.verCode) {
                L.logWF("revoke ver:" + currentEntry.verCode + ", force reload:" + newVersionCode);
                info.refresh = true;
                RpkEntity revokedEntity = EsDBHelper.getInstance().getDao()
                        .findByPkgAndVer(currentEntry.pkg, currentEntry.ver);
                if (revokedEntity != null) {
                    L.logIF("rm db");
                    EsDBHelper.getInstance().getDao().delete(revokedEntity);
                    revokedEntity.resolveFiles(appDir);
                    L.logIF("rm file");
                    FileUtils.delete(revokedEntity.rootDir);
                }
            }
        }
        return info;
    };

    /**
     * A null info (check skipped) yields null. Missing URL, package or version fail with -2000.
     * The package name comes from esData, not from the info.
     */
    private final Continuation<InfoEntity, RpkEntity> loadFromNetwork = task -> {
        InfoEntity info = task.getResult();
        if (info == null) {
            return null;
        }
        if (TextUtils.isEmpty(info.esUrl)) {
            throw new EsException(-2000, "info url is NULL");
        }
        if (TextUtils.isEmpty(info.esPackage)) {
            throw new EsException(-2000, "info pkg is NULL");
        }
        if (TextUtils.isEmpty(info.esVersion)) {
            throw new EsException(-2000, "info ver is NULL");
        }

        RpkEntity entity = new RpkEntity();
        entity.entryFile = null;
        entity.pkg = esData.getEsPackage();
        entity.uri = info.esUrl;
        entity.ver = info.esVersion;
        entity.enc = info.es_enc;
        entity.verCode = toVersionCode(entity.ver);
        entity.md5 = info.esMd5;
        entity.refresh = info.refresh;
        entity.resolveFiles(appDir);

        // The row is saved before the download, and the encryption choice is put on esData for
        // decodeRpk.
        esData.setUseEncrypt(entity.enc);
        EsDBHelper.getInstance().getDao().insert(entity);

        L.logIF("ver:" + info.esVersion);
        L.logIF("force:" + info.refresh);
        // A zero-length archive left from an earlier attempt is deleted so that it is downloaded
        // again.
        if (entity.archive.exists() && entity.archive.length() == 0) {
            L.logIF("force del file");
            FileUtils.delete(entity.archive);
        }
        if (!entity.archive.exists()) {
            downloadRpk(entity.uri, entity.archive);
        } else {
            if (L.DEBUG) {
                L.logD("skip download");
            }
        }

        decodeRpk(entity);
        L.logIF("load from network");
        return entity;
    };

    /**
     * The new entity is opened now only if the server forced a refresh or nothing is on screen
     * yet, and only if it differs from the shown entry. Otherwise it stays on disk and in the
     * database for the next launch.
     */
    private final Continuation<RpkEntity, RpkEntity> checkReload = task -> {
        RpkEntity entity = task.getResult();
        if (entity != null) {
            if (entity.refresh || currentEntry == null) {
                if (!entity.equals(currentEntry)) {
                    L.logIF("reload " + entity.ver);
                    return entity;
                }
            }
            L.logIF("load next time");
        }
        return null;
    };

    /**
     * Removes the legacy "esapp" folder. With more than two rows for the package, it keeps index 0
     * of the DAO's list and currentEntry and deletes the rest. For example, rows [v4, v3, v2, v1]
     * with v3 shown leave v4 and v3.
     */
    private final Continuation<Void, Void> cleanup = task -> {
        File dradelorDir = Utils.getApp().getDir("esapp", Context.MODE_PRIVATE);
        if (dradelorDir.exists()) {
            FileUtils.delete(dradelorDir);
        }
        List<RpkEntity> list = EsDBHelper.getInstance().getDao().findAllByPkg(esData.getEsPackage());
        if (list != null) {
            int size = list.size();
            if (size > 2) { //至少保持两个版本: v1 v2
                for (int i = 1; i < size; i++) {
                    RpkEntity entity = list.get(i);
                    if (!entity.equals(currentEntry)) {
                        // Rows read from the database may have no resolved rootDir, so it falls
                        // back to appDir/<ver>.
                        if (entity.rootDir == null) {
                            entity.rootDir = new File(appDir, entity.ver);
                        }
                        FileUtils.delete(entity.rootDir);
                        L.logIF("del old ver:" + entity.ver);
                        EsDBHelper.getInstance().getDao().delete(entity);
                    }
                }
            }
        }
        logCachedVersions();
        return null;
    };

    /**
     * Empty or null gives 0. A non-numeric part throws NumberFormatException. For example,
     * "2.10.3" gives 2*1000000 + 10*1000 + 3 = 2010003.
     */
    private int toVersionCode(String ver) {
        if (TextUtils.isEmpty(ver)) {
            return 0;
        }
        // Three digits a part, so 1.0.0 (1000000) is above 0.10.0 (10000).
        int vc = 0;
        for (String part : ver.split("\\.")) {
            vc = vc * 1000 + Integer.parseInt(part);
        }
        return vc;
    }

    @SuppressWarnings("unchecked")
    private void addPlugins(ViewBuilderFactory.ViewBuilder builder) {
        builder.addPlugin(new PmPlugin());
        List<Object> apiProviderList = EsContext.get().getApiProviderList();
        if (apiProviderList != null) {
            for (HippyAPIProvider apiProvider : (List<HippyAPIProvider>) (List) apiProviderList) {
                builder.addApiProvider(apiProvider);
            }
        }
    }

    /**
     * Any status other than 200 throws -2001 with the status and its message. If writing the body
     * fails, the partial file is removed, ignoring delete errors, and -2001 is thrown. The
     * download blocks the calling worker.
     */
    private void downloadRpk(String url, File archiveFile) {
        L.logIF("download...");
        HttpRequest request = RequestHelper.applyHeaders(HttpRequest.get(url));
        final int code = request.code();
        if (code != HttpURLConnection.HTTP_OK) {
            L.logIF("" + url);
            throw new EsException(-2001, code + " " + request.message());
        }
        final boolean result = FileIOUtils.writeFileFromIS(archiveFile, request.buffer());
        if (result) {
            if (L.DEBUG) {
                L.logD("download success");
            }
        } else {
            try {
                FileUtils.delete(archiveFile);
            } catch (Exception e) {
            }
            throw new EsException(-2001, "save archive failed");
        }
    }

    /**
     * Without a minimum every version passes. For example, minimum "1.2.0" (1002000) against an
     * entry of 1001005 returns false.
     */
    private boolean isVersionSupported(RpkEntity entry) {
        if (TextUtils.isEmpty(esData.getEsMinVersion())) {
            return true;
        }
        int min = toVersionCode(esData.getEsMinVersion());
        int version = entry.verCode;
        L.logIF("check version min:" + min + ", target:" + version);
        if (version < min) {
            return false;
        }
        return true;
    }

    private void copyAssetRpk(RpkEntity entity) {
        try {
            String assetFileName = entity.uri;
            if (assetFileName.startsWith("assets://")) {
                assetFileName = assetFileName.substring(9);
            }
            InputStream is = context.getAssets().open(assetFileName);
            OutputStream os = new FileOutputStream(entity.archive);
            FileUtils.copy(is, os);
            L.logIF("copy assets");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A proxy is set only when both a host name and a non-zero port are configured.
     */
    private void addProxy(ViewBuilderFactory.ViewBuilder builder) {
        String hostName = EsContext.get().getProxyHostName();
        int port = EsContext.get().getProxyPort();
        if (!TextUtils.isEmpty(hostName) && port != 0) {
            builder.setProxy(new ProxyConfig(hostName, port));
        }
    }

    /**
     * Does nothing when entryFile already exists, which makes it cheap to call again on a cached
     * archive. Encryption is decided by esData, so callers set that first.
     */
    private void decodeRpk(RpkEntity entity) {
        try {
            if (!entity.entryFile.exists()) {
                if (esData.isUseEncrypt()) {
                    // A result of 1 from the proxy means its output is discarded and RpkDecoder
                    // decodes the archive instead.
                    int res = rpkLoadProxy.decryptRpk(entity.archive, entity.zipFile);
                    if (res == 1) {
                        L.logIF("use default decode");
                        FileUtils.delete(entity.zipFile);
                        RpkDecoder.decode(entity.archive, entity.zipFile);
                    }

                    if (L.DEBUG) {
                        L.logD("decrypt");
                    }
                } else {
                    entity.zipFile = entity.archive;
                }
                // The MD5 is checked on the decrypted zip, not on the downloaded archive. On a
                // mismatch the whole version folder is deleted and -3001 is thrown.
                if (!TextUtils.isEmpty(entity.md5)) {
                    String fileMd5 = EncryptUtils.encryptMD5File2String(entity.zipFile);
                    if (!entity.md5.equalsIgnoreCase(fileMd5)) {
                        L.logEF("md5 mismatch");
                        FileUtils.delete(entity.rootDir);
                        throw new EsException(-3001, "md5 mismatch");
                    } else {
                        if (L.DEBUG) {
                            L.logD("md5 match");
                        }
                    }
                }
                // A zip with index.android.js at its top level is unpacked straight into
                // entryFile; any other zip is unpacked into rootDir.
                File target = entity.rootDir;
                ZipFile zipFile = new ZipFile(entity.zipFile);
                if (zipFile.getEntry("index.android.js") != null) {
                    target = entity.entryFile;
                }
                zipFile.close();
                ZipUtils.unzipFile(entity.zipFile, target);

                if (L.DEBUG) {
                    L.logD("decode");
                }
                // This is a reference comparison. The decrypted copy is deleted only when it is a
                // separate file, so the archive stays for reuse.
                if (entity.archive != entity.zipFile) {
                    FileUtils.delete(entity.zipFile);
                }
            } else {
                L.logIF("skip decode");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * DebugPlugin is added only together with dynamic native libraries.
     */
    private void addDebugPlugin(ViewBuilderFactory.ViewBuilder builder) {
        if (!useDynamicSo) {
            return;
        }
        builder.addPlugin(new DebugPlugin());
    }

    /**
     * The constructor's callback is cast to EsHost, so it must implement that type. The returned
     * task completes only through the host's load callback, and the source is never given an
     * error, so failures arrive as a status in the pair.
     */
    private Task<Pair<HippyEngine.EngineInitStatus, String>> createEngineTask(RpkEntity entity) {
        TaskCompletionSource<Pair<HippyEngine.EngineInitStatus, String>> engineTaskSource = new TaskCompletionSource<>();
        // 0 for unpacked assets apps, 1 otherwise
        int bundleSource = 1;
        if (entity.uri.startsWith("assets://") && !entity.uri.endsWith(".rpk")) {
            bundleSource = 0;
        }
        ViewBuilderFactory.ViewBuilder viewBuilder = ViewBuilderFactory
                .create(context, esData.getEsPackage());

        viewBuilder.setAppName("EsApp")
                .setAppDir(entity.entryFile)
                .setHost((EsHost) callback)
                .setVendorBundle(bundleSource, "vendor.android.js")
                .setIndexBundle(bundleSource, "index.android.js")
                .setDebugMode(esData.isDebug(), entity.uri)
                .setImageLoader(EsContext.get().getImageLoader())
                .setBorderProvider(EsContext.get().getBorderDrawableProvider())
                .setConfigManager(buildConfigManager())
                .setLogEnabled(L.DEBUG);

        addPlugins(viewBuilder);
        addProxy(viewBuilder);
        addDebugPlugin(viewBuilder);
        // uiHost is replaced here before the engine reports anything, so openEngine's later
        // destroy and release() act on this new host.
        uiHost = viewBuilder.build();
        uiHost.setLoadCallback((status, message) -> {
            engineTaskSource.setResult(new Pair<>(status, message));
        });

        return engineTaskSource.getTask();
    }

    /**
     * Replaced on every readPackageJson call. It is read by buildConfigManager and exposed through
     * getPackageJson.
     */
    private EsMap packageJson;

    /**
     * A missing file leaves an empty map. A parse error is logged and leaves whatever was pushed
     * before the failure.
     */
    private void readPackageJson(RpkEntity entity) {
        File file = new File(entity.entryFile, "package.json");
        packageJson = new EsMap();
        if (file.exists()) {
            try {
                packageJson.pushJSONObject(new JSONObject(FileIOUtils.readFile2String(file)));
            } catch (Throwable e) {
                L.logEF("read package.json err: " + e.getMessage());
            }
            if (L.DEBUG) {
                L.logD("packageJson:" + packageJson.toString());
            }
        }
    }

    /**
     * The host's shake and focus-border settings are applied first, then the package.json text is
     * passed to doConfigs.
     */
    private ESBaseConfigManager buildConfigManager() {
        ConfigBuilder configBuilder = new ConfigBuilder();
        if (EsContext.get().getEsBaseConfigManager() != null) {
            configBuilder.setShakeSelf(EsContext.get().getEsBaseConfigManager().IsShakeSelf());
            configBuilder.setListShakeSelf(EsContext.get().getEsBaseConfigManager().IsListShakeSelf());
            configBuilder.setFocusBorderType(EsContext.get().getEsBaseConfigManager().getFocusBorderType());
        }
        configBuilder.doConfigs(packageJson.toString());
        return configBuilder;
    }

    /**
     * appDir is the apps folder plus the package name, created if it is missing. All entity paths
     * are resolved under it.
     */
    private void initEnvironment() {
        if (L.DEBUG) {
            L.logD("initEnvironment start");
        }
        String pakgeName = esData.getEsPackage();
        appDir = new File(Constants.getAppsDir(), pakgeName);
        FileUtils.createOrExistsDir(appDir);
        if (L.DEBUG) {
            L.logD("app dir: " + appDir);
        }
        if (L.DEBUG) {
            L.logD("initEnvironment end");
        }
    }

    private HippyRootView createRootView() {
        // JS exceptions are reported as an "engine_js" ErrorEvent, with the package name when
        // esData is still set. Load completion stores the module status value on esData, and
        // errors from that are ignored.
        return uiHost.createView(ArgsHelper.convert(esData.getArgs()), new HippyEngine.ModuleListener() {
            @Override
            public boolean onJsException(HippyJsException e) {
                String trace = e == null ? "" : e.getMessage() + " " + e.getStack();
                L.logWF("render view exception: " + trace);
                assert e != null;
                if (esData != null) {
                    new ErrorEvent()
                            .setMessage(e.getMessage() + "\n" + e.getStack())
                            .setErrorType("engine_js")
                            .setPackage(esData.getEsPackage())
                            .sendDefault();
                } else {
                    new ErrorEvent()
                            .setMessage(e.getMessage() + "\n" + e.getStack())
                            .setErrorType("engine_js")
                            .sendDefault();
                }
                return false;
            }

            @Override
            public void onLoadCompleted(HippyEngine.ModuleLoadStatus statusCode, String msg, HippyRootView view) {
                if (L.DEBUG) {
                    L.logD("render view statusCode: " + statusCode + ", msg: " + msg);
                }
                try {
                    if (esData != null) {
                        esData.setLoadState(statusCode.value());
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void logCachedVersions() {
        if (L.DEBUG) {
            List<RpkEntity> list = EsDBHelper
                    .getInstance()
                    .getDao()
                    .findAllByPkg(esData.getEsPackage());
            if (list != null && list.size() > 0) {
                L.logIF("----------------------------DB----------------------------");
                for (RpkEntity entity : list) {
                    L.logDF("PKG:" + entity.pkg + " VER:" +
                            entity.ver + " VER_CODE:" + entity.verCode
                            + " CK:" + entity.checking);
                }
                L.logIF("----------------------------DB----------------------------");
            }
        }
    }

    /**
     * 释放引用
     */
    private void release() {
        if (uiHost != null) {
            cancelSource.cancel();
            if (uiHost != null) {
                uiHost.onDestroy();
            }
            clearFields();
        }
    }

    private void clearFields() {
        esData = null;
        appDir = null;
        uiHost = null;
        context = null;
        currentEntry = null;
        callback = null;
        cancelSource = null;
    }

    /**
     * Deletes the whole package folder on an executor thread. The path is computed before the task
     * is queued. Database rows are not touched.
     */
    public void clearAppFiles() {
        if (esData == null) {
            return;
        }
        String pkg = esData.getEsPackage();
        File appDir = new File(Constants.getAppsDir(), pkg);
        Executors.get().execute(() -> {
            try {
                com.sunrain.toolkit.utils.FileUtils.delete(appDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 发送UI事件
     *
     * @param type  事件类型
     * @param key   key
     * @param value value
     */
    public void sendUiEvent(int type, String key, Object value) {
        // Does nothing without a host, and exceptions are printed rather than thrown.
        try {
            if (uiHost != null) {
                uiHost.sendUIEvent(type, key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 统一加载任务入口
     */
    public void load(Context context) {
        if (L.DEBUG) {
            L.logD("load start");
        }
        // Context is set here because openEngine, assets access and the view builder all need it.
        this.context = context;
        cancelSource = new CancellationTokenSource();

        // Each onSuccess step runs only if the one before succeeded and was not cancelled, so the
        // first error skips straight to continueWith. The first half shows a local copy quickly,
        // and the second half checks the server and may reopen.
        final Task<Void> task0 = Task.forResult(null);
        task0
                .onSuccess(checkNetwork, Task.BACKGROUND_EXECUTOR, cancelSource.getToken())
                .onSuccess(prepareSo, Task.BACKGROUND_EXECUTOR, cancelSource.getToken())
                .onSuccess(loadSpecial, cancelSource.getToken())
                .onSuccess(loadFromCache, cancelSource.getToken())
                .onSuccess(loadFromAssets, cancelSource.getToken())
                .onSuccess(openEngine, cancelSource.getToken())
                .onSuccess(notifySuccess, Task.UI_THREAD_EXECUTOR, cancelSource.getToken())
                .onSuccess(requestInfo, Task.BACKGROUND_EXECUTOR, cancelSource.getToken())
                .onSuccess(loadFromNetwork, cancelSource.getToken())
                .onSuccess(checkReload, cancelSource.getToken())
                .onSuccess(openEngine, cancelSource.getToken())
                .onSuccess(notifySuccess, Task.UI_THREAD_EXECUTOR, cancelSource.getToken())
                .onSuccess(cleanup, Task.BACKGROUND_EXECUTOR, cancelSource.getToken())
                .continueWith(task2 -> {
                    if (task2.isCancelled()) {
                        L.logWF("load cancel");
                    } else if (task2.isFaulted()) {
                        // EsException passes through, HttpRequestException becomes -1001, and
                        // anything else becomes -1. A non-zero reason code is reported in place of
                        // the code.
                        Exception error = task2.getError();
                        error.printStackTrace();
                        EsException exception = null;
                        if (error instanceof EsException) {
                            exception = (EsException) error;
                        } else {
                            if (error instanceof HttpRequest.HttpRequestException) {
                                exception = new EsException(-1001, error.getMessage());
                            } else {
                                exception = new EsException(-1, error.getMessage());
                            }
                        }
                        int code = exception.getCode();
                        int reason = exception.getReasonCode();
                        EsManagerInner.get().reportPageOpenFailed(esData,
                                reason == 0 ? code : reason, exception.getMessage());
                        if (callback != null) {
                            callback.onLoadError(exception);
                        }
                    }
                    L.logIF("load end");
                    return null;
                }, Task.UI_THREAD_EXECUTOR, cancelSource.getToken());
    }

    /**
     * Forwards the key action, code and repeat count to the app as a "DispatchKeyEvent" event.
     */
    public void dispatchKeyEvent(KeyEvent event) {
        EsMap param = new EsMap();
        param.pushInt("action", event.getAction());
        param.pushInt("keyCode", event.getKeyCode());
        param.pushInt("keyRepeat", event.getRepeatCount());
        try {
            emitEvent("DispatchKeyEvent", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (L.DEBUG) {
            L.logD("onDispatchKeyEvent " + param);
        }
    }

    /**
     * 发送事件 公共方法
     *
     * @param event   event name
     * @param message message data
     */
    public void emitEvent(String event, Object message) {
        try {
            if (uiHost != null) {
                uiHost.emitEvent(event, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        if (L.DEBUG) {
            L.logD("destroy");
        }
        release();
    }

    public boolean dispatchBack(EsEmptyCallback callback) {
        // Returns false when no engine exists. Otherwise the host decides, and it may invoke the
        // callback.
        return uiHost != null && uiHost.handleBack(() -> callback.onCallback());
    }

    public File getCurrentAppDir() {
        return currentEntry == null ? null : currentEntry.rootDir;
    }

    public File getCurrentRootDir() {
        // The parent folder of the shown version's rootDir, or null when nothing is shown.
        return currentEntry == null ? null : currentEntry.rootDir.getParentFile();
    }

    public File getCurrentEntryFile() {
        return currentEntry == null ? null : currentEntry.entryFile;
    }

    public HippyEngineContext getEngineContext() {
        return uiHost == null ? null : uiHost.getContext();
    }

    public void onPause() {
        if (uiHost != null) {
            uiHost.onPause();
        }
    }

    public void onResume() {
        if (uiHost != null) {
            uiHost.onResume();
        }
    }

    public EsData getEsData() {
        return esData;
    }

    public IEsAppLoadCallback getLoadCallback() {
        return callback;
    }

    public EsMap getPackageJson() {
        return packageJson;
    }

    // rethrows any throwable unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
