package com.quavedor.haoxue_gaokao.http.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.text.DecimalFormat;

/**
 * A question to teachers (asking_id) or a teacher's reply to one (id). type is the
 * InvitationHistoryFragment.AskingType ordinal; a question without a teacher went to all
 * teachers.
 */
public class Invitation implements Parcelable {
    public String id, asking_id, text, picture, create_time, update_time;
    public int type, is_adopted;
    public Audio audio;
    public User user;
    public Course course;
    public Teacher teacher;
    public Subject subject;

    public static class Audio {
        public String url, duration;
    }

    public static class User {
        private static final int TYPE_TEACHER = 2;
        public String user_id, avatar, nickname;
        public int type;

        public boolean isTeacher() {
            return TYPE_TEACHER == type;
        }
    }

    public static class Course {
        private static final DecimalFormat decimalFormat = new DecimalFormat("###,##0.0");
        public String course_id, name, duration;
        public double price;

        public boolean isFree() {
            return price <= 0;
        }

        public String getPriceString() {
            return "¥ " + (isFree() ? "0.0" : decimalFormat.format(price));
        }
    }

    public static class Teacher {
        public String teacher_id, nickname, avatar;
    }

    public static class Subject {
        public String subject_id, subject_name, subject_cover;
    }

    public boolean adopted() {
        return 1 == is_adopted;
    }

    public void setAdopted() {
        is_adopted = 1;
    }

    /**
     * Asked of all teachers, so any teacher may reply and one reply may be adopted.
     */
    public boolean isOpen() {
        return teacher == null || TextUtils.isEmpty(teacher.teacher_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The nested parts travel as the JSON they came in.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Invitation.class);
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}
