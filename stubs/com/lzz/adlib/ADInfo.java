package com.lzz.adlib;

import java.io.Serializable;

/**
 * Stand-in for the ad library's ADInfo (com.lzz.adlib, an ad service's library that is not rebuilt
 * here): one ad, as the ad list serves it.
 */
public class ADInfo implements Serializable {
    public String icon;
    public String title;
    public String description;
    /** The ad's target: opened when the ad is tapped. */
    public String tgurl;
}
