/*
 * Courses found by a search, together with its keyword list.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class SearchCourse {

    public Course[] courses;

    public String[] keywords;
}
