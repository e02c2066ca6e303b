/*
 * Reads a font file's big-endian header and table directory, finds the table whose tag matches a
 * fixed constant, and returns one string from its records. It returns null when the version is not
 * accepted, no record fits, or reading fails. findFontName drives the whole lookup, and the read
 * helpers pull unsigned values from the open file or from the in-memory table. The file field is
 * shared between them, so one instance must not run two lookups at the same time.
 */
package com.jalrito.screenrecorder.tool;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Loads the name of a font from a TTF file.
 */
public class FontNameReader {
    public String findFontName(String path) {
        try {
            file = new RandomAccessFile(path, "r");

            // Only two version values are accepted; any other file returns null.
            long version = readUint32();
            if (version != 0x74727565L && version != 0x00010000L) {
                return null;
            }

            int numTables = readUint16();
            readUint16();   // search range
            readUint16();   // entry selector
            readUint16();   // range shift

            // Each directory entry is 16 bytes: tag, checksum, offset and length.
            for (int i = 0; i < numTables; i++) {
                long tag = readUint32();
                readUint32();   // check sum
                long offset = readUint32();
                long length = readUint32();

                if (tag == 0x6e616d65L) {
                    byte[] nameTable = new byte[(int) length];
                    file.seek(offset);
                    readFully(nameTable);

                    int numRecords = readUint16At(nameTable, 2);
                    int stringsOffset = readUint16At(nameTable, 4);

                    // Records start after a 6-byte header and take 12 bytes each, so record j sits
                    // at 6 + 12j, e.g. j = 2 at 30. Platform is at +0, name id at +6, length at +8
                    // and string offset at +10.
                    for (int j = 0; j < numRecords; j++) {
                        int pos = j * 12 + 6;
                        int platformId = readUint16At(nameTable, pos);
                        int nameId = readUint16At(nameTable, pos + 6);
                        if (platformId == 1 && nameId == 4) {
                            int nameLength = readUint16At(nameTable, pos + 8);
                            pos += 10;
                            int nameOffset = readUint16At(nameTable, pos);
                            int nameStart = stringsOffset + nameOffset;

                            // The string must lie inside the table, and may end at its last byte;
                            // records that fail this are skipped.
                            if (nameStart >= 0 && nameStart + nameLength <= nameTable.length) {
                                // The bytes are decoded with the platform default charset.
                                return new String(nameTable, nameStart, nameLength);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                if (file != null) file.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    private int readUint32() throws IOException {
        // Big-endian: the first byte read is the most significant. At end of file read returns -1,
        // which masks to 255.
        return (readUint8() << 24) | (readUint8() << 16) | (readUint8() << 8) | readUint8();
    }

    private int readUint16() throws IOException {
        return (readUint8() << 8) | readUint8();
    }

    private int readUint8() throws IOException {
        return file.read() & 0xff;
    }

    private void readFully(byte[] b) throws IOException {
        // A single read must fill the whole buffer; a short read becomes an IOException, and the
        // lookup returns null.
        if (file.read(b) != b.length) {
            throw new IOException();
        }
    }

    private int readUint16At(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    private RandomAccessFile file = null;
}
