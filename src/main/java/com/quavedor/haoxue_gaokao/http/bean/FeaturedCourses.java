/*
 * Groups three featured course categories; each category carries its type, title, course count,
 * learner count and its courses.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class FeaturedCourses {

    // 精品课
    public FeaturedCategory wonderful;
    // 免费课
    public FeaturedCategory free;
    // 猜你喜欢
    public FeaturedCategory guess;

    public static class FeaturedCategory{
        // 分类类型
        public int type;
        // 分类标题
        public String name;
        // 分类下课程总数
        public int course_num;
        // 一共学习数
        public int learnt_num;
        // 分类下的课程
        public Course[] data;
    }
}
