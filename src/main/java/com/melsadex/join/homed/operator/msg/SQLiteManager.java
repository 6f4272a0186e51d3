/*
 * Stores and reads program event rows and a per-frequency summary row in one SQLite database,
 * serializing all database work on a lock shared by every instance. Each public method takes the
 * writable database through reserve(), queries, inserts or deletes through an EitProviderBase,
 * then gives the reference back with release() in a finally block. The private guide helpers never
 * reserve on their own; they work only while the calling public method holds the reservation.
 * appendEvents and deleteEvents put their event writes and the summary rebuild in one transaction,
 * and queryDataStatus classifies a frequency by the end time in its summary row.
 */
package com.melsadex.join.homed.operator.msg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melsadex.join.homed.operator.msg.DatabaseObjectification.ProgramEvent;

import java.util.ArrayList;

/**
 * 	管理数据库
 *
 */
public class SQLiteManager {
	/**
	 * Both tags only label log output; mul_TAG is used only by reserve() and release().
	 */
	private static final String TAG 		= "vEit6."+SQLiteManager.class.getSimpleName()+".1";
	private static final String mul_TAG 	= "vEit6."+SQLiteManager.class.getSimpleName()+".muldb";
	private Context context;
	/**
	 * Runs each query, insert and delete against the reserved database, selecting rows by the
	 * integer codes 31 and 41 passed to it.
	 */
	private EitProviderBase mProviderBase;
	/**
	 * Static, so one lock orders database work across every SQLiteManager instance, while db and
	 * reserved below belong to each instance. Java monitors are reentrant, which lets methods
	 * already inside synchronized(mutex4db) call reserve(), release() and the guide helpers that
	 * lock it again.
	 */
	private static Object mutex4db = new Object();
	
	private EitSQLiteOpenHelper mDatabaseHelper;
	/**
	 * Writable database handed out by reserve(); it is only used while reserved is true.
	 */
	private SQLiteDatabase db = null; 
	/**
	 * True between a successful reserve() and the next release(); the guide helpers test it
	 * instead of reserving, so they do nothing unless a caller has already reserved.
	 */
	private boolean reserved = false;
	private EITDataManager eitDataManager;
	
	/**
	 * Only stores collaborators and obtains the helper; the database itself is fetched later, by
	 * reserve().
	 */
	public SQLiteManager(Context context, EITDataManager eitDataManager){
		this.context = context;
		mProviderBase = new EitProviderBase();
		
		Log.i(TAG, "onCreate");
		mDatabaseHelper = EitSQLiteOpenHelper.getInstance(context);
		
		this.eitDataManager = eitDataManager;
	}
	
	/**
	 * Fetches the writable database once and marks it reserved; a call made while already reserved
	 * returns true without fetching again, so nested calls share one reference. It returns false
	 * only when getWritableDatabase() gives null.
	 */
	private boolean reserve(){
		Log.i(mul_TAG,	"reserve-->>reserved:" + reserved);
		synchronized(mutex4db){
			if(reserved == false&&mDatabaseHelper!=null){
				db = mDatabaseHelper.getWritableDatabase();
				if(db!=null){
					reserved = true;
				}else{
					Log.i(mul_TAG,	"reserve--<<false"
							 +" reserved:" + reserved);
					return false;
				}
				Log.i(mul_TAG,	"reserve--<<true 1"
						+" reserved:" + reserved);
				return true;
			}else{
				Log.i(mul_TAG,	"reserve--<<true 2"
						 +" reserved:" + reserved);
				return true;
			}
		}
	}
	
	/**
	 * Drops the reference taken by reserve() and clears the flag; when nothing is reserved it does
	 * nothing, so the first release() in a nested chain ends the reservation for every level.
	 */
	private void release(){
		synchronized(mutex4db){
			if(reserved){
				db.releaseReference();
				reserved = false;
				Log.i(mul_TAG,"release-->>reserved:" + reserved);
			}
		}
	}
	
	/**
	 * Returns 0 when no guide exists, 1 when it has expired, 2 when it ends within overLapTime, otherwise 3.
	 */
	public int queryDataStatus(long freq, int overLapTime){
		// ret stays 0 when reserve() fails or the frequency does not have exactly one row under
		// code 41, so those cases read the same as having no guide.
		int ret = 0;
		String selection = null, sortOder = null;
		String[] selectionArgs = null;
		
		selection = "frequency=?";
		selectionArgs = new String[]{freq + ""};
		
		Log.d(TAG, "queryDataStatus-->> freq:"+freq+",overLapTime:"+overLapTime);
		eitDataManager.writeDebugFile(TAG, "queryDataStatus-->> freq:"+freq+",overLapTime:"+overLapTime);
		synchronized(mutex4db){
			Cursor cur = null;
			if(reserve()){
				cur = mProviderBase.query(db, 41,
						null, selection, selectionArgs, sortOder);
				Log.d(TAG, "queryDataStatus--freq:"+freq+",cur.getCount:"+((cur!=null)?cur.getCount():-1));
				try{
					if(cur!=null&&cur.getCount()==1&&cur.moveToFirst()){
						long endTime = cur.getLong(cur
								.getColumnIndexOrThrow("end_time"));
						long currTime = System.currentTimeMillis();
						Log.d(TAG, "queryDataStatus freq:"+freq+",overLapTime:"+overLapTime+",endTime:"+endTime+",currTime:"+currTime);
						// end_time is compared with System.currentTimeMillis(), so it and
						// overLapTime are taken as milliseconds. Example: endTime 10000, currTime
						// 9000 and overLapTime 2000 leave a gap of 1000, which is at most 2000, so
						// 2; with overLapTime 0 the same row gives 3, and currTime 10000 gives 1.
						if(currTime<endTime){
							if(overLapTime > 0 && (endTime-currTime) <= overLapTime){
								ret = 2;
							}else{
								ret = 3;
							}
						}else{
							ret = 1;
						}	
					}else{
						Log.d(TAG, "queryDataStatus empty.freq:"+freq+",overLapTime:"+overLapTime);
					}
				}finally{
					if (cur != null) {
						Log.d(TAG, "queryDataStatus cur.close");
						cur.close();
					}
					release();
				}
				Log.d(TAG, "queryDataStatus--<<freq:"+freq+",overLapTime:"+overLapTime+",ret:"+ret);
				eitDataManager.writeDebugFile(TAG, "queryDataStatus--<<freq:"+freq+",overLapTime:"+overLapTime+",ret:"+ret);
			}
		}
		return ret;
	}
	
	/**
	 * Returns a new array one element longer with e appended, leaving a unchanged; a must not be
	 * null. Example: {"5"} and "7" give {"5", "7"}.
	 */
	private String[] addElement(String[] a, String e) {
		String[] newa = new String[a.length + 1];
		System.arraycopy(a, 0, newa, 0, a.length);
		newa[a.length] = e;
		return newa;
	}
	
	/**
	 * Builds a WHERE clause from the arguments that are above zero, each adding one placeholder
	 * and one selectionArgs entry in the same order, and returns the matching event rows sorted by
	 * start_time. Example: frequency 100, programNum 0, start 50, end 0 give "frequency=? and
	 * start_time >=?" with {"100", "50"}.
	 */
	public ArrayList<ProgramEvent> getEvents(long frequency, int programNum,long start, long end){
		String selection = null;
		String oderBy = null;
		String[] selectionArgs = null ;
		Log.d(TAG, "getEvents-->>freq:"+frequency+",pnum:"+programNum+",start:"+start+",end:"+end);
		if (frequency > 0) {
			selection = "frequency=?";
			selectionArgs = new String[]{frequency + ""};
		}
		if (programNum > 0) {
			if (selection == null) {
				selection = "program_number=?";
				selectionArgs = new String[]{programNum + ""};
			} else {
				selection += (" and "+"program_number" + " =?");
				selectionArgs = addElement(selectionArgs, programNum + "");
			}
		}
		// At least one of frequency and programNum must be positive; otherwise the result is null,
		// unlike the empty list returned for no matches or a failed query.
		if(null == selectionArgs){
			Log.d(TAG, "getEvents--<< return null,argu is invalid.freq:"+frequency+",pnum:"+programNum+",start:"+start+",end:"+end);
			return null;
		}
		if (start > 0) {
			if(null==selection){
				selection = "start_time" + " >=?";
				selectionArgs = new String[] {start+""};
			}else{	
				selection += (" and "+"start_time" + " >=?");
				selectionArgs = addElement(selectionArgs, start + "");
			}
		}
		if (end > 0) {
			if(null==selection){
				selection = "end_time" + " <=?";
				selectionArgs = new String[] {end+""};
				
			}else{
				selection += (" and "+"end_time" + " <=?");
				selectionArgs = addElement(selectionArgs, end + "");
			}
		}
		// i only numbers log lines, and ret is only logged.
		ArrayList<ProgramEvent> events = new ArrayList<ProgramEvent>();
		int i = 0;
		long ret = -1;
		synchronized(mutex4db){
			Cursor cur = null;
			if(reserve()){
				try {
					oderBy = "start_time";
					cur = mProviderBase.query(db, 31, null, selection,
							selectionArgs, oderBy);
					Log.d(TAG, "getEvents--frequency:"+frequency+",cur.getCount:"+((cur!=null)?cur.getCount():-1)+",oderBy:"+oderBy+",selection:"+selection);
					if (cur != null) {
						// With no matches, the cursor is closed and nulled first so the finally
						// block does not close it again, and getEvents2 lists every event of the
						// frequency into the logs only; the returned list stays empty. getEvents2
						// reserves and releases on its own, and its release() ends this call's
						// reservation too, so the release() in the finally block below finds
						// nothing left to free.
						if(cur.getCount()==0){
							cur.close();
							cur = null;
							boolean debug = true;
							if(debug){
								ArrayList<ProgramEvent> tmpEvents =getEvents2(frequency, -1);
								if(tmpEvents!=null&&tmpEvents.size()>0){
									eitDataManager.writeDebugFile(TAG, "getEvents--getEvents2 failed.frequency:" + frequency+ ",tmpEvents.size:"+tmpEvents.size());
									for(int j = 0;j < tmpEvents.size();j++){
										ProgramEvent tmpEvent = tmpEvents.get(j);
										Log.d(TAG, "getEvents--getEvents2 frequency:" + frequency+",j:"+j+";tmpEvent:"+tmpEvent.toString());
									}
								}else{
									eitDataManager.writeDebugFile(TAG, "getEvents--getEvents2 failed. frequency:" + frequency);
								}
							}
						}else if(cur.moveToFirst()) {
							do {
								int event_id = cur.getInt(cur.getColumnIndexOrThrow("dvb_event_id"));
								int freq= cur.getInt(cur.getColumnIndexOrThrow("frequency"));
								int pNum = cur.getInt(cur.getColumnIndexOrThrow("program_number"));
								String eventName = cur.getString(cur.getColumnIndexOrThrow("event_name"));
								
								long _start = cur.getLong(cur.getColumnIndexOrThrow("start_time"));
								long _end = cur.getLong(cur.getColumnIndexOrThrow("end_time"));
								cur.getInt(cur.getColumnIndexOrThrow("duration"));
								
								ProgramEvent event = new ProgramEvent(freq,pNum,event_id,eventName,_start,_end);
								Log.d(TAG, "getEvents event:"+event.toString()+",i:"+(i++));
								events.add(event);
								// 判断是否到了结尾
							} while (cur.moveToNext());
						}
					}
					Log.d(TAG, "getEvents events.size:"+events.size());
				}catch (Exception e) {
					Log.e(TAG, "appendEvents failed " + e);
					e.printStackTrace();
				} finally{
					if (cur != null) {
						Log.d(TAG, "getEvents cur.close");
						cur.close();
					}
					Log.d(TAG, "getEvents release.");
					release();
				}
			}
			Log.d(TAG, "appendEvents--<<  ret:" + ret);
		}
		return events;
	}
	
	/**
	 * Filters by frequency, where zero is allowed and a negative value returns null, and by
	 * programNum only when it is positive, with no sort order; getEvents calls it only to log rows
	 * when its own query finds nothing.
	 */
	private ArrayList<ProgramEvent> getEvents2(long frequency,int programNum){
		String selection = null;
		String oderBy = null;
		String[] selectionArgs = null ;
		Log.d(TAG, "getEvents2-->>freq:"+frequency+",pnum:"+programNum);
		if (frequency >= 0) {
			selection = "frequency=?";
			selectionArgs = new String[]{frequency + ""};
		}else{
			return null;
		}
		if (programNum > 0) {
			selection += (" and "+"program_number" + " =?");
			selectionArgs = addElement(selectionArgs, programNum + "");
		}
		ArrayList<ProgramEvent> events = new ArrayList<ProgramEvent>();
		int i = 0;
		long ret = -1;
		synchronized(mutex4db){
			Cursor cur = null;
			if(reserve()){
				try {
					cur = mProviderBase.query(db, 31, null, selection,
							selectionArgs, oderBy);
					Log.d(TAG, "getEvents2--frequency:"+frequency+",cur.getCount:"+((cur!=null)?cur.getCount():-1));
					if (cur != null) {
						if(cur.moveToFirst()) {
							do {
								int event_id = cur.getInt(cur.getColumnIndexOrThrow("dvb_event_id"));
								int freq= cur.getInt(cur.getColumnIndexOrThrow("frequency"));
								int pNum = cur.getInt(cur.getColumnIndexOrThrow("program_number"));
								String eventName = cur.getString(cur.getColumnIndexOrThrow("event_name"));
								
								long start = cur.getLong(cur.getColumnIndexOrThrow("start_time"));
								long end = cur.getLong(cur.getColumnIndexOrThrow("end_time"));
								cur.getInt(cur.getColumnIndexOrThrow("duration"));
								
								ProgramEvent event = new ProgramEvent(freq,pNum,event_id,eventName,start,end);
								Log.d(TAG, "getEvents2 event:"+event.toString()+",i:"+(i++));
								events.add(event);
								// 判断是否到了结尾
							} while (cur.moveToNext());
						}
					}
					Log.d(TAG, "getEvents2 events.size:"+events.size());
				} catch (Exception e) {
					Log.e(TAG, "getEvents2 failed " + e);
					e.printStackTrace();
				} finally{
					if (cur != null) {
						Log.d(TAG, "getEvents2 cur.close");
						cur.close();
					}
					release();
				}
			}
			Log.d(TAG, "getEvents2--<<  ret:" + ret);
		}
		return events;
	}
	
	/**
	 * Reads the earliest-starting event row of freq by sorting start_time ascending and taking the
	 * first row. It checks reserved instead of calling reserve(), so it returns null unless a
	 * caller holds the reservation, and it neither reserves nor releases.
	 */
	private  ProgramEvent getMinStartTimeFromDB(long freq) {
		String selection = null;
		String sortOder = null;
		String[] selectionArgs = null;
		
		Log.d(TAG, "getMinStartTimeFromDB-->>freq:"+freq);
		
		selection = "frequency=?";
		selectionArgs = new String[]{freq + ""};
		sortOder = "start_time" + " ASC";
		Cursor cur = null;
		int i = 0;
		ProgramEvent event = null; 
		synchronized(mutex4db){
			if(reserved){
				cur = mProviderBase.query(db,
						31, null, selection, selectionArgs,
						sortOder);
				Log.d(TAG, "getMinStartTimeFromDB--cur.getCount():"+((cur!=null)?cur.getCount():-1));
				boolean log = false;
				try {
					if (cur != null) {
						if(cur.moveToFirst()&&cur.getCount()>0){
							int event_id = cur
									.getInt(cur.getColumnIndexOrThrow("dvb_event_id"));
							int freq2 = cur.getInt(cur
									.getColumnIndexOrThrow("frequency"));
							int pNum = cur
									.getInt(cur
											.getColumnIndexOrThrow("program_number"));
							String eventName = cur
									.getString(cur
											.getColumnIndexOrThrow("event_name"));

							long start = cur.getLong(cur
									.getColumnIndexOrThrow("start_time"));
							long end = cur.getLong(cur
									.getColumnIndexOrThrow("end_time"));
							cur.getInt(cur
									.getColumnIndexOrThrow("duration"));

							event = new ProgramEvent(freq2, pNum, event_id, eventName, start,	end);							

							Log.d(TAG, "getMinStartTimeFromDB--event::" + event.toString());
							// moveToNext() still runs, but with log false the condition stops
							// after one pass, so only the first row is read again for logging;
							// with log true every row would be logged.
							do {
								int event_id2 = cur
										.getInt(cur
												.getColumnIndexOrThrow("dvb_event_id"));
								int freq3 = cur.getInt(cur
										.getColumnIndexOrThrow("frequency"));
								int pNum2 = cur
										.getInt(cur
												.getColumnIndexOrThrow("program_number"));
								String eventName2 = cur
										.getString(cur
												.getColumnIndexOrThrow("event_name"));
			
								long start2 = cur
										.getLong(cur
												.getColumnIndexOrThrow("start_time"));
								long end2 = cur
										.getLong(cur
												.getColumnIndexOrThrow("end_time"));
								cur.getInt(cur
										.getColumnIndexOrThrow("duration"));
			
								ProgramEvent tmpEvent = new ProgramEvent(freq3, pNum2,
										event_id2, eventName2, start2, end2);
								Log
										.d(TAG, "getMinStartTimeFromDB--tmpEvent::"
												+ tmpEvent.toString() + ",i:"
												+ (i++));
								// 判断是否到了结尾
							} while (cur.moveToNext() && log);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "getMinStartTimeFromDB failed " + e);
					e.printStackTrace();
				} finally{
					if (cur != null) {
						Log.d(TAG, "getMinStartTimeFromDB cur.close");
						cur.close();
					}
				}
			}
		}
		Log.d(TAG, "getMinStartTimeFromDB--<<event::" + ((event!=null)?event.toString():""));
		return event;
	}
	
	
	/**
	 * Merges the earliest stored start of freq with currMinStartTime, with -1 meaning unknown on
	 * either side. Examples: stored 500 and 300 give 300; nothing stored and 300 give 300; both
	 * unknown give -1.
	 */
	private long getMinStartTime(long freq,long currMinStartTime){
		Log.d(TAG, "getMinStartTime-->>freq:"+freq+",currMinStartTime:"+currMinStartTime);
		long ret = -1;
		long minStartTimeInDB = -1;
		
		ProgramEvent event = getMinStartTimeFromDB(freq);
		if(event!=null){
			minStartTimeInDB = event.getStartTime();
		}
		Log.d(TAG, "getMinStartTime--freq:"+freq+",minStartTimeInDB:"+minStartTimeInDB+",currMinStartTime:"+currMinStartTime);
		if(minStartTimeInDB==-1){
			ret = currMinStartTime;
		}else if(currMinStartTime==-1){
			ret = minStartTimeInDB;
		}else{
			ret = (minStartTimeInDB<currMinStartTime)?minStartTimeInDB:currMinStartTime;
			Log.d(TAG, "getMinStartTime--<<freq:"+freq+",minStartTimeInDB:"+minStartTimeInDB+",currMinStartTime:"+currMinStartTime+",ret:"+ret);
		}
		return ret;
	}
	
	/**
	 * Mirrors the earliest-start lookup: sorting end_time descending puts the latest end in the
	 * first row, with the same reservation precondition and the same single-pass logging loop.
	 */
	private  ProgramEvent getMaxEndTimeFromDB(long freq){
		String selection = null;
		String sortOder = null;
		String[] selectionArgs = null;
		
		Log.d(TAG, "getMaxEndTimeFromDB-->>freq:"+freq);
		
		selection = "frequency=?";
		selectionArgs = new String[]{freq + ""};
		sortOder = "end_time" + " DESC";
		Cursor cur = null;
		int i = 0;
		ProgramEvent event = null;
		synchronized(mutex4db){
			if(reserved){
				cur = mProviderBase.query(db,
						31, null, selection, selectionArgs,
						sortOder);
				Log.d(TAG, "getMaxEndTimeFromDB--cur.getCount():"+((cur!=null)?cur.getCount():-1));
				boolean log = false;
				try {
					if (cur != null) {
						if(cur.moveToFirst()&&cur.getCount()>0){
							int event_id = cur
									.getInt(cur.getColumnIndexOrThrow("dvb_event_id"));
							int freq2 = cur.getInt(cur
									.getColumnIndexOrThrow("frequency"));
							int pNum = cur
									.getInt(cur
											.getColumnIndexOrThrow("program_number"));
							String eventName = cur
									.getString(cur
											.getColumnIndexOrThrow("event_name"));
		
							long start = cur.getLong(cur
									.getColumnIndexOrThrow("start_time"));
							long end = cur.getLong(cur
									.getColumnIndexOrThrow("end_time"));
							cur.getInt(cur
									.getColumnIndexOrThrow("duration"));
		
							event = new ProgramEvent(freq2, pNum, event_id, eventName, start,		end);							
		
							Log.d(TAG, "getMaxEndTimeFromDB--event::" + event.toString());
							do {
								int event_id2 = cur
										.getInt(cur
												.getColumnIndexOrThrow("dvb_event_id"));
								int freq3 = cur.getInt(cur
										.getColumnIndexOrThrow("frequency"));
								int pNum2 = cur
										.getInt(cur
												.getColumnIndexOrThrow("program_number"));
								String eventName2 = cur
										.getString(cur
												.getColumnIndexOrThrow("event_name"));
		
								long start2 = cur
										.getLong(cur
												.getColumnIndexOrThrow("start_time"));
								long end2 = cur
										.getLong(cur
												.getColumnIndexOrThrow("end_time"));
								cur.getInt(cur
										.getColumnIndexOrThrow("duration"));
		
								ProgramEvent tmpEvent = new ProgramEvent(freq3, pNum2,
										event_id2, eventName2, start2, end2);
								Log
										.d(TAG, "getMaxEndTimeFromDB--tmpEvent::"
												+ tmpEvent.toString() + ",i:"
												+ i);
								// 判断是否到了结尾
							} while (cur.moveToNext() && log);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "getMaxEndTimeFromDB failed " + e);
					e.printStackTrace();
				} finally{
					if (cur != null) {
						Log.d(TAG, "getMaxEndTimeFromDB cur.close");
						cur.close();
					}
				}
			}
		}
		Log.d(TAG, "getMinStartTimeFromDB--<<event::" + ((event!=null)?event.toString():"")+",i:"+i);
		return event;
	}
	
	/**
	 * Keeps the later of the stored latest end and currMaxEndTime, with -1 meaning unknown.
	 * Example: stored 900 and 1200 give 1200; stored 900 and -1 give 900.
	 */
	private long getMaxEndTime(long freq,long currMaxEndTime){
		Log.d(TAG, "getMaxEndTime-->>freq:"+freq+",currMaxEndTime:"+currMaxEndTime);
		long ret = -1;
		long maxEndTimeInDB = -1;
		
		ProgramEvent event = getMaxEndTimeFromDB(freq);
		if(event!=null){
			maxEndTimeInDB = event.getEndTime();
		}
		Log.d(TAG, "getMaxEndTime--freq:"+freq+",minStartTimeInDB:"+maxEndTimeInDB+",currMaxEndTime:"+currMaxEndTime);
		if(maxEndTimeInDB==-1){
			ret = currMaxEndTime;
		}else if(currMaxEndTime==-1){
			ret = maxEndTimeInDB;
		}else{
			ret = (maxEndTimeInDB>currMaxEndTime)?maxEndTimeInDB:currMaxEndTime;
			Log.d(TAG, "getMaxEndTime--<<freq:"+freq+",maxEndTimeInDB:"+maxEndTimeInDB+",currMaxEndTime:"+currMaxEndTime+",ret:"+ret);
		}
		return ret;
	}
	
	/**
	 * Removes the rows of freq under code 41 and returns the provider's count, or -1 when nothing
	 * is reserved or the delete throws; it does not reserve by itself.
	 */
	private int _deleteGuides(final long freq) {
		String selection = null;
		String[] selectionArgs = null;
		selection = "frequency=?";
		selectionArgs = new String[] { freq + "" };

		Log.d(TAG, "_deleteGuides-->.freq:" + freq);	
		int ret = -1;
		synchronized (mutex4db) {
			if (reserved) {
				try {
					ret = mProviderBase.delete(db,
							41, selection,
							selectionArgs, null);
				} catch (Exception e) {
					Log.e(TAG, "_deleteGuides failed " + e);
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Writes one row for freq under code 41 holding the merged start and end; it returns the
	 * provider's insert result, or -1 when nothing is reserved or the insert throws.
	 */
	private long insertGuides(long freq,long minStartTime,long maxEndTime){
		Log.d(TAG, "insertGuides-->freq:"+freq+",minStartTime:"+minStartTime+",maxEndTime:"+maxEndTime);
		long ret = -1;
		synchronized(mutex4db){
			if(reserved){
				try{
					ContentValues values = new ContentValues();
					values.put("frequency", freq);
					values.put("start_time", minStartTime);
					values.put("end_time", maxEndTime);
					ret = mProviderBase.insert(db, 41, values, null);
				} catch (Exception e) {
					Log.e(TAG, "insertGuides failed " + e);
					e.printStackTrace();
				}
			}
			Log.d(TAG, "insertGuides--<<freq:"+freq+",ret:"+ret);
		}
		return ret;
	}
	
	/**
	 * Rebuilds the summary row of freq by merging the passed range with what the event rows now
	 * hold. It runs on the caller's reserved database inside its transaction, so the event reads
	 * see rows just inserted or deleted there. Deleting before inserting keeps this path from
	 * adding a second row for the frequency, which matters because queryDataStatus only reads a
	 * frequency with exactly one row.
	 */
	private long updateGuides(long freq,long minStartTime,long maxEndTime){
		// update table guides
		Log.d(TAG, "updateGuides-->>freq:"+freq+","+minStartTime+","+maxEndTime);
		long currMinStartTime = getMinStartTime(freq, minStartTime);
		Log.d(TAG, "updateGuides--freq:"+freq+",minStartTime:"+minStartTime+",currMinStartTime:"+currMinStartTime);
		
		long currMaxEndTime = getMaxEndTime(freq, maxEndTime);
		Log.d(TAG, "updateGuides--freq:"+freq+",maxEndTime:"+maxEndTime+",currMaxEndTime:"+currMaxEndTime);
		
		long ret = _deleteGuides(freq);
		// When no end time is known from either source, the method stops after the delete and
		// returns its count, leaving the frequency without a summary row. Example: deleteEvents
		// passes -1 and -1, so once no events of freq remain the row is only deleted.
		if (currMaxEndTime == -1 && currMaxEndTime == -1) {
			Log.d(TAG, "updateGuides--<<return ret:" + ret + ".freq:" + freq	+ "," + minStartTime + "," + maxEndTime);
			return ret;
		}

		// ret is replaced by the insert result here, so a caller's > 0 test checks the insert, not
		// the delete.
		ret = insertGuides(freq, currMinStartTime, currMaxEndTime);
		return ret;
	}
	
	/**
	 * Deletes the events of a frequency that end at or before the given time (all of them when before is -1)
	 * and refreshes the guide entry of that frequency.
	 * @param freq
	 * @param before
	 */
	public boolean deleteEvents(long freq,long before){
		String selection = null;
		String[] selectionArgs = null;
		Log.i(TAG, "deleteEvents-->>freq:"+freq+",before:"+before);
		eitDataManager.writeDebugFile(TAG, "deleteEvents-->>freq:"+freq+",before:"+before);
		// Example: freq 100 and before 5000 give "frequency=? and end_time<=?" with {"100",
		// "5000"}; before -1 replaces both with the frequency test alone.
		selection = "frequency=? and "+ "end_time" + "<=?";
		selectionArgs = new String[]{ freq + "",before+""};
		if(before==-1){
			selection = "frequency=?";
			selectionArgs = new String[]{ freq + ""};
		}
		synchronized(mutex4db){
			// updataRet stays -1 when reserve() fails, when no event row is deleted, or when an
			// exception comes before updateGuides returns, and the method then returns false.
			long updataRet= -1;
			if(reserve()){
				// Event deletion and the summary rebuild run between beginTransaction and
				// endTransaction on the same reserved database; the flag passed to endTransaction
				// is true only when updateGuides returned a positive value.
				mDatabaseHelper.beginTransaction(db);
				try {
					int	ret1 = mProviderBase.delete(db, 31, selection, selectionArgs, null);
					Log.d(TAG, "deleteEvents deleteRet:"+ret1);
					Log.w(TAG, "deleteEvents deleteRet:"+ret1);
					Log.e(TAG, "deleteEvents deleteRet:"+ret1);
					eitDataManager.writeDebugFile(TAG, "deleteEvents deleteRet:"+ret1);
					// Only a delete that removed rows leads to the posted message and the summary
					// rebuild.
					if(ret1 > 0){
						Log.d(TAG, "deleteEvents postDelayed4thPostMsg ");
						EITDataManager.postDelayed4thPostMsg(freq, 4);
						Log.d(TAG, "deleteEvents updateGuides");
						updataRet = updateGuides(freq, -1, -1);
						eitDataManager.writeDebugFile(TAG, "deleteEvents deleteRet:"+ret1+",updataRet:"+updataRet);
						Log.d(TAG, "deleteEvents deleteRet:"+ret1+",updataRet:"+updataRet);
						Log.w(TAG, "deleteEvents deleteRet:"+ret1+",updataRet:"+updataRet);
						Log.e(TAG, "deleteEvents deleteRet:"+ret1+",updataRet:"+updataRet);
					}
				} catch (Exception e) {
					Log.e(TAG, "_deleteGuides failed " + e);
					Log.w(TAG, "_deleteGuides failed " + e);
					e.printStackTrace();
				} finally{
					// endTransaction runs before release(), so the transaction ends while the
					// reference is still held.
					mDatabaseHelper.endTransaction(db, updataRet>0);
					release();
				}
			}
			// True for any updataRet of 0 or more, so a 0 from updateGuides returns true while the
			// endTransaction flag above was false.
			return updataRet >=0;
		}	
	}
	
	/**
	 * Inserts every non-null event, then rebuilds the summary row of the first event's frequency
	 * with the passed range; only that frequency is refreshed, so the list is expected to hold one
	 * frequency.
	 */
	public boolean appendEvents(ArrayList<ProgramEvent> events,long minStartTime,long maxEndTime){
		Log.d(TAG, "appendEvents-->>events.size:"+((events!=null)?events.size():-1)+",minStartTime:"+minStartTime+",maxEndTime:"+maxEndTime);
		// A null or empty list returns false without touching the database.
		if(events==null||events.size()<=0){
			Log.e(TAG, "appendEvents failed.events==null||events.size()<=0");
			return false;
		}
		long ret=-1;
		long updataRet= -1;
		synchronized(mutex4db){
			if(reserve()){
				mDatabaseHelper.beginTransaction(db);
				try {
					for(int i = 0;i<events.size();i++){
						ProgramEvent event = events.get(i);
						if(event==null){
							continue;
						}
						ContentValues values = new ContentValues();
						values.put("frequency", event.getFreq());
						values.put("program_number", event.getProgramNum());
						values.put("event_name", event.getEventName());
						values.put("event_name_en", event.getEventNameEn());
						values.put("start_time", event.getStartTime());
						values.put("end_time", event.getEndTime());
						values.put("duration", event.getDuration());	
						values.put("dvb_event_id", event.getEventId());		
						values.put("dvb_is_free_ca", event.getFreeCaMode());
						values.put("dvb_running_status", event.getRunningStatus());
						// ret holds only the last insert's result, so the later > 0 test and the
						// return value depend on the final row alone. Example: three events whose
						// last insert gives -1 skip the summary rebuild and return false.
						ret = mProviderBase.insert(db, 31, values, null);
						CommTools.Debug.d_if(CommTools.Debug.closeDebug4saveData, TAG,
								"appendEvents insert i:"+i+",ret:"+ret+",event:"+event.toString());
					}
					// A null first element makes this call throw, and the catch turns that into a
					// false result with a false endTransaction flag.
					long freq = events.get(0).getFreq();
					if(ret>0){
						// minStartTime and maxEndTime are merged with the stored event rows, which
						// already include the rows inserted above in this transaction.
						updataRet = updateGuides(freq, minStartTime, maxEndTime);
						EITDataManager.postDelayed4thPostMsg(freq, 2);
					}
					Log.d(TAG, "appendEvents  ret:"+ret+",updataRet:"+updataRet);
				}catch (Exception e) {
					Log.e(TAG, "appendEvents failed " + e);
					e.printStackTrace();
				} finally{
					// The flag is true only when the last insert and the summary rebuild both
					// returned positive values, the same test that decides the return value.
					mDatabaseHelper.endTransaction(db, ret > 0&&updataRet>0);
					release();
				}
			}
			Log.d(TAG, "appendEvents--<<  ret:" + ret+",updataRet:"+updataRet);
			Log.d(TAG, "appendEvents--<<events.size:"+((events!=null)?events.size():-1)+",minStartTime:"+minStartTime+",maxEndTime:"+maxEndTime);
			return ret > 0&&updataRet>0;
		}	
	}
}
