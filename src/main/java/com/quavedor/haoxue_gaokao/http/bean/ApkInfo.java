/*
 * Plain holder for one app package listing, with names, version code and name, size, icon, banner
 * and links, all kept as strings.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class ApkInfo {
	public String name;
	public String id;
	public String icon;
	public String title;
	public String banner;
	public String version_code;
	public String version_name;
	public String brief;
	public String size;
	public String download_link;
	public String download_url;// 下载地址
	public String promotion_url;//项目主页
	public String message;
}
