package com.talsatra.entity;

/**
 * One video of the hot list: what a row shows, and the page that onPlay/onDownload receive.
 */
public class VideoModel {
    public String title;
    public String subtitle;
    public String videoUrl;
    public String thumbnailUrl;
    public int imageWidth;
    public int imageHeight;
}
