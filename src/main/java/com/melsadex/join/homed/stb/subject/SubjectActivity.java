/*
 * Shows one subject: onCreate reads the subject id from the intent, requests the subject's info
 * and, on success, shows the registered DefaultFragment with that response. The activity then
 * serves the fragment's further requests, such as the programme list and favourite on or off,
 * through a single ServiceHelper. That helper's root URL is set right before each call. A missing
 * id or a failed info request ends the activity with an error message.
 */
package com.melsadex.join.homed.stb.subject;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.fragment.FragmentHelper;
import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseRequest;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.lib.data.subject.RespSubjectType;
import com.melsadex.join.homed.stb.ClientHolderActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.ui.ext.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Client "subject": one subject (a curated set of programmes), extras subject_id and column_id.
 * The subject's info is loaded and shown by DefaultFragment, which loads its programmes here.
 */
public class SubjectActivity extends ClientHolderActivity {
    static final String TAG = SubjectActivity.class.getSimpleName();

    /**
     * Request body of the programme-list call; the access token field is inherited, and
     * getSubjectItems fills in the page fields.
     */
    public static class SubjectItemsRequest extends BaseRequest {
        public String subjectid;
        public int pageidx;
        public int pagenum;
    }

    public String subjectId;
    public long column_id;
    /**
     * One helper serves every request here, so each call must set the root URL immediately before
     * its callServiceAsync.
     */
    final ServiceHelper sHelper = ServiceHelper.createOneHelper();
    /**
     * Starts empty; setDisplayDatas replaces the list rather than copying into it.
     */
    List<Program> displayDatas = new ArrayList<>();

    @Override
    protected FragmentHelper createFragmentHelper() {
        return new FragmentHelper(this, R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content);
        setContentView(content);
        getFragmentHelper().register(new DefaultFragment());
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        subjectId = getIntent().getStringExtra("subject_id");
        // 0 when the intent has no column_id.
        column_id = getIntent().getLongExtra("column_id", 0);
        // An empty or absent id ends the activity before any request is sent.
        if (TextUtils.isEmpty(subjectId)) {
            onError("no subject_id");
            return;
        }
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("subjectid", subjectId);
        sHelper.setRootUrl(HomedAPI.SUBJECT_GET_INFO);
        sHelper.callServiceAsync(this, params, RespSubjectType.class, new ServiceHelper.ResponseHandlerT<RespSubjectType>() {
            @Override
            public void onResponse(boolean success, RespSubjectType result) {
                // The success flag is not checked; a null result or a non-zero ret is the failure
                // test.
                if (result == null || result.ret != 0) {
                    onError("failed to get subject " + subjectId);
                    return;
                }
                getFragmentHelper().showFragment(DefaultFragment.class.getSimpleName(), result, true);
            }
        });
    }

    /**
     * The first page (at most 100) of the subject's programmes.
     */
    public void getSubjectItems(ServiceHelper.ResponseHandlerT<RespSubjectProgramList> callback) {
        SubjectItemsRequest req = new SubjectItemsRequest();
        req.accesstoken = HomedDataManager.getToken();
        req.subjectid = subjectId;
        // Only page 1, with a page size of 100, is requested, so programmes beyond the first 100
        // are not fetched.
        req.pageidx = 1;
        req.pagenum = 100;
        sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
        sHelper.callServiceAsync(this, req, RespSubjectProgramList.class, callback);
    }

    public void setFavorite(boolean fav, ServiceHelper.ResponseHandlerT<BaseResponse> callback) {
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("id", subjectId);
        // fav true sets the favourite and false cancels it, both keyed by the subject id.
        sHelper.setRootUrl(fav ? HomedAPI.FAVORITE_SET : HomedAPI.FAVORITE_CANCEL);
        sHelper.callServiceAsync(this, params, BaseResponse.class, callback);
    }

    /**
     * The programmes on screen, for reports and for voice selection.
     */
    public List<Program> getDisplayDatas() {
        // The live list is returned, so a caller's changes are seen by everyone who holds it.
        return displayDatas;
    }

    public void setDisplayDatas(List<Program> datas) {
        displayDatas = datas;
    }

    public static Drawable buildStrokeRect(int strokeWidth, int color) {
        GradientDrawable d = new GradientDrawable();
        // Fill colour 0 is fully transparent, so only the outline is drawn.
        d.setColor(0);
        d.setStroke(strokeWidth, color);
        return d;
    }

    public void onError(String msg) {
        Log.d(TAG, "onError " + msg);
        finish();
        Messager.show(getResources().getString(com.melsadex.join.homed.stb.R.string.column_error_tips), 3 * 1000);
    }

    /**
     * In the background the pages drop their images; they load them again when resumed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop, and only over the fragments the helper reports as visible.
        for (BaseFragment<?> f : getFragmentHelper().getVisibleFragments()) {
            f.releaseResources();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the callback handler of the helper that every request here shares, before the
        // activity is torn down.
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }
}
