package com.melsadex.join.homed.stb.playlist;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.RespProgramList;
import com.melsadex.join.homed.lib.data.playlist.RespPlaylistList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Playlist accounts: when BusinessConfig.sPlaylistSource is 0 or more, the logged-in user's first
 * playlist (PLAYLIST_GET_LIST, userplaylist = sPlaylistSource) makes the account a playlist
 * account. The portal then shows only that list, playback walks through it in order, and leaving
 * playback needs the adult (parent) verification.
 */
public class PlaylistManager {
    static final String TAG = PlaylistManager.class.getSimpleName();

    static ServiceHelper sHelper = ServiceHelper.createOneHelper();
    static RespPlaylistList.PlaylistItem sPlaylist;
    static List<Program> sPrograms = new ArrayList<>();
    static Set<String> sMediaIds = new HashSet<>();
    static Program sCurrentProgram;

    public static boolean isPlaylistAccount() {
        return BusinessConfig.sPlaylistSource >= 0 && StbApp.isLogin() && sPlaylist != null;
    }

    /**
     * Reloads the account's playlist and its programs; called at login and when the server
     * announces a change (message 1012).
     */
    public static void updatePlaylist() {
        if (BusinessConfig.sPlaylistSource < 0 || !StbApp.isLogin()) {
            clear();
            return;
        }
        sHelper.setRootUrl(HomedAPI.PLAYLIST_GET_LIST);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("userplaylist", String.valueOf(BusinessConfig.sPlaylistSource));
        params.put("pageidx", "1");
        params.put("pagenum", "1");
        sHelper.callServiceAsync(StbApp.sApp, params, RespPlaylistList.class, new ServiceHelper.ResponseHandlerT<RespPlaylistList>() {
            @Override
            public void onResponse(boolean success, RespPlaylistList result) {
                if (result == null || result.list == null || result.list.isEmpty()) {
                    Log.d(TAG, "updatePlaylist: no playlist");
                    clear();
                    return;
                }
                updatePrograms(result.list.get(0));
            }
        });
    }

    static void updatePrograms(final RespPlaylistList.PlaylistItem item) {
        sHelper.setRootUrl(HomedAPI.PLAYLIST_PROGRAM_GET_LIST);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("playlistid", item.id);
        params.put("userplaylist", String.valueOf(BusinessConfig.sPlaylistSource));
        params.put("pageidx", "1");
        params.put("pagenum", String.valueOf(Math.max(item.program_num, 1)));
        sHelper.callServiceAsync(StbApp.sApp, params, RespProgramList.class, new ServiceHelper.ResponseHandlerT<RespProgramList>() {
            @Override
            public void onResponse(boolean success, RespProgramList result) {
                List<Program> programs = new ArrayList<>();
                if (success && result != null && result.list != null) {
                    programs.addAll(result.list);
                }
                Set<String> ids = new HashSet<>();
                for (Program p : programs) {
                    ids.add(String.valueOf(p.id));
                    ids.add(String.valueOf(p.series_id));
                }
                Log.d(TAG, "playlist " + item.name + " holds " + programs.size() + " programs");
                sPlaylist = item;
                sPrograms = programs;
                sMediaIds = ids;
                // the home takes the playlist's theme
                StbApp.sApp.setHomeForCurrentUser();
            }
        });
    }

    static void clear() {
        sPlaylist = null;
        sPrograms = new ArrayList<>();
        sMediaIds = new HashSet<>();
        sCurrentProgram = null;
    }

    public static boolean isMediaInList(String mediaId) {
        return sMediaIds.contains(mediaId);
    }

    public static void setCurrentProgram(Program program) {
        sCurrentProgram = program;
    }

    public static boolean isCurrentProgramSeries() {
        return sCurrentProgram != null && sCurrentProgram.series_id != 0;
    }

    /**
     * The program after the current one, wrapping round to the first; null for an empty list.
     */
    public static Program getNextPlaylistProgram(Context context) {
        List<Program> programs = sPrograms;
        if (programs.isEmpty()) {
            return null;
        }
        int index = -1;
        if (sCurrentProgram != null) {
            for (int i = 0; i < programs.size(); i++) {
                if (programs.get(i).id == sCurrentProgram.id) {
                    index = i;
                    break;
                }
            }
        }
        return programs.get((index + 1) % programs.size());
    }

    /**
     * Starts the playlist from the current program, or from its first one.
     */
    public static void enterPlaylist(Context context) {
        Program p = sCurrentProgram;
        if (p == null && !sPrograms.isEmpty()) {
            p = sPrograms.get(0);
        }
        if (p == null) {
            Log.d(TAG, "enterPlaylist: empty playlist");
            return;
        }
        HomedDataManager.launch(context, p);
    }

    public static String getPlaylistThemeId() {
        if (!isPlaylistAccount() || TextUtils.isEmpty(sPlaylist.style_url)) {
            return null;
        }
        return sPlaylist.style_url;
    }

    /**
     * One portal line per program of the playlist, for the "Playlist" menu entry (type 7).
     */
    public static List<LineEntry> generatePlaylistEntry(MenuEntry entry) {
        List<LineEntry> lines = new ArrayList<>();
        for (Program p : sPrograms) {
            lines.add(new LineEntry(entry, p));
        }
        return lines;
    }

    /**
     * A playlist account is used by a child: switching user asks for the parent's identity.
     */
    public static void verifyAdult(AccountAdminManager.VerifyResult action) {
        AccountAdminManager.get().verifyChildLockPwd(4, action);
    }

    /**
     * Leaving playback of a playlist account needs the adult verification; other accounts pass.
     */
    public static void verifyExitPlay(AccountAdminManager.VerifyResult action) {
        if (isPlaylistAccount()) {
            verifyAdult(action);
        } else {
            action.onVerifyResult(true);
        }
    }
}
