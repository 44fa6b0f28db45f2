package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads lines of text from a {@code InputStream}, decoding bytes into
 * characters using the specified charset. This is similar to {@see java.io.BufferedReader},
 * with the exception that it throws an EOFException instead of returning null when the end
 * of the InputStream is reached.
 */
class LineReader implements Closeable {
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private final InputStream stream;
    private final Charset charset;

    /** Buffered data from stream */
    private byte[] buffer;
    /** Position in buffer. */
    private int bufferPos;
    /** End of buffered data. -1 if end of stream reached */
    private int bufferEnd;

    /**
     * Constructs a new {@code LineReader} with the default capacity and the
     * specified charset.
     * 
     * @param in
     *            The {@code InputStream} to read data from.
     * @param charset
     *            The charset used to decode bytes.
     * @exception NullPointerException
     *                if {@code in} or {@code charset} is null.
     * @exception IllegalArgumentException
     *                if the specified charset is not supported.
     */
    public LineReader(InputStream in, Charset charset) {
        this(in, DEFAULT_BUFFER_SIZE, charset);
    }

    /**
     * Constructs a new {@code LineReader} with the specified capacity and
     * charset.
     * 
     * @param in
     *            The {@code InputStream} to read data from.
     * @param capacity
     *            The capacity of the buffer.
     * @param charset
     *            The charset used to decode bytes.
     * @exception IllegalArgumentException
     *                if {@code capacity} is negative.
     * @exception NullPointerException
     *                if {@code in} or {@code charset} is null.
     * @exception IllegalArgumentException
     *                if the specified charset is not supported.
     */
    public LineReader(InputStream in, int capacity, Charset charset) {
        if (in == null || charset == null) {
            throw new NullPointerException();
        }
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }
        // Only a single charset is supported.
        if (!charset.equals(Charsets.US_ASCII)) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.stream = in;
        this.charset = charset;
        this.buffer = new byte[capacity];
    }

    /**
     * Closes this LineReader. This implementation closes the underlying
     * InputStream.
     */
    public void close() throws IOException {
        synchronized (stream) {
            if (buffer != null) {
                buffer = null;
                stream.close();
            }
        }
    }

    /**
     * Reads the next line of text data from the underlying stream.
     * 
     * @return The string read from the stream.
     * @throws IOException if this reader is closed, an I/O error occurs or the end of the stream is reached.
     */
    public String readLine() throws IOException {
        synchronized (stream) {
            if (this.buffer == null) {
                throw new IOException("LineReader is closed");
            }
            // Read more data if we are at the end of the buffered data.
            if (this.bufferPos >= this.bufferEnd) {
                fillBuffer();
            }

            // Search for LF in the buffered data
            for (int i = this.bufferPos; i != this.bufferEnd; ++i) {
                if (this.buffer[i] == 10) {
                    int lineEnd = (i != this.bufferPos && this.buffer[i - 1] == 13) ? i - 1 : i;
                    String res = new String(this.buffer, this.bufferPos, lineEnd - this.bufferPos, this.charset.name());
                    this.bufferPos = i + 1;
                    return res;
                }
            }


            // Let's anticipate up to 80 characters on top of those already read.
            ByteArrayOutputStream out = new ByteArrayOutputStream(this.bufferEnd - this.bufferPos + 80) {

                @Override
                public String toString() {
                    int length = (this.count > 0 && this.buf[this.count - 1] == 13) ? this.count - 1 : this.count;
                    try {
                        return new String(this.buf, 0, length, LineReader.this.charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Since we control the charset this will never happen.
                    }
                }
            };

            while (true) {
                out.write(this.buffer, this.bufferPos, this.bufferEnd - this.bufferPos);
                // Mark unterminated line in case fillBuffer throws EOFException
                this.bufferEnd = -1;
                fillBuffer();
                // Try to find LF in the buffered data and return the line if successful.
                for (int i = this.bufferPos; i != this.bufferEnd; ++i) {
                    if (this.buffer[i] == 10) {
                        if (i != this.bufferPos) {
                            out.write(this.buffer, this.bufferPos, i - this.bufferPos);
                        }
                        this.bufferPos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    /**
     * Tells, after readLine threw an EOFException, whether the stream ended inside a line that
     * had no line feed (the bytes of that line are dropped).
     *
     * @return {@code true} if the last readLine reached the end of the stream in an unterminated
     *         line, otherwise {@code false}.
     */
    public boolean hasUnterminatedLine() {
        return this.bufferEnd == -1;
    }

    /**
     * Reads more data from the underlying stream into the buffer. This method
     * sets {@code this.bufferPos} and {@code this.bufferEnd}.
     *
     * @throws IOException
     *             if an I/O error occurs.
     * @throws EOFException
     *             if the underlying stream has been reached the end of stream.
     */
    private void fillBuffer() throws IOException {
        int read = this.stream.read(this.buffer, 0, this.buffer.length);
        if (read == -1) {
            throw new EOFException();
        }
        this.bufferPos = 0;
        this.bufferEnd = read;
    }
}
