package unnamed;

/**
 * One entry of the plugin server's list, with what this device has of it.
 */
public class PluginInfo {
    public String uid;
    public String name;
    public String description;
    public String publisher;
    public String iconUrl;
    public String downloadUrl;

    /** 1 available, 2 downloading, 3 downloaded, 4 loaded */
    public int state = 1;
}
