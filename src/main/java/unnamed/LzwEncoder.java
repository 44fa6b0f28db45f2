/*
 * Compresses a buffer of palette-index bytes into GIF image data. encode writes the initial code
 * size, runs variable-width LZW through encodePixels, and ends with a zero-length terminator
 * block. Codes go from the hash-table matcher in encodePixels to writeCode, which packs them into
 * bytes least significant bit first. From there pack and packBlock emit sub-blocks, each prefixed
 * by its length. The bit accumulator, code width and table state live in fields shared by these
 * methods, so one encode call has to finish before another begins on the same instance.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

class LzwEncoder {
    
    int clearCode;
    
    int endCode;
    
    int curAccum;
    
    int blockLength;

    byte[] accumulated = new byte[256];

    int maxGifBits = 12;

    int maxCode;

    /**
     * Equals 4096, one past the largest 12-bit code; once freeEntry reaches it, encodePixels stops
     * adding entries and resets the table through clearBlock.
     */
    int maxMaxCode = 1 << maxGifBits;

    /**
     * Each slot holds the key (pixel << 12) + prefixCode of a string already in the table, or -1
     * when empty; codeTable holds the code assigned at the same index.
     */
    int[] hashKeys = new int[5003];

    int[] codeTable = new int[5003];

    int hashSize = 5003;

    int freeEntry = 0;

    boolean clearFlag = false;

    private int initCodeSize;

    int compInitBits;

    int accumBitIndex = 0;

    /**
     * Entry n keeps the low n bits, so writeCode can drop bits already flushed from curAccum; n
     * ranges from 0 to 16.
     */
    int[] maskTable = { 0x0000, 0x0001, 0x0003, 0x0007, 0x000F, 0x001F, 0x003F, 0x007F, 0x00FF, 0x01FF,
            0x03FF, 0x07FF, 0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF };

    private int imgWidth;

    private int imgHeight;

    private byte[] pixelsData;

    LzwEncoder(int w, int h, byte[] src, int depth) {
        imgWidth = w;
        imgHeight = h;
        pixelsData = src;
        // Depths below 2 are raised to 2, so a 1-bit image still starts with 3-bit codes, clear
        // code 4 and end code 5.
        initCodeSize = Math.max(2, depth);
    }

    void pack(byte byteValue, OutputStream dstStream)
            throws IOException {

        accumulated[blockLength++] = byteValue;

        // Sub-blocks are flushed at 254 data bytes, below the 255 that a one-byte length prefix
        // allows.
        if (blockLength >= 254) {
            packBlock(dstStream);
        }
    }

    void encodePixels(int initBits, OutputStream dstStream)
            throws IOException {

        compInitBits = initBits;
        clearFlag = false;

        codeWidth = compInitBits;

        maxCode = maxCodeFor(codeWidth);

        // With depth 8, initBits is 9: clear code 256, end code 257, first free code 258, and
        // maxCode 511 before the first width increase.
        clearCode = 1 << (initBits - 1);
        endCode = clearCode + 1;
        freeEntry = clearCode + 2;

        blockLength = 0;

        int ent = readPixel();

        int hshift = 0;
        // 5003 doubles four times before passing 65536, so hshift ends as 4 and (c << 4) ^ ent
        // stays under 4096, inside the 5003-slot table.
        for (int fcode = hashSize; fcode < 65536; fcode *= 2) {
            ++hshift;
        }
        hshift = 8 - hshift; // set hash code range

        int hsizeReg = hashSize;
        clearTable( hsizeReg);

        writeCode( clearCode, dstStream);

        int c;
        while ((c = readPixel()) != -1) { // get next pixel
            // The key puts the pixel above the 12-bit prefix code, so each (prefix, pixel) pair
            // maps to a distinct integer.
            int fcode = (c << maxGifBits) + ent;
            int i = (c << hshift) ^ ent; // xor hashing

            if (hashKeys[i] == fcode) {
                ent = codeTable[i];
                continue;
            } else if (hashKeys[i] >= 0) // non-empty slot
            {
                // Probes step backward by the table size minus the first slot and wrap at zero;
                // slot 0 would give a step equal to the whole table, so it uses 1 instead.
                int disp = hsizeReg - i; // secondary hash
                if (i == 0)
                    disp = 1;
                do {
                    if ((i -= disp) < 0)
                        i += hsizeReg;

                    if (hashKeys[i] == fcode) {
                        ent = codeTable[i];
                        break;
                    }
                } while (hashKeys[i] >= 0);
                if (hashKeys[i] == fcode)
                    continue;
            }
            // No entry extends the current string: emit its code, restart from this pixel, and
            // record the extended string in the empty slot where the probe stopped.
            writeCode( ent, dstStream);
            ent = c;
            if (freeEntry < maxMaxCode) {
                codeTable[i] = freeEntry++; // code -> hashtable
                hashKeys[i] = fcode;
            } else
                clearBlock(dstStream);
        }

        // Emits the string still pending when the pixels run out.
        writeCode( ent, dstStream); // { END }

        writeCode( endCode, dstStream);
    }

    void encode(OutputStream dstStream)
            throws IOException {
        dstStream.write(initCodeSize); // write "initial code size" byte

        remainingPixels = imgWidth * imgHeight; // reset navigation variables
        pixelIndex = 0;

        encodePixels(initCodeSize + 1, dstStream);

        dstStream.write(0);
    }

    void packBlock(OutputStream dstStream)
            throws IOException {
        if (blockLength > 0) {
            dstStream.write(blockLength);
            dstStream.write(accumulated, 0, blockLength);
            blockLength = 0;
        }
    }

    void clearBlock(OutputStream dstStream)
            throws IOException {

        clearTable( hashSize);
        freeEntry = clearCode + 2;
        clearFlag = true;

        writeCode( clearCode, dstStream);
    }

    final int maxCodeFor(int nBits) {
        return (1 << nBits) - 1;
    }

    void clearTable(int hsize) {
        for (int i = 0; i < hsize; ++i)
            hashKeys[i] = -1;
    }

    int codeWidth;
    
    private int remainingPixels;
    
    private int pixelIndex;
    
    private int readPixel() {
        if (remainingPixels == 0)
            return -1;

        --remainingPixels;

        byte pix = pixelsData[pixelIndex++];

        return pix & 0xff;
    }

    void writeCode(int code, OutputStream dstStream)
            throws IOException {

        // Masking keeps only the bits not yet packed, and the new code's bits are then ORed in
        // above them.
        curAccum &= maskTable[accumBitIndex];

        if (accumBitIndex > 0)
            curAccum |= (code << accumBitIndex);
        else
            curAccum = code;

        accumBitIndex += codeWidth;

        while (accumBitIndex >= 8) {
            pack((byte) (curAccum & 0xff), dstStream);
            curAccum >>= 8;
            accumBitIndex -= 8;
        }

        // The width grows only after the current code is written, so each code goes out at the
        // width in force when it was chosen; a pending clear instead resets the width to
        // compInitBits.
        if (freeEntry > maxCode || clearFlag) {
            if (clearFlag) {
                maxCode = maxCodeFor(codeWidth = compInitBits);
                clearFlag = false;
            } else {
                ++codeWidth;
                if (codeWidth == maxGifBits)
                    maxCode = maxMaxCode;
                else
                    maxCode = maxCodeFor(codeWidth);
            }
        }

        if (code == endCode) {
            // The end code flushes the partial last byte and any buffered sub-block.
            while (accumBitIndex > 0) {
                pack((byte) (curAccum & 0xff), dstStream);
                curAccum >>= 8;
                accumBitIndex -= 8;
            }

            packBlock(dstStream);
        }
    }
}
