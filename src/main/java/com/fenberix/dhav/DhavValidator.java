/*
 * Checks the record structure of a Dahua DHAV recording without decoding any media, throwing
 * DahuaDavFormatException at the first mismatch. validate bounds the file size and skips a
 * 1024-byte leading block when the file starts with "DAHUA". It then walks record by record,
 * checking the header magic, the type byte, the little-endian length read through littleInt, and a
 * trailer that repeats that length.
 */
package com.fenberix.dhav;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class DhavValidator {
    private DhavValidator() {}

    public static void validate(File file, long maxBytes) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            // 32 bytes is the smallest record the loop accepts, so a shorter file cannot hold even
            // one.
            if (length < 32 || length > maxBytes) throw new DahuaDavFormatException();
            byte[] prefix = new byte[5];
            raf.readFully(prefix);
            long offset = Arrays.equals(prefix, "DAHUA".getBytes(StandardCharsets.US_ASCII))
                ? 1024 : 0;
            int sawMediaRecord = 0;
            int records = 0;
            // Each pass consumes one whole record, and offset only grows by a length already
            // checked to fit in remaining.
            while (offset < length) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Cancelled");
                }
                records++;
                long remaining = length - offset;
                // Capping the record count bounds the work on a file made of many small records.
                if (records > 1_000_000 || remaining < 32) throw new DahuaDavFormatException();
                raf.seek(offset);
                // Record header magic "DHAV"
                if (raf.readInt() != 0x44484156) throw new DahuaDavFormatException();
                int type = raf.readUnsignedByte();
                if (type != 0xF0 && type != 0xF1 && type != 0xFC && type != 0xFD) {
                    throw new DahuaDavFormatException();
                }
                raf.seek(offset + 12);
                long total = littleInt(raf);
                // A length under 32 or past the file end is rejected here, before it is used to
                // jump to the trailer.
                if (total < 32 || total > remaining) throw new DahuaDavFormatException();
                if (type != 0xF1) {
                    raf.seek(offset + 22);
                    // In any record whose type is not 0xF1, the byte at offset 22 must fit within
                    // the record beyond its first 32 bytes.
                    if (raf.readUnsignedByte() > total - 32) throw new DahuaDavFormatException();
                    sawMediaRecord = 1;
                }
                offset += total;
                // For example, a 64-byte record at offset 1024 moves offset to 1088, so its
                // trailer is read at 1080.
                raf.seek(offset - 8);
                // Record trailer magic "dhav" followed by the record length
                if (raf.readInt() != 0x64686176 || littleInt(raf) != total) {
                    throw new DahuaDavFormatException();
                }
            }
            // The walk must end exactly at the file end and must have seen at least one record
            // whose type is not 0xF1.
            if (offset != length || sawMediaRecord == 0) throw new DahuaDavFormatException();
        }
    }

    private static long littleInt(RandomAccessFile raf) throws IOException {
        // readInt is big-endian, so the bytes are reversed; masking to unsigned keeps lengths of
        // 2^31 or more positive, so the size checks reject them.
        return Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
    }
}
