/*
 * Holds one user comment on a course and reformats its create_time for display.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Comment {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT_TIME_PART = "yyyy-MM-dd , HH:mm:ss";

    public String comment_id;
    public String course_id;
    public String user_id;
    public String create_time;
    public String content;
    public String nickname;
    public String avatar;

    public Comment() {
    }

    /**
     * Parses create_time as "yyyy-MM-dd HH:mm:ss" and writes it back with " , " between the date
     * and the time.
     */
    public String getTimeString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_TIME_PART);
        Date date = getDate();
        return dateFormat.format(date);
    }

    /**
     * A create_time that does not match the pattern falls back to the current time, so the comment
     * shows as posted now.
     */
    private Date getDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        Date date;
        try {
            date = dateFormat.parse(this.create_time);
        } catch (ParseException e) {
            e.printStackTrace();
            date = getCurrentDate();
        }
        return date;
    }

    private Date getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }
}
