/*
 * Parcelable hot category with a title, an id and a type that says which kind of id it is.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class HotCategory implements Parcelable {

    public static final int TYPE_COURSE = 1;

    public static final int TYPE_TEACHER = 3;

    public String title;

    // 分类ID（当type=1时，是subject_id,当type=3时，是teacher_id）
    public String pid;

    // 1是课程分类，3是老师分类
    public int type;

    /**
     * Reads title, pid and type in the order writeToParcel writes them; changing one order without
     * the other scrambles the fields.
     */
    protected HotCategory(Parcel in) {
        title = in.readString();
        pid = in.readString();
        type = in.readInt();
    }

    /**
     * Recreates categories from a Parcel through the protected constructor.
     */
    public static final Creator<HotCategory> CREATOR = new Creator<HotCategory>() {
        @Override
        public HotCategory createFromParcel(Parcel in) {
            return new HotCategory(in);
        }

        @Override
        public HotCategory[] newArray(int size) {
            return new HotCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(pid);
        dest.writeInt(type);
    }
}
