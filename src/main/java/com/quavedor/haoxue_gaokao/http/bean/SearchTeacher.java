/*
 * Teachers found by a search, together with its keyword list.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class SearchTeacher {

    public Teacher[] teachers;

    public String[] keywords;
}
