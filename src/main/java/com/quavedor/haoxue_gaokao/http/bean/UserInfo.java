/*
 * Keeps the current user's profile in one process-wide instance, mirrors selected fields into
 * shared preferences, and formats balance, tags and location for display. build merges parsed JSON
 * into that instance and persists it, clear blanks the identity fields and persists the blanks,
 * and save writes the current state. Location is held with ### between province and city and shown
 * with " / ", and the setters and getters convert between the two.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;

import java.text.DecimalFormat;

public class UserInfo implements Parcelable {

    public String user_id, token, avatar, email, mobile, username, nickname, introduce;
    public String[] tags;
    /**
     * groups above 0 marks the user as identified; groups and sex are the only ints written to
     * preferences.
     */
    public int groups, type, sex, studied_course_num, collect_course_num, attended_teacher_num;
    private double balance;
    private String location;

    private static final String LOCATION_DIVIDER_FOR_STORAGE = "###",
            LOCATION_DIVIDER_IN_DISPLAY = " / ",
            PRIMARY_TAGS_DIVIDER = " / ";

    private static final String TAG = UserInfo.class.getSimpleName();

    /**
     * Created lazily by getInstance; build, clear, save and getBalanceString all act on this one
     * object.
     */
    private static UserInfo sInstance;
    private static final Object lock = new Object();
    /**
     * Balances at or below zero are special-cased to "0.00". 0.5 gives "0.50", 1234.5 gives "1,234.50".
     */
    private static final String TWO_DECIMAL_PLACES_WITH_COMMA = "###,##0.00";
    private static DecimalFormat decimalFormat = new DecimalFormat(TWO_DECIMAL_PLACES_WITH_COMMA);


    /**
     * Identity kinds, each mapping to a drawable through pictureResId; DEFAULT returns 0, which is
     * no drawable resource.
     */
    public enum Group {

        DEFAULT {
            @Override
            public int pictureResId() {
                return 0;
            }
        },
        STUDENT {
            @Override public int pictureResId() {
                return R.drawable.identity_student;
            }
        },
        COLLEGE_STUDENT {
            @Override
            public int pictureResId() {
                return R.drawable.identity_college_student;
            }
        },
        STAFF {
            @Override
            public int pictureResId() {
                return R.drawable.identity_staff;
            }
        },
        OTHERS {
            @Override
            public int pictureResId() {
                return R.drawable.identity_others;
            }
        };

        public abstract int pictureResId();
    }

    /**
     * Checks for null once without the lock and again inside it, so concurrent first calls create
     * only one instance.
     */
    public static UserInfo getInstance() {
        if (sInstance == null) {
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new UserInfo();
                }
            }
        }
        return sInstance;
    }

    /**
     * Static shortcut that formats the singleton's balance, not any other instance's.
     */
    public static String getBalanceString() {
        return getInstance().getUserBalanceString();
    }

    /**
     * Prefixes the ¥ sign and a space, so a balance of -3 yields "¥ 0.00".
     */
    private String getUserBalanceString() {
        return "\u00a5 "
                + (balance <= 0 ? "0.00" : decimalFormat.format(balance));
    }

    /**
     * Joins at most the first two tags with " / ": count reaches 2 after the second append and
     * breaks the loop. For ["math","physics","art"] the builder holds "math / physics / ", and
     * cutting the trailing divider gives "math / physics"; null or empty tags give "".
     */
    public String getUserPrimaryTag() {
        StringBuilder tagsBuilder = new StringBuilder();
        int count = 0;
        if (tags != null) {
            for (String tag : tags) {
                tagsBuilder.append(tag).append(PRIMARY_TAGS_DIVIDER);
                count++;
                if (count > 1) {
                    break;
                }
            }
            int length = tagsBuilder.length();
            if (length > 0) {
                tagsBuilder.setLength(length - PRIMARY_TAGS_DIVIDER.length());
            }
        }
        return tagsBuilder.toString();
    }

    /**
     * Blanks identity and contact fields and persists them; username, tags, counts and balance
     * stay in memory, and groups and sex are written back with their current values.
     */
    public static void clear() {
        UserInfo userInfo = getInstance();
        userInfo.user_id = "";
        userInfo.token = "";
        userInfo.avatar = "";
        userInfo.email = "";
        userInfo.mobile = "";
        userInfo.nickname = "";
        userInfo.location = "";
        save();
    }

    /**
     * False when username is null; otherwise true only on an exact match with mobile.
     */
    public boolean useMobileAsAccountName() {
        return username != null ? username.equals(mobile) : false;
    }

    public boolean useEmailAsAccountName() {
        return username != null ? username.equals(email) : false;
    }

    public static void save() {
        getInstance().saveUser();
    }

    /**
     * Writes seven string keys and two int keys; username, type, introduce, tags, counts and
     * balance are not persisted here.
     */
    private void saveUser() {
        SharedPreferencesUtil.saveString("uid", user_id);
        SharedPreferencesUtil.saveString("token", token);
        SharedPreferencesUtil.saveString("avatar", avatar);
        SharedPreferencesUtil.saveString("email", email);
        SharedPreferencesUtil.saveString("mobile", mobile);
        SharedPreferencesUtil.saveString("nickname", nickname);
        SharedPreferencesUtil.saveString("location", location);
        SharedPreferencesUtil.saveInt("groups", groups);
        SharedPreferencesUtil.saveInt("sex", sex);
    }

    /**
     * Stores "province###city" only when both parts are non-empty, e.g. "Guangdong" and "Shenzhen"
     * become "Guangdong###Shenzhen"; an empty city leaves the old location as is.
     */
    public void setLocation(String province, String city) {
        if (!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city)) {
            setLocation(province + LOCATION_DIVIDER_FOR_STORAGE + city);
        }
    }

    /**
     * @param location text with {@value #LOCATION_DIVIDER_IN_DISPLAY} in-between between province and city.
     */
    public void setLocation(String location) {
        MLog.d(TAG, "Location in display: " + location);
        if (!TextUtils.isEmpty(location)) {
            if (location.contains(LOCATION_DIVIDER_IN_DISPLAY)) {
                location = location.replace(
                        LOCATION_DIVIDER_IN_DISPLAY, LOCATION_DIVIDER_FOR_STORAGE
                );
                MLog.d(TAG, "Location text for storage: " + location);
            }
        }
        this.location = location;
    }

    /**
     * @return location text with {@value #LOCATION_DIVIDER_IN_DISPLAY}
     */
    public String getLocationForDisplay() {
        String location = getLocation();
        if (!TextUtils.isEmpty(location)) {
            if (location.contains(LOCATION_DIVIDER_FOR_STORAGE)) {
                location = location.replace(
                        LOCATION_DIVIDER_FOR_STORAGE, LOCATION_DIVIDER_IN_DISPLAY
                );
                MLog.d(TAG, "Location text for display: " + location);
            }
        }
        return location;
    }

    /**
     * @return location text with {@value #LOCATION_DIVIDER_FOR_STORAGE}
     */
    public String getLocationForStorage() {
        String location = getLocation();
        if (!TextUtils.isEmpty(location)) {
            if (location.contains(LOCATION_DIVIDER_IN_DISPLAY)) {
                location = location.replace(
                        LOCATION_DIVIDER_IN_DISPLAY, LOCATION_DIVIDER_FOR_STORAGE
                );
                MLog.d(TAG, "Location text for display: " + location);
                this.location = location;
            }
        }
        return location;
    }

    /**
     * Reloads from the "location" preference when the field is null or empty, and keeps the result
     * in the field.
     */
    private String getLocation() {
        if (TextUtils.isEmpty(location)) {
            location = SharedPreferencesUtil.getString(
                    "location", ""
            );
        }
        return location;
    }

    /**
     * @return location array, [0] is province/municipality/autonomous-region and
     *          [1] is city/district/county.
     */
    public String[] getLocationArray() {
        return getLocation().split(LOCATION_DIVIDER_FOR_STORAGE);
    }

    /**
     * True for any positive groups value; 0 and negatives count as unidentified.
     */
    public boolean identified() {
        return groups > 0;
    }

    /**
     * Merges parsed JSON into the singleton rather than replacing it: strings, tags and location
     * are copied only when non-empty, so a missing value keeps the old one, while type, groups,
     * sex, the three counts and balance always take the parsed value, including 0. The merged
     * singleton is then saved. When parsing yields null nothing changes and sInstance is returned,
     * which is null if no instance was created yet.
     */
    public static UserInfo build(String userJson) {
        UserInfo userInfo = JsonUtil.json2Bean(userJson, UserInfo.class);
        if (userInfo != null) {
            UserInfo user = UserInfo.getInstance();

            if (!TextUtils.isEmpty(userInfo.user_id)) {
                user.user_id = userInfo.user_id;
            }
            if (!TextUtils.isEmpty(userInfo.token)) {
                user.token = userInfo.token;
            }
            if (!TextUtils.isEmpty(userInfo.avatar)) {
                user.avatar = userInfo.avatar;
            }
            if (!TextUtils.isEmpty(userInfo.email)) {
                user.email = userInfo.email;
            }
            if (!TextUtils.isEmpty(userInfo.mobile)) {
                user.mobile = userInfo.mobile;
            }
            if (!TextUtils.isEmpty(userInfo.username)) {
                user.username = userInfo.username;
            }
            if (!TextUtils.isEmpty(userInfo.nickname)) {
                user.nickname = userInfo.nickname;
            }
            // The inequality checks only skip assigning an equal value, so these fields always end
            // up equal to the parsed ones.
            if (user.type != userInfo.type) {
                user.type = userInfo.type;
            }
            if (user.groups != userInfo.groups) {
                user.groups = userInfo.groups;
            }
            if (user.sex != userInfo.sex) {
                user.sex = userInfo.sex;
            }
            if (!TextUtils.isEmpty(userInfo.introduce)) {
                user.introduce = userInfo.introduce;
            }
            if (user.studied_course_num != userInfo.studied_course_num) {
                user.studied_course_num = userInfo.studied_course_num;
            }
            if (user.collect_course_num != userInfo.collect_course_num) {
                user.collect_course_num = userInfo.collect_course_num;
            }
            if (user.attended_teacher_num != userInfo.attended_teacher_num) {
                user.attended_teacher_num = userInfo.attended_teacher_num;
            }
            if (user.balance != userInfo.balance) {
                user.balance = userInfo.balance;
            }
            if (userInfo.tags != null && userInfo.tags.length > 0) {
                user.tags = userInfo.tags;
            }
            // Copied as received, without the divider conversion that setLocation performs.
            if (!TextUtils.isEmpty(userInfo.location)) {
                user.location = userInfo.location;
            }
            UserInfo.save();
        }
        return sInstance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_id);
        dest.writeString(token);
        dest.writeString(avatar);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeString(username);
        dest.writeString(nickname);
        dest.writeInt(type);
        dest.writeInt(groups);
        dest.writeInt(sex);
        dest.writeString(introduce);
        dest.writeInt(studied_course_num);
        dest.writeInt(collect_course_num);
        dest.writeInt(attended_teacher_num);
        dest.writeDouble(balance);
        dest.writeStringArray(tags);
        dest.writeString(location);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * Builds a standalone instance apart from the singleton; save and getInstance keep using
     * sInstance.
     */
    private UserInfo(Parcel in) {
        user_id = in.readString();
        token = in.readString();
        avatar = in.readString();
        email = in.readString();
        mobile = in.readString();
        username = in.readString();
        nickname = in.readString();
        type = in.readInt();
        groups = in.readInt();
        sex = in.readInt();
        introduce = in.readString();
        studied_course_num = in.readInt();
        collect_course_num = in.readInt();
        attended_teacher_num = in.readInt();
        balance = in.readDouble();
        tags = in.createStringArray();
        location = in.readString();
    }

    private UserInfo() {

    }
}
