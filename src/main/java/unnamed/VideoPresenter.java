package unnamed;

/**
 * What a row of VideoAdapter asks for: a tap on the row, play and download of its video.
 */
public interface VideoPresenter {
    void onItemClick(VideoViewHolder holder);

    void onPlay(String url);

    void onDownload(String url);
}
