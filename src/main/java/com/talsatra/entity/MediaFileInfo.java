package com.talsatra.entity;

/**
 * One video file of the My videos list. In edit mode, selected marks it.
 */
public class MediaFileInfo {
    public boolean canRead;
    public boolean canWrite;
    public boolean isHidden;
    public String fileName;
    public long modifiedDate;
    public String filePath;
    public long fileSize;
    /** Length in milliseconds. */
    public long duration;
    public FileCategory fileType;
    public boolean selected;

    public enum FileCategory {
        Video
    }
}
