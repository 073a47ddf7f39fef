/*
 * Special with an itemType field taking one of the three constants below.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class SpecialCategory extends Special {

    public int itemType;

    public static final int CATEGORY_ITEM_TYPE_NORMAL = 0, CATEGORY_ITEM_TYPE_EXPAND = 1,
            CATEGORY_ITEM_TYPE_COLLAPSE = 2;
}
