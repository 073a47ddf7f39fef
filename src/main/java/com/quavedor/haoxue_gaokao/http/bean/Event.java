/*
 * A server event record that Android components pass to each other as a Parcelable. writeToParcel
 * writes the five strings and then the status, and the private constructor reads them back in that
 * same order, so the two must change together when a field is added. getDateString trims a time to
 * its date part for display.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event whose reward can be claimed: status 0 claimable, 1 claimed, anything else ended.
 */
public class Event implements Parcelable {
    /**
     * Ten characters, the length of the date pattern.
     */
    private static final int DATE_PART_LENGTH = "yyyy-MM-dd".length();

    public String activity_id, name, description, start_time, end_time;
    public int status;

    /**
     * The date part of a "yyyy-MM-dd HH:mm:ss" time; other text as it is.
     */
    public String getDateString(String time) {
        // Null text, or text of ten characters or fewer, comes back unchanged. Longer text is cut
        // to its first ten characters, whatever it holds.
        return time != null && time.length() > DATE_PART_LENGTH ? time.substring(0, DATE_PART_LENGTH) : time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(activity_id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(start_time);
        dest.writeString(end_time);
        dest.writeInt(status);
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Must read in exactly the order writeToParcel wrote, or the fields shift into one another.
     */
    private Event(Parcel in) {
        activity_id = in.readString();
        name = in.readString();
        description = in.readString();
        start_time = in.readString();
        end_time = in.readString();
        status = in.readInt();
    }
}
