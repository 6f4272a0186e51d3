/*
 * Collects live-playback fields into a shared TrackMessage builder and parses a player-info text
 * file into the static liveInfo map. The constructor replaces the class-wide builder with a new
 * one for event code "0101". The report methods add keyed fields to it, and commit sends it when
 * isComplete is true. The file holds CRLF-separated lines of &-joined key=value pairs:
 * readPlayerInfo(String) loads the pairs of the line naming one service, while readPlayerInfo()
 * walks every line and, for a program id registered in infos, removes that instance, completes it
 * and sends its message. FileObserverImpl runs the latter when a writer closes the watched file.
 */
package com.melsadex.info;

import android.content.Context;
import android.media.AudioManager;
import android.os.FileObserver;
import android.util.Log;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public class InfoLive
{    
	static final String TAG = "[iPanelICLibrary]" + InfoLive.class.getSimpleName() + " r1";
    
    /**
     * Pairs parsed from the player-info file, shared by all instances and both readers. Each
     * reader clears it before parsing, so it holds at most the pairs of the most recently parsed
     * line.
     */
    private static Map<String, String> liveInfo = new HashMap<String, String>();
    /**
     * Instances waiting for player info, keyed by the value of the file's "program" pair.
     * readPlayerInfo() removes an entry as soon as its line is seen, so a registered instance is
     * handled at most once.
     */
    static final Map<String, InfoLive> infos = new HashMap<String, InfoLive>();
    /**
     * One builder shared by every instance. Each constructor replaces it, so reports made through
     * an older instance land in the newest message.
     */
    static TrackMessage.Builder mBuilder;
    /**
     * commit sends only while this is true. readPlayerInfo() sets it on a pending instance,
     * possibly from the file observer's thread, and volatile makes that write visible to other
     * threads.
     */
    volatile boolean isComplete = true;
    
    public InfoLive(Context context)
    {
        Log.d(TAG, "InfoLive() 040901");
        mContext = context;
        // Until the first instance is built, mBuilder is null and every report method throws.
        mBuilder = TrackMessage.build("0101");
    }
    private Context mContext;
    public void commit()
    {
        // When false nothing is sent here; readPlayerInfo() sets it true before making its own
        // commit call.
        if (isComplete)
        {
            mBuilder.send();
        }
    }
    
    /**
     * Returns true only if some line contains serviceid, after loading that line's pairs into
     * liveInfo. Returns false if the file name is null or empty, no line matches, or reading
     * throws. The match is a substring test, so id "10" also matches a line holding "101", and
     * only the first matching line is used.
     */
    static boolean readPlayerInfo(String serviceid)
    {     	
    	FileInputStream fis = null;
    	//输入流，用来接受播放器信息的特定文本文件流  	
    	byte[] buffer = null;
    	// Cleared before any check, so a false return for a missing name or an unmatched id leaves
    	// liveInfo empty.
    	liveInfo.clear();
    	Log.d(TAG, "read PlayerInfo for " + serviceid);
    	try{   
    		
        	if(mPlayerInoFileName == null || mPlayerInoFileName.equals("")){
        		Log.d(TAG, "read PlayerInfo error mPlayerInoFileName is null");
        		return false;
        	}
        	
    		fis = new FileInputStream(mPlayerInoFileName);
        	Log.d(TAG, "fis = " + fis.toString());
        		 		
    		// available() serves as the file size so the whole file is read into one buffer with a
    		// single read call.
    		int length = fis.available();
    		Log.d(TAG, "length = " + length);
    		
    		buffer = new byte[length];
    		int readLen = fis.read(buffer);
    		
    		Log.d(TAG, "readLen = " + readLen);
    		// Decoded with the platform default charset.
    		String data = new String(buffer);
    		Log.d(TAG, "data " + data);
    		 		
    		// Lines must end in CRLF; a file with bare LF endings yields one line holding
    		// everything.
    		String playerInfos[] =data.split("\r\n"); 
    		Log.d(TAG, "playerInfos length = " + playerInfos.length);
    		
    		boolean matching = false;   		
    		int i = 0;
    		
    		while(i < playerInfos.length)
    		{   			
    			if(playerInfos[i].contains(serviceid))
    			{
    				matching = true;
    				Log.d(TAG, "update playerinfo with " + serviceid);	
    				playerInfos[i] = playerInfos[i].replace("?", "&");
    				String keyValues[] = playerInfos[i].split("&");
    				Log.d(TAG, "keyValues length = " + keyValues.length);    		        		
    				
    				 for(int j = 0; j < keyValues.length; j++){
    					 String keyValue[] = keyValues[j].split("=");
    					 Log.d(TAG, "keyValue length = " + keyValue.length);
    					 if(keyValue.length != 2)
    					 {
    						 keyValue = keyValues[j].split("://");
    					 }
    					 // Parts that still do not give exactly two pieces, such as "a=b=c" or
    					 // "a=" (split drops the trailing empty string), are logged and only put
    					 // an empty key with an empty value.
    					 if(keyValue.length != 2)
    					 {
    						 Log.e(TAG, "keyValue length is unvaild:" + keyValue.length);
    						 liveInfo.put("", "");
    					 }
    					 else
    					 {
    						 String key = keyValue[0];
    						 String value = keyValue[1];
    						 Log.d(TAG, "key = " + key);
    						 Log.d(TAG, "value = " + value);
    						 // A later duplicate key overwrites the earlier value.
    						 liveInfo.put(key, value);
    					 }						
    				 }	
    				 break;
    			}    		
    			else
    			{
    				Log.d(TAG, "not this serviceid: " + serviceid);	
    			}		
    			i ++;
    		}
    		if(matching == true)
    			return true;
    		
    	} catch(Exception e)      
    	   {      
    		     e.printStackTrace();  
    		     return false;
    	   }   	finally { closeSilently(fis); }  
    	
    	return false;	
    }

    /**
     * Closes the stream if it is non-null and discards any close failure, so the finally blocks of
     * both readers never throw from here.
     */
    public static void closeSilently(FileInputStream c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception t) {
            // do nothing
        }
    }
    
    /**
     * Parses every line of the file and is run by FileObserverImpl after each close-after-write.
     * For each line it takes the "program" value as sid. If an instance waits under that id, it
     * removes the instance from infos, and only if it was still incomplete marks it complete and
     * sends its message. Unlike the other reader it does not check the file name first: a null
     * name makes the FileInputStream constructor throw, and that exception is caught and printed.
     */
    static void readPlayerInfo()
    {
    	FileInputStream fis = null;//输入流，用来接受播放器信息的特定文本文件流
    	
    	byte[] buffer = null;
    	
    	Log.d(TAG, "read PlayerInfo");
    	try{   		
    		fis = new FileInputStream(mPlayerInoFileName);
        	Log.d(TAG, "fis = " + fis.toString());
        		 		
    		int length = fis.available();
    		Log.d(TAG, "length = " + length);
    		
    		buffer = new byte[length];
    		int readLen = fis.read(buffer);
    		
    		Log.d(TAG, "readLen = " + readLen);
    		String data = new String(buffer);
    		Log.d(TAG, "data " + data);
    		 		
    		String playerInfos[] =data.split("\r\n"); 
    		Log.d(TAG, "playerInfos length = " + playerInfos.length);
    		
    		for(int i = 0; i < playerInfos.length; i++){
    			// Cleared per line, so after the loop liveInfo holds only the last line's pairs.
    			liveInfo.clear();
    			playerInfos[i] = playerInfos[i].replace("?", "&");
    			String keyValues[] = playerInfos[i].split("&");
        		 		
    			Log.d(TAG, "keyValues length = " + keyValues.length);    		        		
    				
    			// A line without a "program" pair leaves sid as the empty string, which is then
    			// looked up in infos like any other id.
    			String sid = "";
    		
    			for(int j = 0; j < keyValues.length; j++)
    			{
    				String keyValue[] = keyValues[j].split("=");
    				Log.d(TAG, "keyValue length = " + keyValue.length);
    				if(keyValue.length != 2)
   					{
   					 	keyValue = keyValues[j].split("://");
   					}
    				if(keyValue.length != 2)
   					{
   						Log.e(TAG, "keyValue length is unvaild:" + keyValue.length);
   						liveInfo.put("", "");
   					}		
    				else
    				{
    					String key = keyValue[0];
    					String value = keyValue[1];	   					
	    			   	if("program".equals(key)){
	    					sid = value;
	    			   	}
	    			   	Log.d(TAG,  "key = " + key);
	    			   	Log.d(TAG,  "value = " + value);
	    			   	liveInfo.put(key, value);
    				}				
    			}  
    			if(infos.containsKey(sid))
    			{
	    			Log.d(TAG,  "update program InfoLive:" + sid);
	    			InfoLive info1 = infos.remove(sid);
	    			
	    			if(info1.isComplete == false)
	    			{
	    				// Must be set before commit, which sends only when isComplete is true.
	    				info1.isComplete = true;
	        			info1.reportVideoPID();
	        			info1.reportAudioPID();
	        			info1.reportFrequency();
	        			info1.commit();
	        			Log.d(TAG,   "PlayerInfo report commit");
	    			}	
    			}
    			
    		}
    	} catch(Exception e)      
    	   {      
    		     e.printStackTrace();         
    	   }
    	finally { closeSilently(fis); }
    }  
    
    private static String mPlayerInoFileName = null;
    private static FileObserver fileObserver = null;
    
    /**
     * Re-parses the player-info file whenever a writer closes it. FileObserver delivers onEvent on
     * its own thread, so the parse and the resulting commit run off the caller's thread.
     */
    static class FileObserverImpl extends FileObserver {
		private static final String TAG = "InfoLive::FileObserverImpl";

		public FileObserverImpl(String path, int mask) {
			super(path, mask);
		}
		
		public FileObserverImpl(String path) {
			// Watches all event types, but onEvent acts only on CLOSE_WRITE.
			super(path, FileObserver.ALL_EVENTS);
		}

		@Override
		public void onEvent(int event, String path) {
			
			Log.d(TAG, "event: file changed, action: " + (event & FileObserver.ALL_EVENTS));

			// Masking with ALL_EVENTS drops flag bits above the event-type bits, so the switch
			// compares only the event type.
			switch (event & FileObserver.ALL_EVENTS) {
			case FileObserver.CLOSE_WRITE:
				Log.d(TAG, "event: file close write, path: " + path);
				readPlayerInfo();
				break;
			default:
				break;
			}
			
		}

	}
        
    /**
     * Fixed value "live"; the int overload further down writes a number to the same "T" key.
     */
    public void reportPlayType() {
        String val = "live";
        mBuilder.add("T", val);
    }
    /**
     * Fixed value "http"; the String overload writes a caller-chosen protocol under the same "P"
     * key.
     */
    public void reportProtocol() {
        String val = "http";
        mBuilder.add("P", val);
    }
    
    public void reportProtocol(String val) {
        mBuilder.add("P", val);
    }    
    
    /**
     * reportChannelId and reportHomedId also write the "ID" key.
     */
    public void reportProgramid( int programid) {
        String val = "" + programid;
        mBuilder.add("ID", val);
    }
    public void reportProgramid(String programid) {
        mBuilder.add("ID", programid);
    }
    
    public void reportVideoPID() 
    {
    }
    
    public void reportAudioPID()
    {
    	Log.d(TAG, "reportAudioPID");
    }
    
    public void reportEventName( String eventName) {
        mBuilder.add("EN", eventName);
    }
    
    public void reportProgramName(String name) {
        mBuilder.add("PN", name);
    }
    
    public void reportIpqam(String ipqam) {
        mBuilder.add("IP", ipqam);
    }
    
    
    /**
     * Frequency settings as &-joined key=value pairs. Set this before reportSymbolRate or
     * reportModulation, which read from it.
     */
    public String freqdata;
    public void reportFrequency() 
    {     	
    }
    
    public void reportSymbolRate() 
    {    	
        // If freqdata is null or has no symbol_rate pair, the text "null" is added, because string
        // concatenation turns null into "null". reportSNR writes the same "SR" key.
        String symbolRate = getValueFromString(freqdata, "symbol_rate");
        mBuilder.add("SR", ""+symbolRate);
    }
    
    public void reportModulation() 
    {    	
        String modulation = getValueFromString(freqdata, "modulation");
        // Example: "modulation=qam64" yields "qam64", which becomes "64-QAM". Values not starting
        // with "qam" pass through unchanged, and a missing one is added as null.
        if(modulation!=null && modulation.startsWith("qam"))
        {
        	modulation = modulation.substring(3)+"-QAM";
        }
        mBuilder.add("M", modulation);
    }

    public void reportRate() 
    {    	
    }
    
    /**
     * Returns the value of the first pair whose key equals key, skipping parts that do not split
     * into exactly two. Returns null when signal is null or no pair matches. Example: in
     * "symbol_rate=6875&modulation=qam64", key "symbol_rate" gives "6875".
     */
    private String getValueFromString(String signal,String key){
    	String result = null;
    	if(signal != null)
    	{    	
            String status [] = signal.split("&");
            if ( status == null || status.length == 0 )
                return null;
            else
            {
                for(int i = 0; i < status.length; i++)
                {
                	String key_value [] = status[i].split("=");
                	if(key_value == null || key_value.length !=2)
                		continue;
                	for(int j = 0; j < key_value.length; j++)
                	{
                		String key1 = key_value[0];
                		if(key1.equals(key))
                		{                              
                			return key_value[1];
                    	}
                	}
                }
            }
    	}
        return result;
    }
    
    /**
     * Reads the shared liveInfo map, so the result reflects whichever line either reader parsed
     * last. Returns null when the key is absent.
     */
    public String getValueFromMap(String key)
    {
        if ( liveInfo.containsKey(key) )
            return liveInfo.get(key);
        return null;
    }
    
    public void reportServiceID( int serviceID) {
        String val = "" + serviceID;
        mBuilder.add("SI", val);
    }
    
    public void reportLabel( int label) {
        String val = "" + label;
        mBuilder.add("L", val);
    }
    
    public void reportChnl_name( String chanelName) {
        mBuilder.add("NA", chanelName);
    }
    
    public void reportChnl_num( int logicName) {
        String val = "" + logicName;
        mBuilder.add("NO", val);
    }
    
    public void reportIs_favorite( int isFavorate) {

        mBuilder.add("FA", ""+isFavorate);
    }
    
    public void reportIs_free( int isFree) {

        mBuilder.add("F", ""+isFree);
    }
    
    public void reportIs_hide( int isHide) {
        mBuilder.add("IH", "" + isHide);
    }
    
    public void reportDefinition(Integer definition){
    	mBuilder.add("D", definition+"");
    }
    
    public void reportQamName(String qamname){
    	mBuilder.add("QN", qamname+"");
    }
    
    public void reportIs_tstv( int isTstv) {
        mBuilder.add("IT", ""+isTstv);
    }
    
    /**
     * Writes "IL", the same key that reportIsLeave uses.
     */
    public void reportIs_lock( int isLock) {
        mBuilder.add("IL", ""+isLock);
    }
    
    /**
     * Writes "PU", the same key that reportPlayUrl uses.
     */
    public void reportIs_purchased( int isPurchase) {
        mBuilder.add("PU", ""+isPurchase);
    }
    
    public void reportIs_public( int isPublic) {
        mBuilder.add("PC", ""+isPublic);
    }
    
    public void reportSupport_playback( int isSupportPlayback) {
        mBuilder.add("PB", ""+isSupportPlayback);
    }
    
    public void reportIs_High() 
    {
    }

    public void reportVideoFormat(String videoFormat)
    {
        mBuilder.add("VF",videoFormat);
    }

    public void reportCA_status( int caStatus) {
        mBuilder.add("CS", caStatus);
    }
    
    /**
     * Only the four listed strings, spelled exactly as written, are added; any other value is
     * dropped, and a null argument throws.
     */
    public void reportAudio_channel(String audio){
    	if( audio.equals("left") || audio.equals("right") ||
    		audio.equals("stero") || audio.equals("mute") )
    		mBuilder.add("AC",audio );
    }
    
    /**
     * Reports the music-stream volume as a whole percent of its maximum: current 9 of max 15 gives
     * 9*100/15 = 60. Multiplying before dividing keeps integer division from truncating the result
     * to 0. A maximum of 0 would throw ArithmeticException.
     */
    public void reportAudioLevel(){
    	AudioManager aManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    	int maxVolume=aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	Log.d(TAG, "maxVolume = " +maxVolume);
    	int volume = aManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume;
    	Log.d(TAG, " volume  = " +volume);
    	String val = ""+volume;
        mBuilder.add("AL", val);
    } 
    
    public void reportAction(int action){
    	mBuilder.add("A", "" + action);
    }
    
    /**
     * -1 means no parameter, and in that case null is added as the value.
     */
    public void reportParameter(int parameter){
    	String val = null;
    	if(parameter != -1)
    		val = "" + parameter;
    	mBuilder.add("PA", val);
    }
    
    public void reportStatus(int status){
    	String val = ""+status;
    	mBuilder.add("S", val);
    }
    
    public void reportChannelId(String id)
    {
        mBuilder.add("ID", id);
        Log.d(TAG, "reportChannelId id=" + id);
    }
    
	public void reportStart_time(String startTime) 
	{
		mBuilder.add("ST",startTime );
	}
	
	public void reportEnd_time(String endTime) 
	{
		mBuilder.add("ET",endTime );
	}
	
	public void reportEventId(String id) 
	{
		mBuilder.add("EI",id );
	}
	
	/**
	 * Same "ST" key as reportStart_time, and reportEndTime matches reportEnd_time on "ET".
	 */
	public void reportStartime(String startTime)
	{
	       mBuilder.add("ST", startTime);
	}
	
	public void reportEndTime(String endTime)
	{
	       mBuilder.add("ET", endTime);
	}
	
	public void reportPortalType(int version)
	{
		mBuilder.add("PT", version);
	}
	
	public void reportOnId(int id)
	{
		mBuilder.add("O", id);
	}
	
	public void reportNetworkId(int id) {
		mBuilder.add("N", id);
	}
	public void reportTSID(int id) {
		mBuilder.add("TS", id);
	}
	public void reportServiceType(int type) {
		mBuilder.add("SP", type);
	}
	
	public void reportServiceName(String name) {
		mBuilder.add("SN", name);
	}
	public void reportChannelNum(int num) {
		mBuilder.add("CN", num);
	}
	public void reportSNR(int value) {
		mBuilder.add("SR", value);
	}
	public void reportMode(int mode) {
		mBuilder.add("M", mode);
	}
	public void reportOperatorKey(int value) {
		mBuilder.add("OK", value);
	}
	
	public void reportEventTypeId(String id){
		mBuilder.add("EID",id );
	}

	public void reportLocalTime(String time){
		mBuilder.add("LTE",time );
	}
	public void reportCaCardId(String id){
		mBuilder.add("CID",id );
	}
	public void reportSNumber(String id){
		mBuilder.add("SNO",id );
	}
	public void reportSType(String id){
		mBuilder.add("STY",id );
	}
	public void reportLatnId(String id){
		mBuilder.add("RID",id );
	}

	public void reportWorkSource(String WorkSource){
		mBuilder.add("WS",WorkSource );
	}
	public void reportIsLeave(String IsLeave){
		mBuilder.add("IL",IsLeave );
	}
	public void reportHomedId(String id){
		mBuilder.add("ID",id );
	}

	public void reportTsID(int tsId){
		mBuilder.add("TS","" + tsId);
	}

	public void reportPlayType(int playType){
		mBuilder.add("T","" + playType);
	}

	public void reportScene(String scene){
		mBuilder.add("SC", scene);
	}

	public void reportUrl(String url){
		mBuilder.add("U", url);
	}

	public void reportPlayUrl(String playUrl){
		mBuilder.add("PU", playUrl+"");
	}

	public void reportFullScreen(int isFullScreen){
		mBuilder.add("FS", isFullScreen+"");
	}

	public void reportPlayMode(int playMode){
		mBuilder.add("PM", playMode+"");
	}

	/**
	 * Writes "AC", the same key that reportAudio_channel uses.
	 */
	public void reportAckTime(long ackTime){
		mBuilder.add("AC", ackTime+"");
	}

	/**
	 * Adds any key the fixed methods do not cover.
	 */
	public void reportOtherData(String key, String val){
		mBuilder.add(key, val);
	}

	public void reportRecommend(int recommend)
	{
		mBuilder.add("RE", recommend);
	}
	
}
