/*
 * Plain data holder: a timestamp, a strategy string, and master/slave addresses for U and H.
 */
package com.melsadex.info.collector.report;

/**
 * 存储收集服务地址，主备地址
 *
 */
public class DataResource {
	public long Timestamp;
	public String Strategy;
	public String UMasterAddress;
	public String USlaveAddress;
	public String HMasterAddress;
	public String HSlaveAddress;
}
