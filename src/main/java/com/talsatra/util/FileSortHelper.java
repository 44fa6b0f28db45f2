/*
 * Builds a Comparator for media file lists from the selected sort method. Call setSortMethod
 * first, then getComparator.
 */
package com.talsatra.util;

import com.talsatra.entity.MediaFileInfo;

import java.util.Comparator;

/**
 * Orders media files: by date newest first, by name (ignoring case), or by size largest first.
 */
public class FileSortHelper {

    public enum SortMethod {
        name, date, size
    }

    /**
     * With no setSortMethod call, files sort by date.
     */
    private SortMethod sortMethod = SortMethod.date;

    public void setSortMethod(SortMethod sortMethod) {
        this.sortMethod = sortMethod;
    }

    /**
     * Returns a new comparator on each call. A comparator already handed out keeps its order after
     * a later setSortMethod.
     */
    public Comparator<MediaFileInfo> getComparator() {
        switch (sortMethod) {
            case name:
                return new Comparator<MediaFileInfo>() {
                    @Override
                    public int compare(MediaFileInfo a, MediaFileInfo b) {
                        return a.fileName.compareToIgnoreCase(b.fileName);
                    }
                };
            case size:
                return new Comparator<MediaFileInfo>() {
                    @Override
                    public int compare(MediaFileInfo a, MediaFileInfo b) {
                        // The arguments are swapped to sort in descending order: sizes 10 and 20
                        // give Long.compare(20, 10) = 1, so the 20 file comes first. Long.compare
                        // also avoids the overflow that subtracting the sizes could cause.
                        return Long.compare(b.fileSize, a.fileSize);
                    }
                };
            case date:
            // Any method not listed falls back to the date order.
            default:
                return new Comparator<MediaFileInfo>() {
                    @Override
                    public int compare(MediaFileInfo a, MediaFileInfo b) {
                        return Long.compare(b.modifiedDate, a.modifiedDate);
                    }
                };
        }
    }
}
