/*
 * Collects tuner signal readings for a record built with code "0303" and sends them on commit.
 * Each report method adds one key to a static builder that all instances share and that each new
 * InfoTuner replaces. Numeric and boolean values go to add unchanged; only the modulation is
 * reformatted.
 */
package com.melsadex.info;

public class InfoTuner {
	final static String TAG = "[iPanelICLibrary]" + InfoTuner.class.getSimpleName();
	static TrackMessage.Builder mBuilder = null;
	public InfoTuner() {
		mBuilder = TrackMessage.build("0303");
	}
	
	/*
	 * F: int
	当前频点。单位:KHz
	 */
	public void reportCurrentFrequency(int currentFrequency) {
		mBuilder.add("F", currentFrequency);
	} 
	
	/*
	 * SR: int
	符号率
	 */
	public void reportSymbolRate(int symbolRate) {
		mBuilder.add("SR", symbolRate);
	} 
	
	/*
	 * M: string
	调制方式
	 */
	public void reportModulation(String modulation) {
		String s = null;
		// Only a lowercase "qam" prefix is rewritten, with the number moved to the front: "qam256"
		// becomes "256-QAM". "QAM64", "qpsk" and null pass through unchanged.
		if(modulation != null && modulation.startsWith("qam")){
			s = modulation.substring(3);
			s += "-QAM";
		}
		else{
			s = modulation;
		}
		mBuilder.add("M", s);
	} 
	
	/*
	 * L: int
	信号强度
	 */
	public void reportLevel(int level) {
		mBuilder.add("L", level);
	} 
	
	/*
	 * SN: int
	信噪比
	 */
	public void report(int snr) {
		mBuilder.add("SN", snr);
	} 
	
	/*
	 * Q: int
	信号质量
	 */
	public void reportQuality(int quality) {
		mBuilder.add("Q", quality);
	} 
	
	/*
	 * B: int long型
	误码率
	 */
	public void reportBER(long ber) {
		mBuilder.add("B", ber);
	} 
	
	/*
	 * LO: boolean
	调谐器lock状态
	 */
	public void reportLocked(boolean isLocked) {
		mBuilder.add("LO", isLocked);
	}
	public void reportOtherData(String key, String val) {
		mBuilder.add(key, val);
	}
	public void commit() {
		mBuilder.send();
	}
	
}
