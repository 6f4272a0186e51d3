package com.melsadex.join.homed.operator.usb;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.topway.homed.live.Messager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DongleManager {
    static final String TAG = DongleManager.class.getSimpleName();
    public static DongleManager sMe = new DongleManager();
    private final Map<Integer, Integer> runningTodoTypes = new ConcurrentHashMap<>();
    public DongleProtocol protocol;
    public OttoDongleState dongleState = new OttoDongleState();
    private long rcUpdateSleepTimeout = 0L;
    private DongleUpgradeApi.TodoEntry whoreUpdateStart = null;
    private Handler workHandler;
    private Handler todoHandler;

    public DongleUpgradeApi.TodoWorker getTodoWorker(final int deviceType) {return getTodoWorker(deviceType, 0);}
    public DongleUpgradeApi.TodoWorker getTodoWorker(final int deviceType, final int flag) {
        return getTodoWorker(deviceType, flag, 0);
    }

    public DongleUpgradeApi.TodoWorker getTodoWorker(final int deviceType, final int flag, final int errorRetry) {
        // The RC MAC is read when the worker is created, not when it runs, so a later RC change
        // does not affect a run that was already handed out.
        final String rcMac = protocol.lastRcMac;
        return new DongleUpgradeApi.TodoWorker() {
            @Override
            public void processTodos(final DongleUpgradeApi.TodoContext todoContext, final DongleUpgradeApi.TodoEntry[] todos) {
                // a todo run for this device type is already in progress
                Integer state = runningTodoTypes.get(deviceType);
                if (state != null && state >= 2 ) {
                    Log.d(TAG, "processTodos drop duplicate for deviceType " + deviceType + ", state = " + state + ", " + Arrays.toString(todos));
                    // Flag 1 comes only from the manual TV check, so only a user-started check
                    // shows a toast.
                    if (flag == 1) {
                        Messager.show("正在更新，请耐心等待", 3000);
                    }
                    return;
                }
                synchronized (runningTodoTypes) {
                    runningTodoTypes.put(deviceType, 2);
                }
                todoHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d(TAG, "toDoWorker start, deviceType = " + deviceType + ", error = " + todoContext.error + ", retry = " + errorRetry);
                            doTodos(todoContext, todos, deviceType, rcMac, flag);
                            Log.d(TAG, "toDoWorker return, deviceType = " + deviceType + ", error = " + todoContext.error + ", retry = " + errorRetry);
                            if ((deviceType == 1) && protocol.isOpened()) {
                                getDongleLog();
                            }
                        } catch (Exception e) {
                            Log.w(TAG, e);
                            if (flag == 1) {
                                Messager.show("更新异常， " + e, 3000);
                            }
                            // Clear the progress only if it belongs to this transaction, so a
                            // failure does not discard another transaction's state.
                            if (todoContext.txId != null && lastTodoState != null
                                   && TextUtils.equals(todoContext.txId, lastTodoState.txid)) {
                                lastTodoState = null;
                            }
                        } finally {
                            Log.d(TAG, "toDoWorker end, deviceType = " + deviceType + ", error = " + todoContext.error + ", retry = " + errorRetry);
                            // The TV check reschedules itself through message 4. With the default
                            // of 600 seconds, the next check comes 600000 ms later.
                            if (deviceType == 0) {
                                long delay = BusinessConfig.getExtNumOption("todo.tv.interval", 600).intValue() * 1000L;
                                // After error 1, retry sooner (default 5 s, or 5000 ms) and pass
                                // errorRetry-1 on. A starting count of 3 gives at most 3 quick
                                // retries before falling back to the normal interval.
                                if (todoContext.error == 1 && errorRetry > 0) {
                                    delay = BusinessConfig.getExtIntOption("todo.tv.error.retry_delay", 5) * 1000L;
                                    Log.d(TAG, "schedule onError checkTvTodo in "+delay+"ms");
                                    uiHandler.removeMessages(4);
                                    Message msg = uiHandler.obtainMessage(4, errorRetry-1, 0);
                                    uiHandler.sendMessageDelayed(msg, delay);
                                } else if (!uiHandler.hasMessages(4)) {
                                    Log.d(TAG, "schedule checkTvTodo in "+delay+"ms");
                                    uiHandler.sendEmptyMessageDelayed(4, delay);
                                }
                            } else if (deviceType == 2) {
                                Log.d(TAG, "check if reset required rcUpdateSleepTimeout " + rcUpdateSleepTimeout + ", protocolTimeout = " + protocol.rcSetSleepTimeout);
                                // Restore the 5-second RC sleep only if the current timeout still
                                // equals the one recorded for the update, no recording is running
                                // and the update list is gone.
                                if ((protocol.rcStatus == 1)
                                        && !protocol.isRecording()
                                        && (RCUpdateFragment.list == null)
                                        && (rcUpdateSleepTimeout == protocol.rcSetSleepTimeout)) {
                                    Log.d(TAG, "reset RC sleep to 5 seconds");
                                    protocol.setSleepMode(5, null);
                                }
                            }
                            synchronized (runningTodoTypes) {
                                runningTodoTypes.remove(deviceType);
                            }
                        }
                    }
                });
            }
        };
    }

    protected DongleUpgradeApi.TodoState lastTodoState;
    public void getDongleLog() {
        protocol.getPartitionData(DongleProtocol.DEVICETYPE_DONGLE, "hlog", new DongleProtocol.AsyncCallback<byte[]>() {
            @Override
            public void onResult(byte[] res) {
                if (res != null){
                    // log data ends at the first 0xff byte
                    int end = res.length;
                    for (int i = 0; i < res.length; ++i) {
                        if ((res[i]&0xff) == 255) {
                            end = i;
                            break;
                        }
                    }
                    Log.d(TAG, "hlog data = " + new String(res, 0, end));
                    return;
                }
            }
        });
    }

    public void checkTvTodoList() { checkTvTodoList(0); }
    private boolean isInitDevice = false;
    public void checkTvTodoList(final int errorRetry) {
        if (!StbApp.sApp.isUserPrivacyAgreed()) {
            return;
        }
        if (!StbApp.enableCloudApi
                || "0".equals(BusinessConfig.getBuildConfig("CLOUD_TV_TODO", "1"))) {
            return;
        }
        // Once the TV id lookup has started, automatic checks return here, so getTvId(3) is not
        // started again on every call.
        if (isInitDevice) {
            Log.d(TAG, "checkTvTodoList skip before storage permission");
            return;
        }
        if (!SysUtils.hasDeviceId()) {
            Log.i(TAG, "checkTvTodoList retry getTvId");
            isInitDevice = true;
            getTvId(3);
            return;
        }
        // Drop any pending periodic check. The worker's finally block schedules the next one.
        uiHandler.removeMessages(4);
        workHandler.post(()->{
            Log.d(TAG, "checkTvTodoList update device list");
            if (BusinessConfig.getExtIntOption("detecd_vgate_router", 1) == 1) {
                VgateRouterDetector.sMe.updateDeviceList();
            }
            Log.d(TAG, "checkTvTodoList update device list end errorRetry = " + errorRetry);
            DongleUpgradeApi.sMe.checkTvTodo(getTodoWorker(0, 0, errorRetry));
        });
    }

    public void checkTvTodoListManually() {
        if (!StbApp.enableCloudApi) {
            return;
        }
        // Flag 1 makes the result hints and errors visible to the user. Without a TV id, only a
        // toast is shown.
        if (!isInitDevice && SysUtils.hasDeviceId()) {
            uiHandler.removeMessages(4);
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "checkTvTodoListManually update device list");
                    if (BusinessConfig.getExtIntOption("detecd_vgate_router", 1) == 1) {
                        VgateRouterDetector.sMe.updateDeviceList();
                    }
                    Log.d(TAG, "checkTvTodoListManually update device list end");
                    DongleUpgradeApi.sMe.checkTvTodo(getTodoWorker(0, 1));
                }
            });
        } else {
            Messager.show("未获取到TV ID", 3000);
        }
    }

    public void checkUsbCamTodo(String version) {
        if (!StbApp.enableCloudApi) {
            return;
        }
        DongleUpgradeApi.sMe.checkUsbCamTodo(version, getTodoWorker(3));
    }

    private void doTodos(final DongleUpgradeApi.TodoContext todoContext, final DongleUpgradeApi.TodoEntry[] todos, final int deviceType, final String rcMac, final int flag)
            throws Exception {
        if ((todos == null || todos.length == 0) || (deviceType > 0 && !protocol.isOpened())) {
            if (flag == 1) {
                Messager.show(StringConfig.getExtString("todo.hint.type_" + deviceType, "已经是最新版本"), 3000);
            }
            return;
        }
        File tempDir = new File(StbApp.sApp.getFilesDir(), "dongle_temp");
        tempDir.mkdirs();

        List<DongleProtocol.ImageInfo> partitionList = new ArrayList<>();
        List<DongleUpgradeApi.TodoEntry> partitionEntryList = new ArrayList<>();
        List<String> componentIdList = new ArrayList<>();
        int updateCounter = 0;
        if (todoContext.txId != null) {
            Log.d(TAG, "new todo txId = " + todoContext.txId + ", last = " + lastTodoState);
            lastTodoState = new DongleUpgradeApi.TodoState();
            lastTodoState.txid = todoContext.txId;
            lastTodoState.total = todos.length;
        }
        for (int i = 0; i < todos.length; i++) {
            final DongleUpgradeApi.TodoEntry todo = todos[i];
            Log.d(TAG, "doTodos type=" + deviceType + ", todo=" + todo.todo);
            if (TextUtils.isEmpty(todo.todo)){
                continue;
            }
            int ret;
            switch (todo.todo) {
                case "update_public_apk":
                    ret = updateApk(todo, flag);
                    Log.d(TAG, "updateApk ret = " + ret);
                    if (ret == 0) {
                        updateCounter++;
                    }
                    break;
                case "update_shell_apk":
                    ret = updateShellApk(todo, flag);
                    Log.d(TAG, "updateShellApk ret = " + ret);
                    if (ret == 0) {
                        updateCounter++;
                    }
                    break;
                case "update_app_component":
                    // The id is recorded before the update and whatever its result, so a "remove"
                    // at whole_update_end passes it along even if the update failed.
                    componentIdList.add(todo.id);
                    ret = updateComponent(todo, flag);
                    Log.d(TAG, "updateComponent ret = " + ret + ", id=" + todo.id);
                    if (ret == 0) {
                        updateCounter++;
                    }
                    break;
                case "update_partition":
                    // Partition and ROM entries only download and collect images here. Flashing
                    // happens once, after the loop.
                    downloadPartitionFiles(partitionEntryList, partitionList, deviceType, tempDir, todo);
                    break;
                case "update_rom":
                    downloadRomFiles(partitionEntryList, partitionList, deviceType, tempDir, todo);
                    break;
                case "report_tv_info":
                    uploadInfo(todo.report_url);
                    break;
                case "whole_update_start":
                    // The start entry is kept in a field until whole_update_end. updateCounter is
                    // local, so it only counts updates made in this call.
                    whoreUpdateStart = todo;
                    Log.d(TAG, "whole update start toast = " + todo.toast);
                    if (!TextUtils.isEmpty(todo.toast)) {
                        Messager.show(todo.toast, 5000);
                    }
                    break;
                case "whole_update_end":
                    // Only ids from update_app_component entries earlier in this list are passed
                    // in.
                    if ("remove".equals(todo.other_component_mode)) {
                        Log.d(TAG, "remove other components existing: " + componentIdList);
                        boolean r = removeOtherComponent(componentIdList);
                        Log.d(TAG, "remove other components ret = " + r);
                        if (r) {
                            updateCounter++;
                        }
                    }
                    Log.d(TAG, "whole update end updateCount = " + updateCounter);
                    // Reload only if a start entry was seen and something changed. Otherwise the
                    // progress of this transaction is dropped.
                    if (whoreUpdateStart != null && updateCounter > 0) {
                        processReload(whoreUpdateStart);
                    } else {
                        if (lastTodoState != null && TextUtils.equals(lastTodoState.txid, todoContext.txId)) {
                            Log.d(TAG, "nothing updated clear lastTodoState");
                            lastTodoState = null;
                        }
                    }
                    whoreUpdateStart = null;
                    break;
                case "redirect":
                    synchronized (runningTodoTypes) {
                        runningTodoTypes.remove(deviceType);
                    }
                    Log.d(TAG, "redirect url = "+todo.url);
                    if (!TextUtils.isEmpty(todo.url)) {
                        todoContext.redirect(todo.url);
                    }
                    break;
                case "bind_keeper": {
                        Intent intent = EntryRouter.getHostedEntry("dongle_bind");
                        intent.putExtra("entry", HomedDataManager.gson.toJson(todo));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        StbApp.sApp.startActivity(intent);
                    }
                    break;
                case "set_ble_periph_enabled": {
                        boolean periphRet = protocol.setBlePeriph(todo.ble_periph);
                        Log.d(TAG, "setBlePeriph ret = " + periphRet);
                    }
                    break;
                case "write_sn":
                    if (protocol.isOpened() && deviceType > 0) {
                        Log.d(TAG, "write_sn " + todo.sn + ", deviceType=" + deviceType);
                        protocol.saveSn(deviceType, todo.sn, new DongleProtocol.AsyncCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean result) {
                                Log.d(TAG, "write_sn result="+result);
                                if (result) {
                                    if (deviceType == 1) {
                                        checkDongleTodoList();
                                        OttoUtils.postOnUiThread(dongleState);
                                    } else if (deviceType == 2){
                                        checkRcTodoList(0);
                                    }
                                } else {
                                    Log.w(TAG, "write_sn failed");
                                }
                            }
                        });
                    }
                    break;
                case "update_firmware":
                    updateUsbCam(todo);
                    break;
                case "test_hid_and_report":
                    // Removing before sending collapses repeated requests into one pending message
                    // 7.
                    uiHandler.removeMessages(7);
                    uiHandler.sendEmptyMessage(7);
                    break;
                case "settings_videostrategy": {
                        int strategy = HomedDataManager.getVideoStrategy();
                        if (strategy != todo.strategy) {
                            Log.d(TAG, "set videoStrategy from strategy " + strategy + " to " + todo.strategy);
                            // The strategy is stored as a string, and only when it differs from
                            // the current value.
                            HomedDataManager.getsHomedSettingsSP().edit()
                                    .putString("homed.videostrategy", "" + todo.strategy).apply();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Progress advances once per non-empty entry, even if its action failed.
            if (todoContext.txId != null && lastTodoState != null) {
                lastTodoState.idx++;
                Log.d(TAG, "lastTodoState update " + lastTodoState);
            }
        }

        // All collected images are flashed in one call, using the RC MAC captured when the worker
        // was created.
        if (partitionList.size() > 0) {
            updatePartitions(partitionList, deviceType, rcMac);
        }
    }

    private void updateUsbCam(DongleUpgradeApi.TodoEntry entry) {}
}
