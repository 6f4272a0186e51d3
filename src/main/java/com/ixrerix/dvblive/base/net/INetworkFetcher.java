package com.ixrerix.dvblive.base.net;

/**
 * fetch returns the value typed by the CallBack argument, while fetchAsync delivers it only
 * through the callback.
 */
public interface INetworkFetcher {

	String TAG = "INetworkFetcher";

	/**
	 * 取消网络任务，强制断开网络
	 */
	void cancelCall();

	/**
	 * 抓取数据（同步请求）
	 * 
	 * @param config
	 *            请求配置项
	 * @param callBack
	 * @return 返回网络数据，类型为配置的callback类型
	 */
	<T> T fetch(RequestConfig config, CallBack<T> callBack);

	/**
	 * 抓取数据（异步请求）
	 * 
	 * @param config
	 *            请求配置项
	 * @param callBack
	 */
	<T> void fetchAsync(RequestConfig config, CallBack<T> callBack);

	/**
	 * 返回当前请求是否被取消了
	 */
	boolean isCanceled();

}
