/*
 * List entry holding a special or a course, an ad flag and a display type.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import com.quavedor.haoxue_gaokao.delegate.base.TypedViewModel;

public class HotCourseItem implements TypedViewModel {

    // 此处就是@see Special.java
    public Special special;

    public Course course;

    // 是否是广告位
    public int is_ad;

    // 展示类型
    public int type;

    /**
     * 是广告位
     *
     * @return true 是广告
     */
    public boolean isAd() {
        // Only the value 1 counts as an ad.
        return 1 == is_ad;
    }

    @Override
    public int viewType() {
        // The server's type value picks the view type directly.
        return type;
    }
}
