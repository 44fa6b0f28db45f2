package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The file a DownloadTask writes into: seek to the saved length, then append what arrives.
 */
public class SeekableFile extends RandomAccessFile {

    public SeekableFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }

    public void write(byte[] data, int length) throws IOException {
        write(data, 0, length);
    }
}
