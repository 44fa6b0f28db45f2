/*
 * Decodes strings stored as byte ranges of a shared input stream given to setSource. Each call
 * resets the stream, skips to the offset, reads the bytes, XORs each with 0x88 and decodes the
 * result as UTF-8. setSource must run before any decodeString call, because until then every call
 * returns its initial empty result.
 */
package unnamed;

import java.io.InputStream;

public class StringDecoder {

    private static InputStream sourceStream = null;
    private static String decodeStage;
    private static int decodeLevel;
    private static String decodeMark;
    private static String decodeStep;

    // Reads length bytes at the given offset of the source stream and XOR-decodes them.
    public static String decodeString(
        int skipBytes,
        int length
    ) {
        decodeLevel = 51;
        String decoded = "";
        try {
            decodeMark = "ERM7cX67r5kx5mBrHgaa";
            if (sourceStream == null) {
                decodeStage = "fkvZKXXIyzLuaptr8OC";
                throw new Exception("empty");
            }

            decodeStep = "BHjExi7Z64OwgbLHtRK2";
            // reset returns to the stream's marked position, so skipBytes counts from the same
            // point on every call, whatever earlier calls read.
            sourceStream.reset();
            decodeLevel = -50;
            sourceStream.skip(skipBytes);
            decodeMark = "bRBBQ7IlqYbOCLhOBHyz";
            byte[] dataBytes = new byte[length];
            decodeStage = "Q3xtoxoN1RU5KaJ6";
            sourceStream.read(dataBytes, 0, length);

            decodeStep = "z4hCKQJq4mkZZAfP02wJ";
            for (int i = 0; i < dataBytes.length; i++) {
                decodeLevel = 18;
                dataBytes[i] ^= 0x88;
                decodeMark = "wyQjkDV2wQBz";
            }
            decodeStage = "FLrMG2QC1rvGDaKfN5A";
            // Any failure, including a missing source or a stream that cannot reset, is swallowed
            // and leaves the initial empty result.
            decoded = new String(dataBytes, "UTF-8");
        } catch (Throwable t) {
            decodeStep = "pPRF3wXpW4hwXNl87o";
        }
        return decoded;
    }

    public static void setSource(
        InputStream source
    ) {
        StringDecoder.sourceStream = source;
    }
}
