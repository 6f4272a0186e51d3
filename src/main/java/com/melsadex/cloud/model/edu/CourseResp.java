/*
 * Holds a schedule grouped by day and picks the current, previous and next course from it against
 * the system clock. All three compare utcClassTime, in seconds, with
 * System.currentTimeMillis()/1000, and take a course's end as its start plus duration minutes
 * times 60. Days with a null or empty list are skipped, and the scan follows list order, so the
 * first match wins.
 */
package com.melsadex.cloud.model.edu;

import com.melsadex.cloud.model.BaseResponse;

import java.util.List;

public class CourseResp extends BaseResponse {
    public static class DayCourse{
        public Integer day;
        public Integer dayWeek;
        public List<CurrentCourseResp.Course> list;
    }

    public List<DayCourse> data;


    /**
     * Returns the first course that starts within emergencyInterval seconds or is still running.
     * Example: now 1000, interval 600, start 1500, duration 45 gives 500 < 600 and 1500 + 2700 >
     * 1000, so that course is returned.
     */
    public CurrentCourseResp.Course getCurrentCourse(int emergencyInterval) {
        if (data != null && data.size() > 0) {
            long current = System.currentTimeMillis() / 1000;
            for (int i = 0;i < data.size();i++) {
                if(data.get(i).list ==null||data.get(i).list.size() == 0){
                    continue;
                }
                List<CurrentCourseResp.Course> list = data.get(i).list;
                for (CurrentCourseResp.Course course : list) {
                    //快上课的或上课中的
                    if ((course.utcClassTime - current) < emergencyInterval && (course.utcClassTime + 60L * course.duration > current))
                        return course;
                }
            }
        }
        return null;
    }


    /**
     * Returns the already-ended course with the latest end time; on equal ends the earlier entry
     * is kept, because the test is strictly greater.
     */
    public CurrentCourseResp.Course getPreviousCourse() {
        //与当前时间最接近的一节课
        if (data != null && data.size() > 0) {
            long current = System.currentTimeMillis() / 1000;
            CurrentCourseResp.Course c = null;
            for (int i = 0;i < data.size();i++) {
                if(data.get(i).list ==null||data.get(i).list.size()== 0){
                    continue;
                }
                List<CurrentCourseResp.Course> list = data.get(i).list;
                for (CurrentCourseResp.Course course : list) {
                    long currentCourseTimeEnd = course.utcClassTime +60L*course.duration;
                    if (currentCourseTimeEnd< current){
                        if( c== null||currentCourseTimeEnd > c.utcClassTime +60L*c.duration) {
                            c = course;
                        }
                    }
                }
            }
            return c;
        }
        return null;
    }

    /**
     * With no current course, returns the first course starting at least emergencyInterval seconds
     * ahead; otherwise returns the first course starting strictly after the current one ends, so a
     * course starting exactly at that end is passed over.
     */
    public CurrentCourseResp.Course getNextCourse(int emergencyInterval) {
        if (data != null && data.size() > 0) {
            long current = System.currentTimeMillis() / 1000;
            CurrentCourseResp.Course currentCourseResp = getCurrentCourse(emergencyInterval);
            for (int j = 0;j < data.size();j++) {
                if(data.get(j).list ==null||data.get(j).list.size() == 0){
                    continue;
                }
                List<CurrentCourseResp.Course> list = data.get(j).list;
                for (int i = 0;i < list.size();i++) {
                    CurrentCourseResp.Course course = list.get(i);
                    if(currentCourseResp ==null){
                        if ((course.utcClassTime - current) >= emergencyInterval) {
                            //下一节课
                            return course;
                        }
                    }else{
                        long currentCourseTimeEnd = currentCourseResp.utcClassTime + 60L*currentCourseResp.duration;
                        if (course.utcClassTime > currentCourseTimeEnd){
                               return course;
                        }
                    }

                }
            }
        }
        return null;
    }
}
