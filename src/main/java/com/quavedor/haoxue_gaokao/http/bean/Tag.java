/*
 * Plain holder for a tag's text content and integer type.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class Tag {

    public String content;
    public int type;
}
