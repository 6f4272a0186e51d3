/*
 * Keeps chosen host names resolving to fixed addresses by writing them into the platform's private
 * InetAddress lookup cache through reflection. A background thread rewrites every registered entry
 * about once per second, or sooner when updateCache or stop wakes it. All access to the host map
 * goes through one lock object, which the thread also waits on between passes.
 */
package cn.melsadex.android.util;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 注入 DNS 缓存，实现强制更新域名 ip地址
 */
public class DnsInjector {

	
    protected Map<String, InetAddress[]> hostsMap = new LinkedHashMap<String, InetAddress[]>();
	protected Object cache;
	protected int ifid;
	protected int updateDelay = 1000;
	protected boolean stop = false;
	protected Method cachePut;
	final Object mutext = new Object();
	
	public DnsInjector(){
		try{
			Class<?> clazz = InetAddress.class;
	        // From Android N the cache field is on Inet6AddressImpl; the field is static, so the
	        // object passed to get is ignored.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
	            clazz = Class.forName("java.net.Inet6AddressImpl");
			}
	        Field addressCache = clazz.getDeclaredField("addressCache");
	        addressCache.setAccessible(true);
	        cache = addressCache.get(clazz);
	        
			// Any exception before the thread starts is only printed, so no entry is ever written.
			if (Build.VERSION.SDK_INT < 21) {
				cachePut = cache.getClass().getMethod("put", String.class,
						InetAddress[].class);
			} else {
				// from API 21 put takes an extra int parameter
				cachePut = cache.getClass().getMethod("put", String.class,
						Integer.TYPE, InetAddress[].class);
			}
			new Thread(updateTask).start();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	Runnable updateTask = new Runnable() {
		
		@Override
		public void run() {
			while (!stop) {
				synchronized (mutext) {
					if (cache != null) {
						for (Map.Entry<String, InetAddress[]> entry : hostsMap.entrySet()) {
							try {
								if (Build.VERSION.SDK_INT < 21) {
									cachePut.invoke(cache, entry.getKey(), entry.getValue());
								} else {
								    cachePut.invoke(cache, entry.getKey(), 0, entry.getValue());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					try {
						// wait releases the lock so addHost and removeHost can run between passes;
						// updateCache or stop ends the wait early.
						mutext.wait(updateDelay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	public void removeHost(String host){
		synchronized (mutext) {
			hostsMap.remove(host);
		}
	}
	
	public DnsInjector addHost(String host, String... ip){
		synchronized (mutext) {
			try {
				// If any address fails to parse, the host's previous entry stays as it was.
				InetAddress[] addrs = new InetAddress[ip.length];
				for (int i = 0; i < addrs.length; ++i) {
					addrs[i] = InetAddress.getByName(ip[i]);
				}
				hostsMap.put(host, addrs);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
	
	public void updateCache(){
		synchronized (mutext) {
			mutext.notifyAll();
		}
	}
	
	public void stop(){
		stop = true;
		synchronized (mutext) {
			mutext.notifyAll();
		}
	}
}
