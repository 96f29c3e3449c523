/*
 * Extracts a zip file into a target directory, either every entry (unzip) or just one named entry
 * (unzipWithPassword), through one shared extract loop. That loop returns how many file entries it
 * wrote. Before writing, it checks that each entry's canonical path stays inside the target
 * directory. With the CRC check on, it compares each written file's CRC-32 with the archive's
 * value and throws on a mismatch.
 */
package app.common.core.data.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip archive into a directory. With the check enabled (the default) each entry's
 * CRC-32 is compared with the archive's and a mismatch throws.
 */
public class Unzipper {
    private final String zipPath;
    private final String targetDir;
    /**
     * Read on every extract call, so setCheckEnabled must run before unzip to take effect.
     */
    private boolean checkEnabled = true;

    public Unzipper(String zipPath, String targetDir) {
        this.zipPath = zipPath;
        this.targetDir = targetDir;
    }

    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    public void unzip() throws IOException {
        extract(null);
    }

    /**
     * Every caller passes the name of the one entry to extract (e.g. "<book>.cbk"); it throws
     * when the archive has no such entry.
     */
    public void unzipWithPassword(String entryName) throws IOException {
        // A matching directory entry is not counted, so it also leads to this exception.
        if (extract(entryName) == 0) {
            throw new IOException("no entry " + entryName + " in " + zipPath);
        }
    }

    /**
     * A null onlyName extracts every entry. The result counts written files only, not directories.
     */
    private int extract(String onlyName) throws IOException {
        int count = 0;
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (onlyName != null && !onlyName.equals(entry.getName())) {
                    continue;
                }
                File target = new File(targetDir, entry.getName());
                // Canonical paths resolve "..", so an entry such as "../x" falls outside base and
                // throws. Appending the separator stops a sibling such as "/out2" from passing as
                // inside "/out".
                String base = new File(targetDir).getCanonicalPath();
                String path = target.getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("Entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Needed because a file entry may come before its directory entry, or have none.
                target.getParentFile().mkdirs();
                CRC32 crc = new CRC32();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        crc.update(buffer, 0, read);
                    }
                }
                // A CRC of -1 means the archive stores none. The check runs only after the entry
                // is fully written, so the file is already on disk when this throws.
                if (checkEnabled && entry.getCrc() != -1 && entry.getCrc() != crc.getValue()) {
                    throw new IOException("CRC mismatch: " + entry.getName());
                }
                count++;
            }
        }
        return count;
    }
}
