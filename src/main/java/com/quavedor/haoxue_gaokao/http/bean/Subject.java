/*
 * Holds a subject node whose _child array nests further Subject objects, and moves it across
 * Android Parcels. writeToParcel and the private Parcel constructor handle the same fields in the
 * same order, with _child rebuilt recursively through CREATOR.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Subject implements Parcelable {

    public String id, name, pid, cover, poster,cover_w,cover_c,cover_g;
    public int course_num, special_num, knowledge_point_num, status, learnt_num;
    public int study_num;

    /**
     * Written and rebuilt with this class's own CREATOR, so nesting depth follows the data.
     */
    public Subject[] _child;
    public int itemType;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(pid);
        dest.writeString(cover);
        dest.writeString(poster);
        dest.writeInt(course_num);
        dest.writeInt(special_num);
        dest.writeInt(knowledge_point_num);
        dest.writeInt(status);
        dest.writeInt(learnt_num);
        dest.writeTypedArray(_child, flags);
        dest.writeInt(study_num);
    }

    public static final Creator<Subject> CREATOR = new Creator<Subject>() {
        @Override
        public Subject createFromParcel(Parcel in) {
            return new Subject(in);
        }

        @Override
        public Subject[] newArray(int size) {
            return new Subject[size];
        }
    };

    private Subject(Parcel in) {
        id = in.readString();
        name = in.readString();
        pid = in.readString();
        cover = in.readString();
        poster = in.readString();
        course_num = in.readInt();
        special_num = in.readInt();
        knowledge_point_num = in.readInt();
        status = in.readInt();
        learnt_num = in.readInt();
        _child = in.createTypedArray(Subject.CREATOR);
        study_num = in.readInt();
    }

    public Subject() {

    }
}
