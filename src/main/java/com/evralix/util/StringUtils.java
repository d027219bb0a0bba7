package com.evralix.util;

/**
 * 字符串工具
 */
public class StringUtils {

    /** 把地址中的空格编码为%20，使其可以直接请求 */
    public static String append2URl(String url) {
        // Trims the URL; " a b " becomes "a%20b"; null stays null.
        return url == null ? null : url.trim().replace(" ", "%20");
    }
}
