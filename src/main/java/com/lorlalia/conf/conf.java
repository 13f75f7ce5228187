/*
 * Fixed settings: a flag sent with version checks, the site domain and a backup-line URL.
 */
package com.lorlalia.conf;

public class conf {

    public static final String flag = "en";
    public static final String domain = "app.vendor.example";  //官网域名
    public static final String bakUrl = "https://line.vendor.example/bak.json";  //备用线路

}
