/*
 * Account-error screen plus static helpers that decide when to open it. getHomeStatus reads
 * home_status from StbApp.sHome, or StbApp.sLastHome when the first is null. checkHomeStatus
 * starts the "account_error" hosted entry for statuses above 0 other than 2. The fragment shows a
 * message chosen by status and a refresh button that reloads the user list. A new Home arriving on
 * the Otto bus either closes the activity, when the status is 2, or rewrites the message.
 */
package com.melsadex.join.homed.operator.usb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.account.Home;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.squareup.otto.Subscribe;

public class AccountExceptionFragment extends BaseFragment {
    final static String TAG = AccountExceptionFragment.class.getSimpleName();
    private TextView textMsg;

    /**
     * Returns -1 when neither a current nor a last home is known.
     */
    public static int getHomeStatus() {
        int status = -1;
        if (StbApp.sHome != null) {
        	status = StbApp.sHome.home_status;
        }else if(StbApp.sLastHome != null){
      		status = StbApp.sLastHome.home_status;
      	}
        return status;
    }

    public static void checkHomeStatus() {
        int home_status = getHomeStatus();
        Log.i(TAG, "checkHomeStatus " + home_status);
        // Examples: status 1 or 3 opens the error screen; 2 does nothing, as do 0 and the -1
        // fallback.
        if (home_status > 0 && home_status != 2) {
            String id = HostActivity.getCurrentId();
            String activityName = "account_error";
            // Skips the launch when the host already shows account_error, so a second copy is not
            // stacked.
            if (!activityName.equals(id)) {
                Log.i(TAG, "checkHomeStatus start " + activityName + ", home_status = " + home_status);
                Intent intent = EntryRouter.getHostedEntry(activityName);
                // NEW_TASK is needed because the activity is started from the application context,
                // not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("_flags_", 4);
                StbApp.sApp.startActivity(intent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        ThemeManager.Theme theme = ThemeManager.mainTheme;

        // Status is read once when the view is built; later changes reach the text through onHome.
        int status = getHomeStatus();
        LayoutBuilder lb = new LayoutBuilder(ctx, LinearLayout.class);
        lb.orientation(LinearLayout.VERTICAL).bg(0xFF282834).gravity(Gravity.CENTER);
        String msg = getStatusMsg(status);
        textMsg = (TextView) lb.addText(TextView.class).text(msg)
                .size(theme.textDp28).color(theme.primaryTextColor)
                .padding(20).layout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .getView();
        LinearLayout button = (LinearLayout) ThemeWidgetBuilder.buildButton(ctx, theme, theme.textDp28);
        ThemeManager.ButtonItem item = ThemeManager.getButton("account_error.btn");
        ThemeWidgetBuilder.setButtonStyle(button, theme, item, SysUtils.dp2px(26));
        // With a theme button item, its text and an optional "bg" option for the root are used;
        // without one, a fixed label and 30dp/10dp padding are applied.
        if (item != null) {
        	ThemeWidgetBuilder.setButtonText(button, item);
        	String id = item.getOption("bg");
        	if (!TextUtils.isEmpty(id)) {
        		lb.bgId(id);
        	}
        } else {
        	TextView nameView = (TextView) button.findViewById(R.id.name);
        	nameView.setText("刷新");
        	button.setPadding(SysUtils.dp2px(30), SysUtils.dp2px(10), SysUtils.dp2px(30), SysUtils.dp2px(10));
        }
        // Refresh only requests the user list; the outcome comes back asynchronously through
        // onHome.
        button.setOnClickListener(v -> {
        	Log.i(TAG, "refresh user list");
        	StbApp.sApp.getUserList();
        });
        lb.add(button, true).layout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return (View) lb.rootView();
    }

    private static String getStatusMsg(int status) {
		// The message key embeds the status, e.g. status 3 reads "account_error.msg_3" and -1
		// reads "account_error.msg_-1"; any missing key falls back to the built-in text.
		String tpl = StringConfig.getExtString("account_error.msg_" + status,
				"亲爱的用户，您的账户已停机，续费及开机问题请联系广电客服：123456");
        // The template is passed through HomedDataManager.extractDynamicParams before it is shown.
        return HomedDataManager.extractDynamicParams(StbApp.sApp, tpl);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers on the UI thread so onHome can touch views; unregistered in onDestroy. The
        // user list is requested once at start.
        OttoUtils.registerOnUiThread(this);
        StbApp.sApp.getUserList();
    }

    @Override
    public void onDestroy() {
        OttoUtils.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the latest known home is checked so the screen closes once the status is
        // back to 2.
        Home h = StbApp.sHome != null ? StbApp.sHome : StbApp.sLastHome;
        checkStatus(h);
    }

    @Subscribe
    public void onHome(Home home){
        Log.i(TAG, "onHome");
    	// Status 2 means the account is usable again, so the activity has been finished and the
    	// text is left alone.
    	if (checkStatus(home)) {
            return;
        }
        // Null until onCreateView has run.
        if (textMsg != null) {
            textMsg.setText(getStatusMsg(home.home_status));
        }
    }

    /**
     * Returns true for status 2 even when no activity is attached, so callers stop either way.
     */
    private boolean checkStatus(Home h) {
        if (h != null && h.home_status == 2) {
            Activity activity = getActivity();
            if(activity != null) {
                Log.i(TAG, "checkStatus exit");
                activity.finish();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK and ESCAPE finish the host activity and are always consumed, even when no host
        // exists.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            HostActivity host = HostActivity.getHostActivity();
            if (host != null) {
                host.finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
