package unnamed;

import java.nio.charset.Charset;

/**
 * The one charset LineReader reads.
 */
class Charsets {
    static final Charset US_ASCII = Charset.forName("US-ASCII");
}
