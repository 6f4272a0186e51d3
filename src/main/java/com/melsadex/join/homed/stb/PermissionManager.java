/*
 * Batches runtime permission requests and reports each outcome as an OttoPermissionResult event.
 * requestPermission answers at once for granted permissions or cached results under 15 minutes
 * old; otherwise it queues the permission in pendingPermissions and schedules a delayed message.
 * When that message fires with the app on top, it launches StubActivityZ hosting
 * PermissionHandleFragment. That fragment requests every pending permission in one call via
 * reflection, moves answered records into completePermissions and posts one event per permission.
 * The fragment's state field tracks the system dialog and finishes the host activity once the
 * dialog has gone, or after 1 s if none appeared.
 */
package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.stub.StubActivityZ;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class PermissionManager
{
    final static String TAG = PermissionManager.class.getSimpleName();
    static final int MSG_REQUEST_PERMISSIONS = 1;
    /**
     * Single instance; PermissionHandleFragment reaches the queues through it.
     */
    public static PermissionManager sMe = new PermissionManager();

    /**
     * When the message fires, it gives up if nothing is pending or the app is not on top. Queued
     * permissions stay pending until maybeRequestPermissions schedules another attempt.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_REQUEST_PERMISSIONS)
            {
                Log.d(TAG, "check pendingPermissions size=" + pendingPermissions.size());
                if (pendingPermissions.isEmpty())
                    return;
                if (!StbApp.isOnTop())
                {
                    Log.d(TAG, "app is not on top, skip permission request");
                    return;
                }
                Log.d(TAG, "start permission request");
                Intent intent = new Intent(StbApp.sApp, StubActivityZ.class);
                intent.putExtra("fragment", PermissionHandleFragment.class.getName());
                // Required because the activity is started from the application context rather
                // than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                StbApp.sApp.startActivity(intent);
            }
        }
    };

    /**
     * Permission to record for requests still waiting for a dialog; completePermissions holds
     * answered records with their grant state and doubles as the 15-minute cache.
     */
    private final Map<String, PermissionRequestRecord> pendingPermissions = new LinkedHashMap<>();
    private final Map<String, PermissionRequestRecord> completePermissions = new LinkedHashMap<>();

    private PermissionManager()
    {
    }

    /**
     * For each non-empty permission, a granted one posts GRANTED at once and below M it is only
     * logged with no event. One already pending is skipped, since its event comes when it is
     * answered, and a valid cached record posts its stored state. Otherwise any stale record is
     * dropped and a new pending record is queued. Example: denied 5 min ago reposts denied; denied
     * 20 min ago is queued again. delay is in milliseconds.
     */
    public void requestPermission(int delay, String... permissions)
    {
        if (permissions == null)
            return;
        for (String permission : permissions)
        {
            if (TextUtils.isEmpty(permission))
                continue;
            if (checkPermission(permission) == PackageManager.PERMISSION_GRANTED)
            {
                OttoUtils.postOnUiThread(new OttoPermissionResult(permission, PackageManager.PERMISSION_GRANTED));
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                Log.d(TAG, "permission request not supported: " + permission);
            } else if (pendingPermissions.containsKey(permission))
            {
                Log.d(TAG, "permission already requested: " + permission);
            } else
            {
                PermissionRequestRecord completeRecord = completePermissions.get(permission);
                if (completeRecord != null && completeRecord.isValid())
                {
                    OttoUtils.postOnUiThread(new OttoPermissionResult(permission, completeRecord.state));
                } else
                {
                    if (completeRecord != null)
                    {
                        synchronized (completePermissions)
                        {
                            completePermissions.remove(permission);
                        }
                    }
                    synchronized (pendingPermissions)
                    {
                        pendingPermissions.put(permission, new PermissionRequestRecord(permission));
                    }
                }
            }
        }
        maybeRequestPermissions(delay);
    }

    public void maybeRequestPermissions()
    {
        // Default wait of 5000 ms before the request activity is launched.
        maybeRequestPermissions(5000);
    }

    public void maybeRequestPermissions(int delay)
    {
        // Schedules only when something is pending and no attempt is queued, so repeated calls
        // neither postpone nor duplicate it; the delay of the first call wins.
        if (pendingPermissions.size() > 0 && !uiHandler.hasMessages(MSG_REQUEST_PERMISSIONS))
        {
            uiHandler.sendEmptyMessageDelayed(MSG_REQUEST_PERMISSIONS, delay);
        }
    }

    public int checkPermission(String permission)
    {
        // Checks against this process's own pid and uid, so the result is this app's grant state.
        return StbApp.sApp.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Hosted by StubActivityZ, which the manager launches with this class name in the "fragment"
     * extra.
     */
    public static class PermissionHandleFragment extends BaseFragment
    {
        /**
         * state
         * 0:初始化状态
         * 1:调起弹窗状态
         * 2:弹窗退出状态
         * 3:退出状态
         **/
        int state = 0;
        /**
         * Set once the system returned results or onDestroy resolved the permissions, so onDestroy
         * does not resolve them a second time.
         */
        boolean permissionResult = false;
        static final int MSG_REQ_TIMEOUT = 1;
        /**
         * Snapshot of the pending keys sent with the request; onDestroy resolves exactly these if
         * no callback arrived.
         */
        String[] waitingPermissions;

        @Override
        protected void handleUiMsg(Message msg)
        {
            super.handleUiMsg(msg);
            // Fires only if no dialog paused the activity or took its focus within 1 s, so the
            // host closes instead of lingering.
            if (msg.what == MSG_REQ_TIMEOUT)
            {
                getActivity().finish();
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // The request is made only on the first resume; later resumes matter only once the
            // dialog has gone (state 2).
            if (state == 0)
            {
                state = 1;
                if (sMe.pendingPermissions.isEmpty())
                {
                    Log.d(TAG, "no permissions to request");
                    getActivity().finish();
                    return;
                }
                Log.d(TAG, "requesting permissions");
                // All pending permissions go in one call with request code 1.
                request_23_Permission(1, waitingPermissions = sMe.pendingPermissions.keySet().toArray(new String[0]));
                mUiHandler.sendEmptyMessageDelayed(MSG_REQ_TIMEOUT, 1000);
            } else if (state == 2)
            {
                // Resumed after the dialog closed; the finish is posted so it runs after onResume
                // returns. Moving to state 3 stops the focus path from finishing again.
                Log.d(TAG, "onResume permission done exit");
                state = 3;
                mUiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getActivity().finish();
                    }
                });
            }
        }

        @Override
        public void onPause()
        {
            super.onPause();
            Log.d(TAG, "PermissionHandleFragment onPause state = " + state);
            // Being paused while requesting means the system dialog is covering the activity, so
            // the timeout is cancelled.
            if (state == 1)
            {
                mUiHandler.removeMessages(MSG_REQ_TIMEOUT);
                state = 2;
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus)
        {
            Log.d(TAG, "PermissionHandleFragment onWindowFocusChanged hasFocus=" + hasFocus + " state=" + state);
            super.onWindowFocusChanged(hasFocus);
            // Losing focus is also taken as the dialog showing, and regaining it in state 2 as the
            // dialog having gone. Whichever of this and onResume comes first moves to state 3 and
            // posts the only finish.
            if (!hasFocus && state == 1)
            {
                mUiHandler.removeMessages(MSG_REQ_TIMEOUT);
                state = 2;
            } else if (hasFocus && state == 2)
            {
                Log.d(TAG, "PermissionHandleFragment onWindowFocus exit");
                state = 3;
                mUiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getActivity().finish();
                    }
                });
            }
        }

        /**
         * Moves each returned permission from pending to complete with its grant result and posts
         * one event. It locks pending then complete, the same order as onDestroy. Names not found
         * in pending are only logged. It then schedules another attempt in 5 s for anything queued
         * in the meantime.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            Log.d(TAG, "onRequestPermissionsResult code=" + requestCode +
                    ", permissions=" + Arrays.toString(permissions) +
                    ", results = " + Arrays.toString(grantResults));
            if (permissions != null)
            {
                permissionResult = true;
                int size = permissions.length;
                synchronized (sMe.pendingPermissions)
                {
                    synchronized (sMe.completePermissions)
                    {
                        for (int i = 0; i < size; ++i)
                        {
                            PermissionRequestRecord record = sMe.pendingPermissions.remove(permissions[i]);
                            if (record != null)
                            {
                                record.state = grantResults[i];
                                OttoUtils.postOnUiThread(new OttoPermissionResult(record.permission, record.state));
                                sMe.completePermissions.put(record.permission, record);
                            } else
                            {
                                Log.w(TAG, "permission record not found " + permissions[i]);
                            }
                        }
                    }
                }
                sMe.maybeRequestPermissions();
            }
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            Log.d(TAG, "onDestroy permissionResult = " + permissionResult);
            // Used when the activity closes without a result callback, for example after the
            // timeout. Each waiting permission still pending is resolved from its current grant
            // state, posted and cached.
            if (!permissionResult && waitingPermissions != null)
            {
                Log.d(TAG, "checking permission " + Arrays.toString(waitingPermissions));
                int size = waitingPermissions.length;
                synchronized (sMe.pendingPermissions)
                {
                    synchronized (sMe.completePermissions)
                    {
                        for (int i = 0; i < size; ++i)
                        {
                            String permission = waitingPermissions[i];
                            PermissionRequestRecord record = sMe.pendingPermissions.remove(waitingPermissions[i]);
                            if (record != null)
                            {
                                record.state = sMe.checkPermission(permission);
                                OttoUtils.postOnUiThread(new OttoPermissionResult(record.permission, record.state));
                                sMe.completePermissions.put(record.permission, record);
                            } else
                            {
                                Log.w(TAG, "permission record not found " + permission);
                            }
                        }
                    }
                }
                permissionResult = true;
            }
        }

        /**
         * Calls Activity.requestPermissions through reflection, passing code as the request code.
         * Any exception is logged and gives false.
         */
        private boolean request_23_Permission(int code, String... actions)
        {
            try
            {
                Method requestPermissions = Activity.class.getDeclaredMethod("requestPermissions", String[].class, int.class);
                requestPermissions.setAccessible(true);
                requestPermissions.invoke(getActivity(), actions, code);
                return true;
            } catch (Exception error)
            {
                Log.w(TAG, error);
                return false;
            }
        }
    }

    /**
     * result holds a PackageManager grant constant, either from the system dialog, from
     * checkPermission, or from a cached record.
     */
    public static class OttoPermissionResult
    {
        public final String permission;
        public final int result;

        public OttoPermissionResult(String permission, int result)
        {
            this.permission = permission;
            this.result = result;
        }
    }

    /**
     * state is filled in when the permission is answered. requestTime is set when the record is
     * queued, so cache age counts from the request, not from the answer.
     */
    private class PermissionRequestRecord
    {
        String permission;
        int state;
        long requestTime;

        PermissionRequestRecord(String permission)
        {
            this.permission = permission;
            this.requestTime = SystemClock.elapsedRealtime();
        }

        public boolean isValid()
        {
            // 15 * 60 * 1000 = 900000 ms. elapsedRealtime is unaffected by wall-clock changes, and
            // the count continues through deep sleep.
            return SystemClock.elapsedRealtime() - requestTime < 15 * 60 * 1000; // 15分钟内
        }
    }
}
