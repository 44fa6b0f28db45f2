package com.talsatra.entity;

/**
 * A video from Facebook; VideoAdapter gives it its own view type.
 */
public class FbVideoModel extends VideoModel {
}
