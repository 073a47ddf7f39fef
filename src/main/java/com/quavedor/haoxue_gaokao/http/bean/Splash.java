/*
 * Holds splash data and keeps the last seen copy as JSON in shared preferences under
 * "splash_info". needUpdate compares this instance's version_code with the stored copy and stores
 * this instance when it is newer; getLastSplash and save are the read and write halves of that
 * store.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;

public class Splash implements Parcelable {

    public int version_code, jump_type;
    public String poster, banner, jump_to;


    /**
     * Returns true and stores this instance only when a stored copy exists and this version_code
     * is strictly higher, e.g. 3 over 2; a null stored copy or an equal or lower version returns
     * false and leaves the store untouched.
     */
    public boolean needUpdate() {
        Splash lastSplash = getLastSplash();
        if (lastSplash != null && version_code > lastSplash.version_code) {
            save();
            return true;
        }
        return false;
    }

    public static Splash getLastSplash() {
        String splashJson = SharedPreferencesUtil.getString(
                "splash_info", "{}"
        );
        return JsonUtil.json2Bean(splashJson, Splash.class);
    }

    public void save() {
        SharedPreferencesUtil.saveString(
                "splash_info", new Gson().toJson(this)
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version_code);
        dest.writeString(poster);
        dest.writeString(banner);
        dest.writeInt(jump_type);
        dest.writeString(jump_to);
    }

    public static final Creator<Splash> CREATOR = new Creator<Splash>() {
        @Override
        public Splash createFromParcel(Parcel in) {
            return new Splash(in);
        }

        @Override
        public Splash[] newArray(int size) {
            return new Splash[size];
        }
    };

    private Splash(Parcel in) {
        version_code = in.readInt();
        poster = in.readString();
        banner = in.readString();
        jump_type = in.readInt();
        jump_to = in.readString();
    }
}
