package com.quavedor.haoxue_gaokao.http.bean;

public class BannerItem {
    public int type;//banner跳转的类型
    public String object_id;//跳转到页面的数据
    public String images;//banner图片
    public String name;//banner标题
}
