/*
 * Shows the devices signed in to an account next to a login QR code, with the presenter named in
 * the annotation doing the fetching and pushing results back through refreshDevices,
 * onQRCodeSuccess, onQRCodeFailed and showTips. The static launcher opens the screen only after a
 * verification callback succeeds, and passes home and user ids as extras. Each onResume reads
 * those ids, falling back to the current ones from HomedDataManager, hands them to the presenter
 * and registers a receiver that re-queries the device list; onPause unregisters it. Choosing a
 * device row asks the presenter to force that device to log out.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.multidevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.account.Device;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.MultiDeviceLvAdapter;
import com.melsadex.join.homed.stb.user.jx.contract.user.multidevice.MultiDeviceContract;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.jx.presenter.user.multidevice.MultiDevicePresenter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.List;

@Presenter(MultiDevicePresenter.class)
public class MultiDeviceActivity extends MVPBaseActivity<MultiDeviceContract.View, MultiDeviceContract.Presenter> implements MultiDeviceContract.View {

    public static final String TAG = MultiDeviceActivity.class.getSimpleName();
    private SelectorRelativeLayout selectorLayout;
    private ImageView loginQRCodeIv;
    private ListView mDeviceLv;
    private View QRCodeFailedLayout;
    private View QRCodeSuccessLayout;
    private MultiDeviceLvAdapter mDeviceAdapter;
    public final static String UPDATE_MULTIDEVICE_LIST = "update_multidevice_list";
    public static final String EXTRA_USER_ID = "extra_user_id";
    public static final String EXTRA_HOME_ID = "extra_home_id";

    /**
     * Nothing is launched when verification fails, and the launch happens inside the callback, so
     * the given context is used whenever the result arrives rather than immediately.
     */
    public static final void startActivity(final Context context, final String homeId, final String userId) {
        Log.d(TAG, "startActivity: ");
        // the child lock password has to be confirmed before the page opens
        AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
            @Override
            public void onVerifyResult(boolean isOk) {
                if (!isOk) {
                    return;
                }
                Log.d(TAG, "onVerifyResult: ");
                // The router's hosted entry is the default and is replaced only when commonOp
                // returns a non-null object, which is then treated as an Intent.
                Intent intent = EntryRouter.getHostedEntry(MultiDeviceActivity.class);
                // the operator app may supply its own entry intent
                Object obj = StbApp.sApp.mOpApp.commonOp(163);
                Log.d(TAG, "onVerifyResult: " + obj);
                if (obj != null) {
                    intent = (Intent) obj;
                }
                Log.d(TAG, "onVerifyResult: intent = " + intent.toUri(0));
                // Extras are added after the intent is chosen, so whichever intent wins carries
                // both ids.
                intent.putExtra(EXTRA_HOME_ID, homeId);
                intent.putExtra(EXTRA_USER_ID, userId);
                context.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_multi_device);
        initView();
    }

    @Override
    protected void onResume() {
        // handleIntent runs on every resume, not just on create, so the presenter gets the ids
        // again each time the screen returns to the front.
        super.onResume();
        handleIntent();
        registerUpdateBroadcast();
    }

    private void initView() {
        mDeviceLv = (ListView) findViewById(R.id.user_multi_device_lv);
        // An AdapterView shows its empty view while its adapter is null or empty, so this layout
        // is visible until the first non-empty device list arrives.
        mDeviceLv.setEmptyView(findViewById(R.id.no_device_layout));
        // Lets focus reach views inside each row so they can handle clicks.
        mDeviceLv.setItemsCanFocus(true);
        loginQRCodeIv = (ImageView) findViewById(R.id.login_qrcode_iv);
        QRCodeFailedLayout = findViewById(R.id.qrcode_failed_layout);
        QRCodeSuccessLayout = findViewById(R.id.login_qrcode_layout);
        TextView generate_2dcode = (TextView) findViewById(R.id.generate_2dcode);
        generate_2dcode.setText(StringConfig.sFailedGenerate2DCode);
        TextView multi_online_device = (TextView) findViewById(R.id.multi_online_device);
        multi_online_device.setText(StringConfig.sNnOnLineDevice);
        selectorLayout = (SelectorRelativeLayout) findViewById(R.id.selector_layout);
        selectorLayout.getViewGroupSelector().setSelector(ThemeManager.mainTheme.getFocusDrawable("main"));
    }

    private void handleIntent() {
        if(getIntent() != null){
            String homeId = getIntent().getStringExtra(EXTRA_HOME_ID);
            // A missing extra means the page was opened without the launcher's ids, so the current
            // account's home and user ids are used, turned into strings.
            if (homeId == null) {
                homeId = String.valueOf(HomedDataManager.getHomeId());
            }
            String userId = getIntent().getStringExtra(EXTRA_USER_ID);
            if (userId == null) {
                userId = String.valueOf(HomedDataManager.getUserId());
            }
            LogHelper.i(TAG + " homeId :" + homeId + " ,userId :" + userId);
            getPresenter().setUserId(userId);
            getPresenter().setHomeId(homeId);
        }
    }

    private void registerUpdateBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_MULTIDEVICE_LIST);
        registerReceiver(updateDevicesReceiver, filter);
    }

    /**
     * Listens for UPDATE_MULTIDEVICE_LIST only between onResume and onPause; each broadcast makes
     * the presenter fetch devices again.
     */
    private BroadcastReceiver updateDevicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive "+intent.getAction());
            getPresenter().getDevices();
        }
    };

    private OnItemClickListener<Device> mClickListener = new OnItemClickListener<Device>() {

        @Override
        public void OnItemClick(Device item) {
            getPresenter().forceLogout(item);
        }

    };


    @Override
    public void refreshDevices(List<Device> devices) {
        // The adapter is created on the first result only, so later calls just swap the data; the
        // focus request is posted so it runs after the adapter is attached and the list has laid
        // out.
        if (mDeviceAdapter == null){
            mDeviceAdapter = new MultiDeviceLvAdapter(this);
            mDeviceAdapter.setOnItemClickListener(mClickListener);
            mDeviceLv.setAdapter(mDeviceAdapter);
            mDeviceLv.post(new Runnable() {
                @Override
                public void run() {
                    mDeviceLv.requestFocus();
                }
            });
        }
        mDeviceAdapter.refreshData(devices);
    }

    @Override
    public void onQRCodeSuccess(Bitmap qrcode) {
        // The success and failure layouts are kept mutually exclusive; the bitmap is set only on
        // success.
        QRCodeSuccessLayout.setVisibility(View.VISIBLE);
        QRCodeFailedLayout.setVisibility(View.GONE);
        loginQRCodeIv.setImageBitmap(qrcode);
    }

    @Override
    public void onQRCodeFailed() {
        QRCodeSuccessLayout.setVisibility(View.GONE);
        QRCodeFailedLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration made in onResume, so each resume/pause pair registers and
        // unregisters exactly once.
        unregisterReceiver(updateDevicesReceiver);
    }

    @Override
    public void showTips(ToastHelper.ToastLevel level, String tips) {
        // The application context keeps the toast independent of this activity's lifetime.
        ToastHelper.showToast(getApplicationContext(),level,tips);
    }
}
