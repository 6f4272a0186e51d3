package com.melsadex.join.homed.operator.msg;

import com.melsadex.join.homed.operator.msg.DatabaseObjectification.ProgramEvent;

import java.util.ArrayList;

/**
 * The EIT data manager as its users see it: retrieval of the EIT tables of a frequency, the
 * events kept in the store, and the listeners that hear of both.
 */
public interface EITDataManagerI {
	void release();

	void setRetrieveEnable(boolean b);

	boolean getRetrieveEnable();

	/**
	 * 0 no guide stored for the frequency, 1 expired, 2 ends within the overlap time, 3 valid.
	 */
	int queryDataStatus(long frequency);

	ArrayList<ProgramEvent> getEvents(long frequency, int pid, long start, long end);

	boolean startRetrieve(long freq);

	void stopRetrieve(long freq);

	long getRetrievingFrequency();

	void setRetrieveWatching(long freq, int pid, long start, long end);

	void addDataListener(EITDataManager.DataListener l);

	void removeDataListener(EITDataManager.DataListener l);

	void addRetrieveListener(EITDataManager.RetrieveListener l);

	void removeRetrieveListener(EITDataManager.RetrieveListener l);

	void addRetrieveWatchingListener(EITDataManager.RetrieveWatchingListener l);

	void removeRetrieveWatchingListener(EITDataManager.RetrieveWatchingListener l);
}
