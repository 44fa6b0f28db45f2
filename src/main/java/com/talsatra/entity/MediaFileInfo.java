package com.talsatra.entity;

/**
 * One video file of the My videos list. Selected marks it in edit mode.
 */
public class MediaFileInfo {
    public boolean canRead;
    public boolean canWrite;
    public boolean isHidden;
    public String fileName;
    public long ModifiedDate;
    public String filePath;
    public long fileSize;
    /** Length in milliseconds. */
    public long duration;
    public FileCategory fileType;
    public boolean Selected;

    public enum FileCategory {
        Video
    }
}
