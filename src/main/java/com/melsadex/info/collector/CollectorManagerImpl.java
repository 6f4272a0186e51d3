/*
 * A process-wide singleton that owns a DataCollectorImpl. On class load it creates the collector,
 * initialises it with the current application and starts it. Every reportMsg call is passed on
 * unchanged to processNewMessage.
 */
package com.melsadex.info.collector;

import android.os.IBinder;
import android.os.RemoteException;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.info.collector.report.DataCollectorImpl;
import com.melsadex.info.collector.report.IDataCollector;

public class CollectorManagerImpl implements ICollectorManager{

	public IDataCollector mCollector;
	
	private static CollectorManagerImpl sMe = new CollectorManagerImpl();
	
	public static CollectorManagerImpl get(){
		return sMe;
	}
	
	private CollectorManagerImpl() {
		mCollector = new DataCollectorImpl();
		mCollector.init(SysUtils.currentApplication());
		mCollector.start();
	}
	
	

	@Override
	public void reportMsg(String type, String time, String msg)
			throws RemoteException {
		mCollector.processNewMessage(type, time, msg);
	}

	@Override
	public IBinder asBinder() {
		return null;
	}

}
