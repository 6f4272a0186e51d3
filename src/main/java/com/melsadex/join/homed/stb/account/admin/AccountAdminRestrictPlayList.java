/*
 * Holds the set of program ids from the user playlist whose name matches the given name, and
 * answers whether a media item falls in that set. updatePlaylist lists the first page of user
 * playlists and finds the entry by name. It then calls updatePlaylistPrograms, which fetches all
 * of that playlist's programs in one page and refills the id set. Both steps run in async
 * callbacks on a shared ServiceHelper, so hasMedia returns false until a fetch has filled the set.
 * Each call repoints the helper's root URL and serializer.
 */
package com.melsadex.join.homed.stb.account.admin;

import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.lib.data.playlist.RespPlaylistList;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccountAdminRestrictPlayList {

    static final String TAG = AccountAdminRestrictPlayList.class.getSimpleName();

    /**
     * Minimal program entry parsed from the playlist program response; only program_id feeds the
     * lookup set.
     */
    public static class ProgramLite {
        public String program_id;
        public String program_name;
    }

    public static class PlaylistProgramList extends BaseResponse {
        public List<ProgramLite> program_list;
        public int total;
    }
    private final ServiceHelper sHelper;
    private final String playListName;
    /**
     * Ids checked by hasMediaId; while it is empty, every check returns false.
     */
    private final Set<String> sMediaIds = new HashSet<>();
    /**
     * Playlist matched by name in the last listing; it is set to null after a successful listing
     * with no match.
     */
    public RespPlaylistList.PlaylistItem playlistItem;
    private List<ProgramLite> sPrograms = new ArrayList<>();

    public AccountAdminRestrictPlayList(ServiceHelper sHelper, String sRestrictPlayList) {
        this.sHelper = sHelper;
        this.playListName = sRestrictPlayList;
    }

    public boolean hasMedia(BaseMedia media) {
        if (media instanceof Program) {
            // Both the item's own id and its series_id are tested, so a Program with id 5 and
            // series_id 9 matches when the set holds either "5" or "9".
            return hasMediaId(((Program) media).id + "", ((Program) media).series_id + "");
        } else if (media instanceof Video) {
            return hasMediaId(((Video) media).video_id, ((Video) media).series_id + "");
        } else if (media instanceof Event) {
            return hasMediaId(((Event) media).event_id + "", ((Event) media).series_id + "");
        }

        // Media of any other type is never reported as listed.
        return false;
    }

    public boolean hasMediaId(String... mediaId) {
        if (sMediaIds.isEmpty())
            return false;
        Log.d(TAG, "checking ids " + Arrays.toString(mediaId));
        for (String id: mediaId) {
            if (sMediaIds.contains(id))
                return true;
        }

        return false;
    }

    public void clear() {
        this.sMediaIds.clear();
        if (sPrograms != null)
            sPrograms.clear();
    }

    public void updatePlaylist() {
        Log.d(TAG, "updatePlaylist");
        sHelper.setRootUrl(HomedAPI.PLAYLIST_GET_LIST);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        RequestParams params = HomedDataManager.getRequestParams();
        // Only 20 playlists on page 1 are searched, so a matching playlist beyond that page is not
        // found.
        params.put("userplaylist", "1");
        params.put("pageidx", "1");
        params.put("pagenum", "20");
        sHelper.callServiceAsync(StbApp.sApp, params, RespPlaylistList.class, new ServiceHelper.ResponseHandlerT<RespPlaylistList>() {
            @Override
            public void onResponse(boolean success, RespPlaylistList result) {
                boolean found = false;
                // The search also runs when success is false, as long as a non-null list came
                // back.
                if (result != null && result.list != null && result.list.size() > 0) {
                    for (RespPlaylistList.PlaylistItem item : result.list) {
                        Log.d(TAG, "check playList " + item.name + ", " + item.id);
                        if (TextUtils.equals(item.name, playListName)) {
                            playlistItem = item;
                            updatePlaylistPrograms(item);
                            found = true;
                            break;
                        }
                    }
                }
                // The set is cleared only after a successful listing without a match; a failed
                // request (null result) keeps the previous ids.
                if (success && result != null && result.list != null && !found) {
                    playlistItem = null;
                    clear();
                }
            }
        });
    }

    public void updatePlaylistPrograms(RespPlaylistList.PlaylistItem item) {
        Log.d(TAG, "updatePlaylistPrograms num = " + item.program_num);
        // A playlist with zero programs clears the set without a network call.
        if (item.program_num == 0) {
            Log.d(TAG, "clear list");
            clear();
            return;
        }
        sHelper.setRootUrl(HomedAPI.PLAYLIST_PROGRAM_GET_LIST);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("id", item.id);
        params.put("userplaylist", "1");
        params.put("playlistid", item.id);
        params.put("pageidx", "1");
        // The page size equals program_num, so one request returns every program; for example, 35
        // programs gives pagenum "35".
        params.put("pagenum", item.program_num + "");
        sHelper.callServiceAsync(StbApp.sApp, params, PlaylistProgramList.class, new ServiceHelper.ResponseHandlerT<PlaylistProgramList>() {
            @Override
            public void onResponse(boolean success, PlaylistProgramList result) {
                Log.d(TAG, "updatePlaylistPrograms result  = " + HomedDataManager.gson.toJson(result));
                // The set is emptied before the success check, so a failed program fetch leaves no
                // ids, unlike a failed playlist listing.
                sMediaIds.clear();
                if (result != null && result.isSuccess()) {
                    if (result.program_list != null) {
                        // sPrograms takes the response list itself, and clear() later empties that
                        // same list.
                        sPrograms = result.program_list;
                        for (ProgramLite p: sPrograms) {
                            Log.d(TAG, "add program id " + p.program_id);
                            sMediaIds.add(p.program_id);
                        }
                    }
                }
            }
        });
    }

}
