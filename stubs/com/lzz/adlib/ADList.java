package com.lzz.adlib;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stand-in for the ad library's ADList (com.lzz.adlib): the ad lists by name, and the ads of each
 * list in the same order.
 */
public class ADList implements Serializable {
    public ArrayList<String> mADListName = new ArrayList<String>();
    public ArrayList<ArrayList<ADInfo>> mADInfos = new ArrayList<ArrayList<ADInfo>>();
}
