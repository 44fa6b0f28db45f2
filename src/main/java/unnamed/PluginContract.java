package unnamed;

/**
 * What PluginPresenter tells the plugin list screen.
 */
public interface PluginContract {

    interface PluginView {
        /** The plugin list request has ended, with or without data. */
        void onLoadComplete();

        /** The list returned by PluginPresenter.getPluginList() has new contents. */
        void refreshData();
    }
}
