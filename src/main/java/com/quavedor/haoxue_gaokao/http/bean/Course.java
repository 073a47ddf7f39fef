/*
 * Parcelable course record that formats its price and create_time for display and builds a
 * playlist URL on the local HLS server. Dates are parsed from create_time on every call rather
 * than stored. Every field crosses a Parcel in one fixed order, shared by writeToParcel and the
 * private Parcel constructor.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavedor.haoxue_gaokao.video.hls.server.HlsServer;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Course implements Parcelable {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT_DATE_PART = "yyyy-MM-dd";
    private static final String DATE_FORMAT_TIME_PART = "HH:mm:ss";
    private static final String ONE_DECIMAL_PLACE_WITH_COMMA = "###,##0.0";
    /**
     * Groups thousands and keeps one decimal, e.g. 1234.5 gives "1,234.5" and 12 gives "12.0".
     */
    private static DecimalFormat decimalFormat = new DecimalFormat(ONE_DECIMAL_PLACE_WITH_COMMA);
    public String id;
    public String course_id;
    public String user_id;
    public String name;
    public String subject_id;
    public String special_id;
    private double price;
    public String video_url;
    public int study_num;
    public int collect_num;
    public int praise_num;
    public int comment_num;
    public int watch_num;
    public String brief;
    public String description;
    public String duration;
    public String create_time;
    public int is_collect;//0:未收藏, 1:已收藏
    public int is_praise;//0:未赞,1:已赞
    public int is_pay;
    public String order_sn;
    public String cover;
    public int is_watched;
    public Teacher teacher;
    // 所属专题的信息
    public String s_name;
    public String s_duration;
    /**
     * isSpecialFree checks s_price the same way isFree checks price.
     */
    public double s_price;

    /**
     * Rebuilds a Course from a Parcel through the private constructor and sizes arrays for bulk
     * reads.
     */
    public static final Parcelable.Creator<Course> CREATOR
            = new Parcelable.Creator<Course>() {
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        public Course[] newArray(int size) {
            return new Course[size];
        }
    };

    public String getPriceString() {
        // Any price at or below zero prints as "¥ 0.0", and 1999 prints as "¥ 1,999.0".
        return "¥ " + (isFree() ? "0.0" : decimalFormat.format(this.price));
    }

    public boolean isFree() {
        // Negative prices count as free too.
        return this.price <= 0;
    }

    public boolean isSpecialFree() {
        return this.s_price <= 0;
    }

    public String getDateString(boolean todayPrefix) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_DATE_PART);
        Date date = getDate();
        String dateString = dateFormat.format(date);
        // Today is judged in the device's default time zone by comparing year, month and day of
        // month.
        if (todayPrefix && isToday()) {
            dateString = "今天 : " + dateString;
        }
        return dateString;
    }

    public String getTimeString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_TIME_PART);
        Date date = getDate();
        return dateFormat.format(date);
    }

    private Date getDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        Date date;
        try {
            // An unparseable create_time becomes the current time, so such a course counts as
            // created today.
            date = dateFormat.parse(this.create_time);
        } catch (ParseException e) {
            e.printStackTrace();
            date = getCurrentDate();
        }
        return date;
    }

    /**
     * Returns this so the call can be chained.
     */
    public Course addVideoUrl(String videoUrl) {
        this.video_url = videoUrl;
        return this;
    }

    private Date getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    private boolean isToday() {
        Date date = getDate();
        Date currentDate = getCurrentDate();
        return date.getYear() == currentDate.getYear()
                && date.getMonth() == currentDate.getMonth()
                && date.getDate() == currentDate.getDate();
    }

    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Fields are written in a fixed order that differs from the declaration order, with id coming
     * after teacher. The Parcel constructor must read them in exactly this order and type, or
     * every later field shifts.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(course_id);
        out.writeString(user_id);
        out.writeString(name);
        out.writeString(subject_id);
        out.writeDouble(price);
        out.writeString(video_url);
        out.writeInt(study_num);
        out.writeInt(collect_num);
        out.writeInt(praise_num);
        out.writeInt(comment_num);
        out.writeInt(watch_num);
        out.writeString(brief);
        out.writeString(description);
        out.writeString(duration);
        out.writeString(create_time);
        out.writeInt(is_collect);
        out.writeInt(is_praise);
        out.writeInt(is_pay);
        out.writeString(order_sn);
        out.writeString(cover);
        // teacher is nested through its own Parcelable code.
        out.writeParcelable(teacher, flags);
        out.writeString(id);
        out.writeString(special_id);
        out.writeInt(is_watched);
        out.writeString(s_name);
        out.writeString(s_duration);
        out.writeDouble(s_price);
    }

    /**
     * Only CREATOR calls this, and it mirrors writeToParcel field by field.
     */
    private Course(Parcel in) {
        course_id = in.readString();
        user_id = in.readString();
        name = in.readString();
        subject_id = in.readString();
        price = in.readDouble();
        video_url = in.readString();
        study_num = in.readInt();
        collect_num = in.readInt();
        praise_num = in.readInt();
        comment_num = in.readInt();
        watch_num = in.readInt();
        brief = in.readString();
        description = in.readString();
        duration = in.readString();
        create_time = in.readString();
        is_collect = in.readInt();
        is_praise = in.readInt();
        is_pay = in.readInt();
        order_sn = in.readString();
        cover = in.readString();
        // Teacher's class loader lets the nested object be recreated.
        teacher = in.readParcelable(Teacher.class.getClassLoader());
        id = in.readString();
        special_id = in.readString();
        is_watched = in.readInt();
        s_name = in.readString();
        s_duration = in.readString();
        s_price = in.readDouble();
    }

    public String getLocalVideoUrl() {
        // e.g. course_id "42" gives LOCAL_HOST + "/video/42/42.m3u8".
        return HlsServer.LOCAL_HOST + String.format("/video/%s/%s%s", course_id, course_id, ".m3u8");
    }
}
