package com.melsadex.join.homed.lib.data.account.admin;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.BaseRequest;
import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The restrictions (child lock) of a user: mode, lock state, play time limit (work_time), pay
 * limit (expense_limit) and identity check.
 */
public class RespRestrict extends BaseResponse {
	private static final long serialVersionUID = 1L;

	public int mode;
	public int lock_status;
	/** Epoch seconds of the last lock state change. */
	public long lock_status_time;
	public int identity_verify;
	public int restric_pwd;
	public WorkTime work_time;
	public List<ExpenseLimit> expense_limit;

	/**
	 * The play time limit: switch 1 a total duration (minutes, used so far in used), 2 time
	 * periods (workperiod), 4 a daily window workstart-workend (minutes of the day).
	 */
	public static class WorkTime extends BaseRequest {
		public String userid;
		@SerializedName("switch")
		public int _switch;
		public int duration;
		public int single_duration;
		public int used;
		public int workstart;
		public int workend;
		public List<WorkPeriod> workperiod;
	}

	/**
	 * Days of the week (Calendar.DAY_OF_WEEK) and the periods of those days.
	 */
	public static class WorkPeriod implements Cloneable {
		private static final List<Integer> WEEKEND = Arrays.asList(1, 7);
		private static final List<Integer> WORKDAYS = Arrays.asList(2, 3, 4, 5, 6);

		public List<Integer> days;
		public List<Period> periods;

		public boolean isWeekend() {
			return sameDays(WEEKEND);
		}

		public boolean isWorkDay() {
			return sameDays(WORKDAYS);
		}

		public void setWeekend() {
			days = new ArrayList<>(WEEKEND);
		}

		public void setWorkday() {
			days = new ArrayList<>(WORKDAYS);
		}

		/**
		 * A copy whose day and period lists can be changed without touching this one.
		 */
		@Override
		public WorkPeriod clone() {
			WorkPeriod wp = new WorkPeriod();
			wp.days = days != null ? new ArrayList<>(days) : null;
			if (periods != null) {
				wp.periods = new ArrayList<>();
				for (Period p : periods) {
					Period c = new Period();
					c.starttime = p.starttime;
					c.endtime = p.endtime;
					wp.periods.add(c);
				}
			}
			return wp;
		}

		private boolean sameDays(List<Integer> set) {
			return days != null && days.size() == set.size() && new HashSet<>(days).equals(new HashSet<>(set));
		}
	}

	/**
	 * A period of a day, in minutes of the day.
	 */
	public static class Period {
		public int starttime;
		public int endtime;
	}

	public static class ExpenseLimit {
		public int type;
		@SerializedName("switch")
		public int _switch;
	}

	public static class RequestPayLimit extends BaseRequest {
		public String userid;
		public List<ExpenseLimit> expenselimit;
	}

	public static class RequestIdentityVerify extends BaseRequest {
		public String userid;
		@SerializedName("switch")
		public int _switch;
	}
}
