package com.ralderex.utils;

import com.ralderex.item.ItemAbout;

/**
 * Settings of the legacy screens. SERVER_URL is where the loaders post; LoadAbout fills the rest
 * from the "app_details" answer.
 */
public class Constant {

    public static final String SERVER_URL = "http://127.0.0.1:18080/legacy/api";

    public static ItemAbout itemAbout;

    public static String ad_banner_id = "", ad_inter_id = "", ad_publisher_id = "";
    public static boolean isBannerAd = false, isInterAd = false;
    public static int adDisplay = 0;

    public static boolean isSongDownload = false;
    public static String packageName = "";

    public static boolean is_top_banner_bar = false, is_middle_banner_bar = false, is_player_banner_bar = false;
    public static String playerBannerTitle = "", playerBannerImage = "", playerBannerUrl = "";
    public static int banner_scroll_sekunt = 0;

    public static String appYouTube = "";
}
