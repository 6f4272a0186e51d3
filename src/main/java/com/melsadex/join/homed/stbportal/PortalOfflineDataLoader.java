package com.melsadex.join.homed.stbportal;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.otto.OttoUtils;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * The portal's offline data in BusinessConfig.sPortalOfflineFolder (an asset:// or file:// url):
 * "program_type.json" holds the column tree, "program_&lt;label id&gt;.json" the page of each
 * label. The tree is posted as OfflineData, every type in it marked _isOffline_, so the portal shows
 * it until the server answers.
 */
public class PortalOfflineDataLoader {
    static final String TAG = PortalOfflineDataLoader.class.getSimpleName();

    public static class OfflineData {
        public ProgramType offlineProgramType;

        public OfflineData(ProgramType offlineProgramType) {
            this.offlineProgramType = offlineProgramType;
        }
    }

    static String folder() {
        String folder = BusinessConfig.sPortalOfflineFolder;
        return folder.endsWith("/") ? folder : folder + "/";
    }

    public static String getLocalProgramUrl(String labelId) {
        return TextUtils.isEmpty(BusinessConfig.sPortalOfflineFolder) ? null : folder() + "program_" + labelId + ".json";
    }

    /**
     * Reads the offline tree on a worker thread and posts it on the UI thread; does nothing without
     * an offline folder or tree.
     */
    public static void loadRootProgramType() {
        if (TextUtils.isEmpty(BusinessConfig.sPortalOfflineFolder)) {
            return;
        }
        new Thread("PortalOfflineDataLoader") {
            @Override
            public void run() {
                ProgramType root = readRoot(folder() + "program_type.json");
                if (root != null) {
                    markOffline(root);
                    OttoUtils.postOnUiThread(new OfflineData(root));
                }
            }
        }.start();
    }

    static ProgramType readRoot(String url) {
        try (InputStream in = open(url); Reader reader = new InputStreamReader(in, "UTF-8")) {
            return HomedDataManager.gson.fromJson(reader, ProgramType.class);
        } catch (Exception e) {
            Log.w(TAG, "no offline program types at " + url, e);
            return null;
        }
    }

    static InputStream open(String url) throws java.io.IOException {
        if (url.startsWith("asset://")) {
            String path = Uri.parse(url).getEncodedPath();
            return StbApp.sApp.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        }
        return StbApp.sApp.getContentResolver().openInputStream(Uri.parse(url));
    }

    static void markOffline(ProgramType type) {
        type._isOffline_ = true;
        List<ProgramType> children = type.children;
        if (children != null) {
            for (ProgramType child : children) {
                markOffline(child);
            }
        }
    }
}
