package com.taldavik.wxlib;

import com.taldavik.common.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HtmlCompressor {
    /**
     * Drops the whitespace at the ends of lines, blank lines and the whitespace between tags.
     * A compressed page comes out unchanged from a second call.
     */
    public static String compress(String html) throws IOException {
        String s = html.replaceAll("\\s*\\n\\s*", "\n");
        s = s.replaceAll(">\\s+<", "><");
        return s.trim();
    }

    /**
     * Unzips the app's asset of that name into dir.
     */
    public static void extract(String asset, String dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(AppContext.getContext().getAssets().open(asset));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                int n;
                while ((n = zip.read(buffer)) != -1)
                    out.write(buffer, 0, n);
                out.close();
            }
        } finally {
            zip.close();
        }
    }
}
