/*
 * Mirrors a list of URLs into a folder, one file per URL, replacing a file only when a fresh
 * download's MD5 differs. sync hands one pass to a single background thread; each pass waits for
 * network, downloads every URL to a temp file, compares, renames and posts update or failure
 * messages to a main-thread handler that calls the listeners. scheduleSync delays a pass through
 * the same handler, and stopSync drops the pool and pending messages so a later sync starts a new
 * one.
 */
package cn.melsadex.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public class FileSync {
	static final String TAG = FileSync.class.getSimpleName();
	static final int FILE_UPDATE_MSG = 1;
	static final int FILE_FAILED_MSG = -1;
	static final int SCHEDULE_SYNC_MSG = 2;
	protected String[] urls;
	protected OnFileUpdateListener listener;
	protected OnFileFailedListener onFileFailedListener;
	protected File folder;
	protected long lastSyncTime;
	
	public long networkConnectionWaitDelay = 0;// 网络连接等待超时时间, 只对在执行sync的时候用
	protected Integer networkType = null;
	
	protected Future<?> lastTask;
	public FileSync(File savingFolder, String... urls){
		this.urls = urls;
		folder = savingFolder;
	}
	
	public void setListener(OnFileUpdateListener listener) {
		this.listener = listener;
	}
	
	public void setOnFileFailedListener(
			OnFileFailedListener onFileFailedListener) {
		this.onFileFailedListener = onFileFailedListener;
	}
	public interface OnFileUpdateListener{
		/**
		 * 文件更新通知
		 * @param src 文件地址
		 */
		void onFileUpdate(String src);
	}
	
	public interface OnFileFailedListener{
		/**
		 * 文件更新失败
		 * @param src 文件地址
		 */
		void onFileFailed(String src);
	}
	
	protected ScheduledExecutorService mPool;
	
	/**
	 * Listeners are read when a message is handled on the main thread, not when it is sent.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FILE_UPDATE_MSG:
				if (listener != null) {
					listener.onFileUpdate((String) msg.obj);
				}
				break;
			case FILE_FAILED_MSG:
				if (onFileFailedListener != null) {
					onFileFailedListener.onFileFailed((String) msg.obj);
				}
				break;
			case SCHEDULE_SYNC_MSG:
				sync();
				break;
			
			default:
				break;
			}
		}
		
		
	};
	
	
	private Runnable syncTask = new Runnable() {
		
		@Override
		public void run() {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			boolean sync = false;
			Log.d(TAG, "wait for network connection timeout = " + networkConnectionWaitDelay);
			boolean connected = HttpUtils.syncWaitForNetworkConnect(SysUtils.currentApplication(), 
					networkType, networkConnectionWaitDelay); // 如果没有网络，等待连接上
			Log.d(TAG, "wait for network connection connected = " + connected);
			// If no connection comes within the timeout, the pass ends with no listener calls and
			// lastSyncTime unchanged.
			if (!connected) // 超时没有连接上
				return;
			
			for (String url : urls) {
				if (TextUtils.isEmpty(url))
					continue;
				File temp = null;
				try {
					File dest = new File(folder, toFileName(url));
					// The temp file sits in the same folder and is deleted in finally, so a failed
					// download leaves the current copy untouched.
					temp = File.createTempFile("temp_", "", folder);
					downloadContent(url, temp);
					if (!isSame(temp, dest)){
						boolean result;
						// The old copy is removed before the rename; if the rename then fails, the
						// URL has no file and gets a failure message.
						dest.delete();
						result = temp.renameTo(dest);
						if (!result)
							throw new IOException("failed to rename to: " + dest.getAbsolutePath());
						Log.d(TAG, "file updated for: " + url + ", len = " + dest.length());
						sync = true;
						uiHandler.obtainMessage(FILE_UPDATE_MSG, url).sendToTarget();
					} else {
						Log.d(TAG, "file not changed for: " + url + ", len = " + temp.length());
						// An unchanged file still counts, so lastSyncTime advances when any URL
						// downloads, changed or not.
						sync = true;
					}
				} catch (Exception e) {
					Log.w(TAG, "error in download url: " + url, e);
					uiHandler.obtainMessage(FILE_FAILED_MSG, url).sendToTarget();
				} finally {
					if (temp != null) {
						temp.delete();
					}
				}
			}
			if (sync) {
				lastSyncTime = SystemClock.elapsedRealtime();
			}
			Log.d(TAG, "sync complete");
		}
	};
	
	public void downloadContent(String url, File temp) throws IOException {
		if (TextUtils.isEmpty(url))
			return;
		if (url.startsWith("file://")){
			IOUtils.fileCopy(new File(url.substring("file://".length())), temp, true);
		} else {
			HttpURLConnection connection = HttpUtils.connect(url);
			try {
				int code = connection.getResponseCode();
				// Only 2xx responses are saved; any other code throws, giving that URL a failure
				// message.
				if (code >= 200 && code < 300)
					IOUtils.streamCopy(HttpUtils.getInputStream(connection), 
							new FileOutputStream(temp), true);
				else 
					throw new IOException("invalid response code = " + code);
			} finally {
				connection.disconnect();
			}
		}
	}
	
	public long getLastSyncTime() {
		return lastSyncTime;
	}
	
	protected boolean isSame(File temp, File dest) throws IOException{
		return HashUtils.checkMD5(HashUtils.calculateMD5(dest), temp);
	}
	
	public File getFile(String url){
		File dest = new File(folder, toFileName(url));
		return dest;
	}
	
	public File getFile(int index){
		return getFile(urls[index]);
	}
	
	public void scheduleSync(long delay) {
		// Repeated calls keep only the latest delay.
		uiHandler.removeMessages(SCHEDULE_SYNC_MSG);
		uiHandler.sendEmptyMessageDelayed(SCHEDULE_SYNC_MSG, delay);
	}
	
	
	public void sync(){
		sync(false);
	}
	
	/**
	 * Synchronized so two callers cannot both find no running task and submit two passes.
	 */
	public synchronized void sync(boolean force){ // 避免多线程重复同步
		uiHandler.removeMessages(SCHEDULE_SYNC_MSG);
		if (mPool == null){
			mPool = Executors.newSingleThreadScheduledExecutor();
		}
		// Without force a running pass makes this call a no-op; with force that pass is
		// interrupted and the new one queues behind it on the single thread.
		if (lastTask != null && !lastTask.isDone()){
			if (!force){
				Log.d(TAG, "sync in progress, ignore duplicate sync");
				return;
			} else {
				Log.i(TAG, "sync force, cancel last");
				lastTask.cancel(true);
			}
		}
		Log.d(TAG, "sync urls=" + Arrays.toString(urls));
		lastTask = mPool.submit(syncTask);
	}
	
	public void syncSync() throws InterruptedException, ExecutionException{
		sync();
		// If a pass was already running, this waits on that one, since sync then submits nothing.
		lastTask.get();
	}
	
	public synchronized void stopSync() {
		if (mPool != null){
			uiHandler.removeCallbacksAndMessages(null);
			// Nulling the pool lets a later sync create a new executor.
			mPool.shutdownNow();
			mPool = null;
			lastTask = null;
		}
		Log.d(TAG, "stopSync");
	}

	@Override
	protected void finalize() throws Throwable {
		stopSync();
		super.finalize();
	}


	// 根据 url 命名
	private String toFileName(String url) {
		// hashCode may be negative, so a hash of -5 gives the name u-5.
		return "u" + url.hashCode();
	}
}
