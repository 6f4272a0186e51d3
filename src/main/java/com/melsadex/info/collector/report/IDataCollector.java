/*
 * Lifecycle for a collector: init with a context, start, receive new and previous messages per
 * service id, stop.
 */
package com.melsadex.info.collector.report;

import android.content.Context;

public interface IDataCollector {

	public void init(Context dataCollectorService);
	
	public void processNewMessage(String serviceId, String newMessage, String oldMessage);
	
	public void start();
	
	public void stop();
}
