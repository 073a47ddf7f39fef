/*
 * Wraps a single keyword string for hot course searches.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class HotCourse {

    public String keyword;
}
