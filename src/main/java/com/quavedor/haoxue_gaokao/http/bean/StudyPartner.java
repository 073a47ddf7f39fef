/*
 * Plain holder of ids and names for a partner and a course.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class StudyPartner {

    public String join_id, partner_id, partner_name, course_id, course_name;
}
