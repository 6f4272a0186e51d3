/*
 * Holds the row classes of the EIT store. ProgramEvent is one event row, and its frequency,
 * program, event id, name and times are fixed when it is constructed.
 */
package com.melsadex.join.homed.operator.msg;

/**
 * The records of the EIT store, one class a table row.
 */
public class DatabaseObjectification {

	/**
	 * One EIT event of a program (a service) on a frequency. Times are in milliseconds.
	 */
	public static class ProgramEvent {
		private final long freq;
		private final int programNum;
		private final int eventId;
		private final String eventName;
		/**
		 * Unlike the fields around them, these three are not final, and the constructor leaves
		 * them at null and 0.
		 */
		private String eventNameEn;
		private final long startTime;
		private final long endTime;
		private int runningStatus;
		private int freeCaMode;

		public ProgramEvent(long freq, int programNum, int eventId, String eventName, long startTime, long endTime) {
			this.freq = freq;
			this.programNum = programNum;
			this.eventId = eventId;
			this.eventName = eventName;
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public long getFreq() {
			return freq;
		}

		public int getProgramNum() {
			return programNum;
		}

		public int getEventId() {
			return eventId;
		}

		public String getEventName() {
			return eventName;
		}

		public String getEventNameEn() {
			return eventNameEn;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		/**
		 * Derived from the two times rather than stored. An event from 1000 to 61000 ms gives
		 * 60000; an end before the start gives a negative value.
		 */
		public long getDuration() {
			return endTime - startTime;
		}

		public int getRunningStatus() {
			return runningStatus;
		}

		public int getFreeCaMode() {
			return freeCaMode;
		}

		@Override
		public String toString() {
			// eventNameEn, runningStatus and freeCaMode are left out of the text.
			return "ProgramEvent{freq=" + freq + ", programNum=" + programNum + ", eventId=" + eventId
					+ ", eventName=" + eventName + ", startTime=" + startTime + ", endTime=" + endTime + "}";
		}
	}
}
