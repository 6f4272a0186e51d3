/*
 * Shared entry point that connects to a collector service and creates the reporter objects.
 * getInstance keeps the first instance it builds, and no connection is attempted until init runs.
 * ensureBindService binds by action in the collector package. If that bind is refused, it tries a
 * static implementation loaded by reflection, then the same action in the caller's own package.
 * The handle mCMService is static and is set either by that reflection or in onServiceConnected,
 * which also replays and clears TrackMessage.cache; quit unbinds and drops the handle.
 */
package com.melsadex.info;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.melsadex.info.collector.ICollectorManager;

import java.lang.reflect.Method;

public class ICManager {

    private static ICManager instance=null;
    static final String TAG = "[iPanelICLibrary]" + ICManager.class.getSimpleName(); // 建议用此方式写TAG
    final String SERVICE_ACTION = "android.intent.action.ipanel.CollectorManagerService";
    /**
     * Set once a bind call returns and cleared by quit and onServiceDisconnected; while it is
     * true, ensureBindService returns at once.
     */
    volatile boolean hasBinded = false;
    Context mContext;
    /**
     * Static and volatile, so every instance and thread sees the latest handle; it is null until
     * reflection or onServiceConnected sets it, and null again after a disconnect or quit.
     */
    public static volatile ICollectorManager mCMService = null;
    public static Object mutex = new Object();
    /**
     * Read only when cached entries are replayed in onServiceConnected.
     */
    public static boolean IGNORE_MESSAGE_POWER_ON = true;

    private ICManager(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance on the first call only; the Context passed to any later call is
     * ignored, so the first caller's Context is the one kept for binding and for the factories.
     */
    public static ICManager getInstance(Context context) {
        if(instance==null) {
            instance=new ICManager(context);

        }
        return  instance;

    }

    /**
     * The handle logged next is usually still null, because a bound connection arrives later in
     * onServiceConnected; only the reflection fallback sets it during this call.
     */
    public void init() {
        Log.d(TAG, "ensureBindService ");
        ensureBindService(mContext);
        Log.d(TAG, "mCMService = " + mCMService);

    }

    /**
     * Each factory returns a new object; the five for live, VOD, network, start-over and
     * time-shift get the Context kept from getInstance, and the others take no arguments.
     */
    public InfoLive createLive() {
        Log.d(TAG, "create Live Info");
        InfoLive infoLive = new InfoLive(mContext);
        return infoLive;
    }

    public InfoUserDo creatUserDo() {
        InfoUserDo userDo = new InfoUserDo();
        return userDo;
    }

    public InfoKey createInfoKey() {
        InfoKey InfoKey = new InfoKey();
        return InfoKey;
    }

    public InfoVod createVod() {
        InfoVod infoVod = new InfoVod(mContext);
        return infoVod;
    }

    public InfoLoader createLoader() {
        InfoLoader infoLoader = new InfoLoader();
        return infoLoader;
    }

    public InfoLocal  createLocal() {
        InfoLocal infoLocal = new InfoLocal();
        return infoLocal;
    }

    public InfoLocalApp createLocalApp() {
        InfoLocalApp infolocalApp = new InfoLocalApp();
        return infolocalApp;
    }

    public InfoNetwork  createNetwork() {
        InfoNetwork infoNetwork = new InfoNetwork(mContext);
        return infoNetwork;
    }

    public InfoNVod  createNvod() {
        InfoNVod  infoNvod = new InfoNVod();
        return infoNvod;
    }

    public InfoStartOver  createStartOver() {
        InfoStartOver infoStartOver = new InfoStartOver(mContext);
        return infoStartOver;
    }

    public InfoTimeShift createTimeShift() {
        InfoTimeShift infoTimeShift = new InfoTimeShift(mContext);
        return infoTimeShift;
    }

    public InfoCa createCa() {
        InfoCa infoCa = new InfoCa();
        return infoCa;
    }

    public InfoWebsite createWebSite() {
        InfoWebsite infoWebsite = new InfoWebsite();
        return (infoWebsite);
    }

    public InfoColumApp createColumApp() {
        InfoColumApp infoColumApp = new InfoColumApp();
        return (infoColumApp);
    }

    public InfoApp createApp() {
        InfoApp infoApp = new InfoApp();
        return (infoApp);
    }

    public InfoUser createUserInfo() {
        InfoUser infoUser = new InfoUser();
        return (infoUser);
    }

    public InfoError createError() {
        InfoError infoError = new InfoError();
        return (infoError);
    }

    public InfoTuner createTuner() {
        InfoTuner infoTuner = new InfoTuner();
        return (infoTuner);
    }

    public InfoUpgrade createUpgrade() {
        InfoUpgrade infoUpgrade = new InfoUpgrade();
        return (infoUpgrade);
    }

    public InfoPower createPower() {
        InfoPower infoPower = new InfoPower();
        return (infoPower);
    }

    public InfoFilter createFilter() {
        InfoFilter infoFilter = new InfoFilter();
        return (infoFilter);
    }

    public InfoRecommendationOcn creatRecommendation() {
        InfoRecommendationOcn infoRecommendationOcn = new InfoRecommendationOcn();
        return (infoRecommendationOcn);
    }

    public InfoSearch createSearch() {
        InfoSearch infoSearch = new InfoSearch();
        return (infoSearch);
    }

    public InfoHeartBeat createInfoHeartBeat() {
        InfoHeartBeat infoHeartBeat = new InfoHeartBeat();
        return infoHeartBeat;
    }

    /**
     * 心跳信息
     */
    public InfoHeartBeat infoHeartBeat() {
        // Same result as createInfoHeartBeat: a fresh InfoHeartBeat on each call.
        InfoHeartBeat infoHeartBeat = new InfoHeartBeat();
        return infoHeartBeat;
    }

    public InfoPlayer createInfoPlayer() {
        InfoPlayer infoPlayer = new InfoPlayer();
        return (infoPlayer);
    }

    public InfoSTB createInfoSTB() {
        InfoSTB infoSTB = new InfoSTB();
        return (infoSTB);
    }

    public InfoAppScene createInfoScen() {
        InfoAppScene scene = new InfoAppScene();
        return (scene);
    }

    public InfoColumn createInfoColumn() {
        InfoColumn column = new InfoColumn();
        return (column);
    }

    public InfoMail createInfoMail() {
        InfoMail infoMail = new InfoMail();
        return (infoMail);
    }

    /**
     * 广告
     */
    public InfoAd creatInfoAd() {
        // Constructing an InfoAd replaces the builder that all InfoAd objects share, so commit an
        // earlier one first.
        InfoAd infoAd = new InfoAd();
        return (infoAd);
    }

    public InfoAppRegister createInfoAppRegister() {
        InfoAppRegister infoAppRegister = new InfoAppRegister();
        return (infoAppRegister);
    }

    public InfoAccountBinding createInfoAccountBinding() {
        InfoAccountBinding infoAccountBinding = new InfoAccountBinding();
        return (infoAccountBinding);
    }

    /**
     * @return 订单信息
     */
    public InfoOrder createInfoOrder() {
        InfoOrder infoOrder = new InfoOrder();
        return (infoOrder);
    }

    /**
     * @return 图文
     */
    public InfoImgTxt createInfoImgTxt() {
        InfoImgTxt infoImgTxt = new InfoImgTxt();
        return (infoImgTxt);
    }

    /**
     * @return 直播&时移收藏
     */
    public InfoCollect createInfoCollect() {
        InfoCollect infoCollect = new InfoCollect();
        return (infoCollect);
    }

    /**
     * @return 语音
     */
    public InfoVoice createInfoVoice() {
        InfoVoice infoVoice = new InfoVoice();
        return (infoVoice);
    }

    /**
     * @return TVOS留守接口日志
     */
    public InfoServerInterface createInfoServerInterface() {
        InfoServerInterface infoServerInterface = new InfoServerInterface();
        return (infoServerInterface);
    }

    public InfoApplications createInfoApplications() {
        InfoApplications infoApplications = new InfoApplications();
        return (infoApplications);
    }

    /**
     * Called only from init; every failure is logged and none is thrown, so the caller cannot tell
     * whether a connection is coming.
     */
    private void ensureBindService(Context context) {

        Log.d(TAG, "ensureBindService in");
        // A null Context or an earlier attempt ends the call here; with a null Context, mContext
        // is left unchanged.
        if ( hasBinded || context == null) {

            Log.d(TAG, "ensureBindService hasBinded=" + hasBinded + ",context=" + context);
            return;
        }
        this.mContext = context;
        // When a handle already exists, no bind is made and hasBinded keeps its value.
        if (mCMService == null) {
            Log.d(TAG, "ensureBindService bindService ");
            // Android requires an explicit intent for bindService, so the target package is set
            // along with the action.
            Intent intent = new Intent();
            intent.setPackage("com.melsadex.info.collector");//产品包名
            intent.setAction(SERVICE_ACTION);
            try {
                // The application context ties the binding to the app rather than to one
                // component; a false return means no bind was made.
                if (!context.getApplicationContext().bindService(intent, mConn, Context.BIND_AUTO_CREATE)) {
                    // Set before the fallbacks, so even if both fail, later init calls return
                    // early until quit clears the flag.
                    hasBinded = true;
                    Log.d(TAG, "ensure CollectorManagerService exists");
                    try {
                        // Fallback by reflection: the static no-argument get() of the
                        // implementation class gives a handle without any connection, so
                        // TrackMessage.cache is not replayed on this path.
                        Class<?> clazz = Class.forName("com.melsadex.info.collector.CollectorManagerImpl");
                        Method getMethod = clazz.getDeclaredMethod("get");
                        mCMService = (ICollectorManager) getMethod.invoke(null);
                        Log.d(TAG, "static impl = " + mCMService);
                    } catch (Exception e) {
                        // get static implement failed

                        // try to check if CollectorManagerService existed
                        Class.forName("com.melsadex.info.collector.CollectorManagerService");
                        // Reached only if the service class exists, since Class.forName above
                        // throws otherwise and control goes to the outer catch.
                        intent = new Intent(SERVICE_ACTION);
                        intent.setPackage(context.getPackageName());
                        context.getApplicationContext().bindService(intent, mConn, Context.BIND_AUTO_CREATE);
                        Log.v(TAG, "*** MediaEventNotifer: can't bind to action");
                    }
                } else {
                    // Bind accepted; mCMService is filled in later by onServiceConnected.
                    Log.v(TAG, "*** MediaEventNotifer started");
                    hasBinded = true;
                }
            } catch (Exception e) {
                // For example, a SecurityException from the first bindService lands here before
                // hasBinded is set, so the next init tries again.
                Log.w(TAG, "ensureBindService bindService error " + e);

            }
        }
    }

    /**
     * The same connection is passed to every bind and to unbindService, so quit releases whichever
     * bind took effect.
     */
    private final ServiceConnection mConn = new ServiceConnection() {

        public void onServiceConnected(ComponentName comp, IBinder binder) {

            Log.d(TAG, "onServiceConnected TrackMessage.cache.size()=" + TrackMessage.cache.size());

            // asInterface returns the local object for a service in the same process and a proxy
            // otherwise.
            mCMService = ICollectorManager.Stub.asInterface(binder);

            Log.d(TAG, "onServiceConnected mCMService=" + mCMService);

            // Locking on the list itself makes the replay and the clear one step for any code that
            // locks the same list.
            synchronized (TrackMessage.cache) {
                // report cache events

                if (TrackMessage.cache.size() != 0) {
                    for (String element : TrackMessage.cache) {
                        if (element != null) {
                            // Entries are a code, a value and an optional extra joined by '::';
                            // 'A::B' is sent as (A, B, "") and 'A::B::C' as (A, B, C).
                            String[] ele = element.split("::");
                            try {
                                // With the flag on, code 0301 is sent with an empty extra even
                                // when the entry has one.
                                if (ele[0].equals("0301") && IGNORE_MESSAGE_POWER_ON) {
                                    mCMService.reportMsg(ele[0], ele[1], "");

                                } else {
                                    mCMService.reportMsg(ele[0], ele[1], ele.length > 2 ? ele[2] : "");
                                }
                            } catch (RemoteException e) {
                                // A failed report is printed and skipped; the entry is still
                                // discarded by the clear below.
                                e.printStackTrace();

                            }
                        }
                    }
                    TrackMessage.cache.clear();
                }
            }
        }

        public void onServiceDisconnected(ComponentName comp) {
            Log.d(TAG, "onServiceDisconnected name=" + comp);
            // Rebinds at once through mContext, using the action and the disconnected service's package.
            Intent intent = new Intent(SERVICE_ACTION);
            intent.setPackage(comp.getPackageName());
            if (!mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE)) {
                Log.v(TAG, "*** onServiceDisconnected: can't bind to action" + SERVICE_ACTION);
            } else {
                Log.v(TAG, "restart IC service");
                hasBinded = true;
            }
            // Both are reset after the rebind attempt: the handle returns only through
            // onServiceConnected, and hasBinded ends false whichever branch ran.
            mCMService = null;
            hasBinded = false;
        }
    };

    public void quit() {
        Log.d(TAG, "quit .....1");
        // Cleared even when there is no handle, so a later init can bind again.
        hasBinded = false;
        if (mCMService == null) {
            return;
        }
        Log.d(TAG, "quit .....2");
        try {
            // Wrapped because unbindService throws IllegalArgumentException for a connection that
            // is not registered, as when the handle came from the static get().
            mContext.unbindService(mConn);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        Log.d(TAG, "quit .....3");
        mCMService = null;
    }
}
