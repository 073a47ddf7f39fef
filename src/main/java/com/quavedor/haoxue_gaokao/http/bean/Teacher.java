/*
 * Holds a teacher's profile fields, answers two flag checks, and moves the profile across Android
 * Parcels with writes and reads in one fixed order.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Teacher implements Parcelable {

    public String user_id, nickname, avatar, teach_item, tags, introduce;
    public String seniority, course_num, fans_num;
    /**
     * followed and is_ad count as set only when equal to 1, so any other value, such as 2 or -1,
     * reads as false.
     */
    public int followed, is_ad, sex;
    public String free_course;
    public String easymob_username;


    public boolean isFollowed() {
        return followed == 1;
    }

    public boolean isAd() {
        return 1 == is_ad;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_id);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeString(teach_item);
        dest.writeString(tags);
        dest.writeInt(followed);
        dest.writeInt(is_ad);
        dest.writeString(introduce);
        dest.writeString(fans_num);
        dest.writeInt(sex);
    }

    public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
        @Override
        public Teacher createFromParcel(Parcel in) {
            return new Teacher(in);
        }

        @Override
        public Teacher[] newArray(int size) {
            return new Teacher[size];
        }
    };

    protected Teacher(Parcel in) {
        user_id = in.readString();
        nickname = in.readString();
        avatar = in.readString();
        teach_item = in.readString();
        tags = in.readString();
        followed = in.readInt();
        is_ad = in.readInt();
        introduce = in.readString();
        fans_num = in.readString();
        sex = in.readInt();
    }
}
