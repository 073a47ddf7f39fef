/*
 * Teacher profile with its courses, usable as a typed view model; viewType always returns 0, and
 * isAd is true only when is_ad equals 1.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import com.quavedor.haoxue_gaokao.delegate.base.TypedViewModel;

public class TeacherInfo implements TypedViewModel{

    public String user_id, nickname, avatar, introduce, teach_item;
    public String username;
    public int course_num, fans_num, study_total, is_ad, attention;
    public Course[] courses;


    public boolean isAd() {
        return 1 == is_ad;
    }

    @Override
    public int viewType() {
        return 0;
    }
}
