/*
 * Count of followed teachers, together with the teachers themselves.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class FollowedTeachers {

    public int attended_teacher_num;//关注老师数
    public Teacher[] teachers;
}
