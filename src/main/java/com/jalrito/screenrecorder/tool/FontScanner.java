/*
 * Builds a font list by walking three fixed directories, asking FontNameReader for each file's
 * name and keeping only the files that yield one. Each kept entry also loads its Typeface from the
 * file path when it is created.
 */
package com.jalrito.screenrecorder.tool;

import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the system font list.
 */
public class FontScanner {
    /**
     * Path, name and a Typeface created eagerly in the constructor, once per listed font.
     */
    public static class FontInfo {
        public FontInfo(String path, String name) {
            this.path = path;
            this.name = name;
            this.typeface = Typeface.createFromFile(path);
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public Typeface getTypeface() {
            return typeface;
        }

        private String name;
        private String path;
        private Typeface typeface;
    }

    public static List<FontInfo> listFonts() {
        String[] localPaths = new String[] {
            "/system/fonts",
            "/system/font",
            "/data/fonts"
        };

        List<FontInfo> fonts = new ArrayList<FontInfo>();
        // One reader is reused for every file, which works because the lookups run one after
        // another.
        FontNameReader fileReader = new FontNameReader();

        for (String path : localPaths) {
            File dir = new File(path);
            // Directories that are missing, or whose listing returns null, are skipped.
            File[] files = dir.exists() ? dir.listFiles() : null;

            if (files != null) {
                for (File file : files) {
                    String name = fileReader.findFontName(file.getAbsolutePath());
                    if (name != null) {
                        fonts.add(new FontInfo(file.getAbsolutePath(), name));
                    }
                }
            }
        }

        return fonts;
    }
}
