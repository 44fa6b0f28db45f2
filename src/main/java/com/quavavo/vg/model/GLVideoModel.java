package com.quavavo.vg.model;

/**
 * One downloadable format of a video: realUrl is the media file, rawUrl the page it was found on.
 */
public class GLVideoModel {
    public String resolution;
    public String name;
    public String extension;
    public String realUrl;
    public String picUrl;
    public String rawUrl;
}
