package com.telvora.telvora.util;

public class TimeUtils {

    /**
     * createdAt is in epoch seconds, as the server sends it. Under a minute (or in the future) is
     * "刚刚", then minutes, hours, days, and past 30 days 30-day months. For example, 7500 s ago
     * gives "2小时前" and 65 days ago "2月前".
     */
    public static String timeStrBefore(long createdAt) {
        long now = System.currentTimeMillis() / 1000;
        long minutes = (now - createdAt) / 60;
        if (minutes < 1) {
            return "刚刚";
        }
        long hours = minutes / 60;
        if (hours < 1) {
            return minutes + "分钟前";
        }
        long days = hours / 24;
        if (days < 1) {
            return hours + "小时前";
        }
        if (days < 31) {
            return days + "天前";
        }
        return (days / 30) + "月前";
    }
}
