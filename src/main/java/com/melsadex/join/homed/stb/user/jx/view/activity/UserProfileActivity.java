/*
 * Shows a single switch row for personalized recommendations and saves its value when the screen
 * stops. ItemAdapter starts currentState from initState. Left or right on the row flips
 * currentState and redraws the "on"/"off" text. onStop compares the two values and sends
 * SYSTEM_SET with userprofileon set to "1" or "0" only when they differ. A successful reply makes
 * the app refresh its type list.
 */
package com.melsadex.join.homed.stb.user.jx.view.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.BaseRequest;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.user.R;

import java.util.HashMap;
import java.util.Map;

public class UserProfileActivity extends ClientActivity {

    SelectorRelativeLayout root;
    TextView title;
    WeightGridLayout gridLayout;
    String strName = "个性化推荐";
    /**
     * The value the user currently sees; it is set from initState when ItemAdapter is constructed.
     */
    boolean currentState;
    /**
     * Read once when the activity object is created and set to the sent value after each send.
     */
    boolean initState = StbApp.isUserprofileOn();
    private ThemeManager.Theme theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_accound_binding);
        initViews();

        gridLayout.setAdapter(new ItemAdapter());
        gridLayout.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        root = (SelectorRelativeLayout)findViewById(R.id.root);
        title = (TextView)findViewById(R.id.title);
        gridLayout = (WeightGridLayout)findViewById(R.id.grid);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) gridLayout.getLayoutParams();
        // The grid holds a single row, so its height is fixed at 80dp.
        lp.height = SysUtils.dp2px(80);

        theme = ThemeManager.mainTheme;
        theme.setBackground(root, null);
        ThemeSelectorHelper.setupSelector(root.getViewGroupSelector(), theme);
        title.setTypeface(theme.primaryTypeface);
        title.setText(strName);
    }

    /**
     * Sends the switch value as "1" or "0" under the control map; only a non-null success reply
     * triggers StbApp.updateTypeList.
     */
    private void saveProfileState() {
        ServiceHelper sHelper = ServiceHelper.getHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(HomedAPI.SYSTEM_SET);
        SetRequest request = new SetRequest();

        request.accesstoken = HomedDataManager.getToken();
        request.control.put("userprofileon", currentState? "1" : "0");
        sHelper.callServiceAsync(this, request, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean b, BaseResponse result) {
                // The transport flag b is not checked; the reply object alone decides.
                if (result != null && result.isSuccess()) {
                    StbApp.sApp.updateTypeList();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Nothing is sent when the toggle ends where it started. initState takes the sent value
        // after each send, so a later stop sends only a further change.
        if (currentState != initState) {
            saveProfileState();
            initState = currentState;
        }
    }

    static class SetRequest extends BaseRequest {
        /**
         * Key-value settings sent with SYSTEM_SET; this screen only puts userprofileon in it.
         */
        public Map<String, String> control = new HashMap<>();
    }

    /**
     * One-cell grid with no wrap-around that shows the switch name and its state.
     */
    class ItemAdapter extends ArrayLoopWeightGridAdapter<String> {
        public ItemAdapter() {
            super(1);
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            // Building a new adapter resets any pending toggle back to the last known state.
            currentState = initState;
            add(strName);
        }

        @Override
        public void bindData(View convertView, int position) {
            convertView.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));

            TextView tv = (TextView)convertView.findViewById(R.id.name);
            tv.setText(strName);

            tv = (TextView)convertView.findViewById(R.id.state);
            tv.setText(currentState? "开启" : "关闭");
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item_label_switch, parent, false);
        }

        /**
         * In a one-cell grid, left and right have no neighbor to move to, so they reach this
         * method; each press flips the state and redraws the text. Up and down go to the default
         * handling.
         */
        @Override
        public boolean onUnhandledDirection(int direction) {
            switch (direction) {
                case View.FOCUS_LEFT:
                case View.FOCUS_RIGHT:
                    currentState = !currentState;
                    notifyDataSetChanged();

                    return true;
            }

            return super.onUnhandledDirection(direction);
        }
    }
}
