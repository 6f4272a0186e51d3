/*
 * Holds a flat list of courses and picks the current, previous and next one against the system
 * clock in epoch seconds. Current and previous follow the same rules as CourseResp, while
 * getNextCourse ignores any current course and only looks ahead by emergencyInterval.
 */
package com.melsadex.cloud.model.edu;

import com.melsadex.cloud.model.BaseResponse;

import java.util.List;

public class CurrentCourseResp extends BaseResponse {
    public List<Course> data;

    /**
     * The selectors compare utcClassTime with epoch seconds, treat duration as minutes, and never
     * read utcClassEndTime.
     */
    public static class Course {
        public long id;
        public String name;
        public String date;
        public String time;
        public String channel;
        public long school;
        public String schoolName;
        public String createTime;
        public String modifyTime;
        public long clazz;
        public String className;
        public long subject;
        public String subjectName;
        public long teacher;
        public String teacherName;
        public long utcClassTime;
        public long utcClassEndTime;
        public String classTime;
        public long schedule;
        public String gradeName;
        public String gradePeriod;
        public int status;
        public int index;
        public int duration;
        public String channelType;
    }

    /**
     * First course that starts within emergencyInterval seconds or is still running; list order
     * decides among several matches.
     */
    public Course getCurrentCourse(int emergencyInterval) {
        if (data != null && data.size() > 0) {
            long current = System.currentTimeMillis() / 1000;
            for (Course course : data) {
                //快上课的或上课中的
                if ((course.utcClassTime - current) < emergencyInterval && (course.utcClassTime +60L*course.duration> current))
                    return course;
            }
        }
        return null;
    }


    /**
     * Latest-ending course that has already ended; on a tie the earlier entry is kept.
     */
    public Course getPreviousCourse() {
        //与当前时间最接近的一节课
        if (data != null && data.size() > 0) {
            long current = System.currentTimeMillis() / 1000;
            Course c = null;
            for (Course course : data) {
                long currentCourseTimeEnd = course.utcClassTime +60L*course.duration;
                if (currentCourseTimeEnd< current){
                    if( c== null||currentCourseTimeEnd > c.utcClassTime +60L*c.duration) {
                        c = course;
                    }
                }
            }
            return c;
        }
        return null;
    }

    /**
     * First course starting at least emergencyInterval seconds from now. Example: now 1000 and
     * interval 600 skip a course at 1500 and return one at 1600.
     */
    public Course getNextCourse(int emergencyInterval) {
        if (data != null && data.size() > 0) {
            long current = System.currentTimeMillis() / 1000;
            for (int i = 0;i < data.size();i++) {
                Course course  = data.get(i);
                if ((course.utcClassTime - current) >= emergencyInterval) {
                    //下一节课
                    return course;
                }
            }
        }
        return null;
    }
}
