/*
 * Plain holder for a movie's duration and off_time, mapped from a JSON "movie" object like the one
 * in the class comment.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

/**
 "movie": {
        "duration": 5454,
        "off_time": 1778
    }
 * */
public class Movie {
		private int duration; // 时长
		private int off_time; //播放时长
		
		public int getDuration() {
			return duration;
		}
		public void setDuration(int duration) {
			this.duration = duration;
		}
		public int getOff_time() {
			return off_time;
		}
		public void setOff_time(int off_time) {
			this.off_time = off_time;
		}
		
		
	}
