package unnamed;

import java.nio.charset.Charset;

/**
 * The one charset LineReader reads.
 */
class Charsets {
    static final Charset SUPPORTED = Charset.forName("US-ASCII");
}
