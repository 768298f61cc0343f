/*
 * Extracts each zip entry under the destination folder, rejecting paths that resolve outside it,
 * then closes the stream.
 */
package com.thoughtworks.go.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the CI server's ZipUtil.
 */
public class ZipUtil {
    public void unzip(ZipInputStream zipInputStream, File destination) throws IOException {
        try (ZipInputStream in = zipInputStream) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File file = new File(destination, entry.getName());
                if (!file.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
                    throw new IOException(String.format("Zip entry %s is outside %s", entry.getName(), destination));
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    FileUtils.copyToFile(in, file);
                }
            }
        }
    }
}
