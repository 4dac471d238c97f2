/*
 * Unpacks a zip archive, from a file path or from a stream, into a destination folder, creating the
 * folders the entries need. An entry whose path would land outside the destination folder stops the
 * extraction with an IOException. A stream handed in by the caller is read but not closed.
 */
package com.ralnoro.iwawa.iwawagames.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    private InputStream in;
    private String zipPath;
    private String destDir;

    public ZipExtractor(InputStream in, String destDir) {
        this.in = in;
        this.destDir = destDir;
    }

    public ZipExtractor(String zipPath, String destDir) {
        this.zipPath = zipPath;
        this.destDir = destDir;
    }

    public void unzip() throws IOException {
        if (in != null) {
            extract(in);
        } else {
            InputStream fileIn = new FileInputStream(zipPath);
            try {
                extract(fileIn);
            } finally {
                fileIn.close();
            }
        }
    }

    private void extract(InputStream source) throws IOException {
        File destFolder = new File(destDir);
        if (!destFolder.exists() && !destFolder.mkdirs()) {
            throw new IOException("cannot create folder: " + destDir);
        }
        String basePath = destFolder.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        // Not closed here: closing the zip stream would also close the caller's stream.
        ZipInputStream zin = new ZipInputStream(source);
        byte[] buffer = new byte[8192];
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            File target = new File(destFolder, entry.getName());
            String targetPath = target.getCanonicalPath();
            if (!targetPath.startsWith(prefix)) {
                throw new IOException("zip entry outside of target folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                if (!target.exists() && !target.mkdirs()) {
                    throw new IOException("cannot create folder: " + targetPath);
                }
            } else {
                File parent = target.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("cannot create folder: " + parent.getPath());
                }
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    while ((n = zin.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
            zin.closeEntry();
        }
    }
}
