/*
 * Tests FontNameReader.findFontName against minimal font files that the font helper writes byte by
 * byte. It also checks that FontScanner.listFonts gives each listed font the same name the reader
 * returns for its path. The cases cover a header version that is accepted or rejected, name
 * records with another platform id or name id, a missing file, and whether repeated reads leave
 * file descriptors open.
 */
package com.jalrito.screenrecorder.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FontScannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A font file holding only an offset table and a name table with one record. */
    private File font(String fileName, int version, int platformId, int nameId, String name) throws IOException {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        // The length is 6 header bytes, one 12-byte name record, the text, and one spare zero
        // byte. For "Test Sans" that is 6 + 12 + 9 + 1 = 28, so the whole buffer is 12 + 16 + 28 =
        // 56 bytes.
        int nameTableLength = 6 + 12 + text.length + 1;
        ByteBuffer b = ByteBuffer.allocate(12 + 16 + nameTableLength);
        b.putInt(version).putShort((short) 1).putShort((short) 16).putShort((short) 0).putShort((short) 0);
        // The single table record points at offset 28, which is 12 + 16, so the name table begins
        // directly after the table directory.
        b.putInt(0x6e616d65).putInt(0).putInt(28).putInt(nameTableLength);
        // The third value, 18 = 6 + 12, is where string data starts within the name table, just
        // past the single record.
        b.putShort((short) 0).putShort((short) 1).putShort((short) 18);
        // Only the platform id and name id vary between fonts. The string sits at offset 0 of the
        // string data, with its ASCII byte length.
        b.putShort((short) platformId).putShort((short) 0).putShort((short) 0).putShort((short) nameId)
                .putShort((short) text.length).putShort((short) 0);
        b.put(text);
        File file = tmp.newFile(fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    @Test
    public void fontsAreListedUnderTheNamesTheReaderFinds() throws IOException {
        File file = font("Test.ttf", 0x00010000, 1, 4, "Test Sans");
        assertEquals("Test Sans", new FontNameReader().findFontName(file.getPath()));

        // Whatever fonts listFonts finds on the machine, each listed name must equal a fresh read
        // of that path. This includes null where the reader returns null.
        for (FontScanner.FontInfo listed : FontScanner.listFonts()) {
            assertEquals(new FontNameReader().findFontName(listed.getPath()), listed.getName());
        }
    }

    @Test
    public void unreadableFontsGiveNoName() throws IOException {
        FontNameReader reader = new FontNameReader();
        assertEquals("Apple", reader.findFontName(font("true.ttf", 0x74727565, 1, 4, "Apple").getPath()));
        // Each rejected font differs from an accepted one in a single field: the version, platform
        // id 3, or name id 1.
        assertNull(reader.findFontName(font("cff.otf", 0x4f54544f, 1, 4, "Cff").getPath()));
        assertNull(reader.findFontName(font("win.ttf", 0x00010000, 3, 4, "Windows only").getPath()));
        assertNull(reader.findFontName(font("family.ttf", 0x00010000, 1, 1, "Family only").getPath()));
        assertNull(reader.findFontName(new File(tmp.getRoot(), "missing.ttf").getPath()));
    }

    @Test
    public void readingNamesLeavesNoFileOpen() throws IOException {
        String path = font("Test.ttf", 0x00010000, 1, 4, "Test Sans").getPath();
        // Listing /proc/self/fd counts this process's open descriptors, so the test needs a system
        // that provides /proc.
        File fds = new File("/proc/self/fd");
        int before = fds.list().length;
        for (int i = 0; i < 100; i++) {
            new FontNameReader().findFontName(path);
        }
        // Leaking one descriptor per call would add about 100. The bound of 50 leaves room for
        // descriptors opened elsewhere in the meantime.
        assertTrue(fds.list().length - before < 50);
    }
}
