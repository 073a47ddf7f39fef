/*
 * Plain holder for a tip's fields plus a nested Subject and Special.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class Tip {

    public String name, keyword, object_id, cover, url;
    public int type;
    public Subject knowledge;
    public Special special;
}
