/*
 * Builds a plain vertical page in code with the point total, a sign-in button and task buttons,
 * then fetches the member info and the task list from the bonus point server. Every request goes
 * through one ServiceHelper whose root URL is set just before each call. Clicking sign-in or a
 * claimable task sends the matching request and, whatever the outcome, reloads both the info and
 * the tasks so the buttons follow the server's state.
 */
package com.melsadex.join.homed.stb.bonuspoints;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import java.util.List;

/**
 * Client "bonous_point": the member's bonus points, the daily sign-in and the tasks whose points
 * can be claimed, from the bonus point server.
 */
public class BonusPointsActivity extends ClientActivity implements View.OnClickListener {

    public static class MemberInfo extends BaseResponse {
        public long point;
        /** 1 when the member has signed in today. */
        public int is_signed;
    }

    /**
     * One task row. The whole object is stored as its button's tag so that onClick can read
     * task_id.
     */
    public static class Task {
        public String task_id;
        public String task_name;
        public int point;
        /** 1 done and claimable, 2 claimed. */
        public int status;
    }

    public static class RespTaskList extends BaseResponse {
        public List<Task> list;
    }

    /**
     * Shared by every request. It is switched to JSON in onCreate, and its root URL is overwritten
     * per request, so each call sets the URL first.
     */
    final ServiceHelper sHelper = ServiceHelper.createOneHelper();
    ThemeManager.Theme theme;
    TextView pointView;
    TextView signView;
    LinearLayout taskLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = ThemeManager.mainTheme;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = SysUtils.dp2px(85);
        root.setPadding(pad, SysUtils.dp2px(60), pad, 0);
        theme.setBackground(root, ThemeManager.sImageFetcher);
        pointView = addText(root, theme.textDp40);
        // The sign-in button's tag is null, so onClick recognises it by reference, not by tag.
        signView = addButton(root, "签到", null);
        taskLine = new LinearLayout(this);
        taskLine.setOrientation(LinearLayout.VERTICAL);
        root.addView(taskLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // Set before the first loads so that every response is parsed as JSON.
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        loadInfo();
        loadTasks();
    }

    TextView addText(LinearLayout parent, int sizeDp) {
        TextView tv = new TextView(this);
        tv.setTextColor(theme.primaryTextColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        // Width -2 is WRAP_CONTENT and the height is fixed at 80dp; the same pattern is used in
        // addButton.
        parent.addView(tv, new LinearLayout.LayoutParams(-2, SysUtils.dp2px(80)));
        return tv;
    }

    /**
     * Each button gets this activity as its click listener. For task rows the tag carries the
     * Task.
     */
    TextView addButton(LinearLayout parent, CharSequence text, Object tag) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTag(tag);
        btn.setFocusable(true);
        btn.setGravity(Gravity.CENTER_VERTICAL);
        btn.setPadding(SysUtils.dp2px(20), 0, SysUtils.dp2px(20), 0);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp26);
        btn.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
        btn.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(SysUtils.dp2px(8)), null));
        btn.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, SysUtils.dp2px(60));
        lp.topMargin = SysUtils.dp2px(10);
        parent.addView(btn, lp);
        return btn;
    }

    void loadInfo() {
        sHelper.setRootUrl(HomedAPI.BONUSPOINT_MEMBER_INFO);
        sHelper.callServiceAsync(this, HomedDataManager.getRequestParams(), MemberInfo.class,
                new ServiceHelper.ResponseHandlerT<MemberInfo>() {
                    @Override
                    public void onResponse(boolean success, MemberInfo result) {
                        // When there is no result or ret is nonzero, the point text is blanked and
                        // the sign-in button keeps its previous state.
                        if (result == null || result.ret != 0) {
                            pointView.setText(null);
                            return;
                        }
                        pointView.setText("我的积分：" + result.point);
                        signView.setText(result.is_signed == 1 ? "今日已签到" : "签到");
                        // After sign-in the button stays on the page but no longer takes clicks.
                        signView.setClickable(result.is_signed != 1);
                        // Focus lands on the sign-in button after each successful load, including
                        // the reloads that follow a click.
                        signView.requestFocus();
                    }
                });
    }

    void loadTasks() {
        sHelper.setRootUrl(HomedAPI.BONUSPOINT_MEMBER_TASK_LIST);
        sHelper.callServiceAsync(this, HomedDataManager.getRequestParams(), RespTaskList.class,
                new ServiceHelper.ResponseHandlerT<RespTaskList>() {
                    @Override
                    public void onResponse(boolean success, RespTaskList result) {
                        // Old rows are removed before the result is checked, so a failed load
                        // leaves the list empty.
                        taskLine.removeAllViews();
                        if (result == null || result.ret != 0 || result.list == null) {
                            return;
                        }
                        for (Task task : result.list) {
                            // Status 1 shows claim, 2 shows claimed and any other value shows
                            // unfinished; only status 1 rows are clickable.
                            String state = task.status == 1 ? "领取" : task.status == 2 ? "已领取" : "未完成";
                            TextView btn = addButton(taskLine, task.task_name + "  +" + task.point + "  " + state, task);
                            btn.setClickable(task.status == 1);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Each click starts from fresh base parameters, and a task claim adds taskid to them.
        RequestParams params = HomedDataManager.getRequestParams();
        if (v == signView) {
            sHelper.setRootUrl(HomedAPI.BONUSPOINT_ACCOUNT_SIGN);
        } else if (v.getTag() instanceof Task) {
            params.put("taskid", ((Task) v.getTag()).task_id);
            sHelper.setRootUrl(HomedAPI.BONUSPOINT_MEMBER_CLAIM);
        } else {
            return;
        }
        sHelper.callServiceAsync(this, params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                // A null result is silent. Only a server reply with a nonzero ret shows its
                // message for three seconds.
                if (result != null && result.ret != 0) {
                    Messager.show(StringConfig.getHomedRetMsg(result.ret, result.ret_msg), 3000);
                }
                // Both loads run even after a failure, so the page is redrawn from the server's
                // state.
                loadInfo();
                loadTasks();
            }
        });
    }

    @Override
    protected void onDestroy() {
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }
}
