package com.quavavo.vg.interfaces;

import com.quavavo.vg.model.GLVideoModel;

import java.io.IOException;
import java.util.List;

/**
 * A video source: its search address, and the downloadable formats of one of its pages.
 */
public interface IVideoGetter {
    /** The source's search address for the keyword, or an empty string when it has none. */
    String getSearchUrl(String keyword);

    /** The downloadable formats that the page (or direct media file) at pageUrl offers. */
    List<GLVideoModel> getVideoList(String pageUrl) throws IOException;
}
