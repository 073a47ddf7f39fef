/*
 * Holds one tweet entry; its teacher field uses the nested three-field Teacher class, not the
 * Parcelable bean Teacher.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class Timeline {

    public String tweet_text, like_num, comment_num, create_time, tweet_id;
    public int like_status;
    public String[] tweet_pictures;
    public Teacher teacher;
    public Course course;

    public static class Teacher {
        public String nickname, avatar, teach_item;
    }
}
