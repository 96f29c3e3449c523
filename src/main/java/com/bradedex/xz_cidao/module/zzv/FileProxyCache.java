/*
 * Caches a downloaded file on disk. Data is written to a ".download" temp file next to the target,
 * and the source length is recorded in a ".size" sidecar. On complete the temp file is renamed to
 * ".zz" and reopened read-only. The cache detects files that start with a 3-byte "ZZV" marker. For
 * those, reads skip the marker and a 29-byte parameter block, and the first 1024-byte chunk is
 * decrypted with those parameters before it is returned. Read offsets are therefore counted in
 * payload bytes, while available() reports the raw file length.
 */
package com.bradedex.xz_cidao.module.zzv;

import com.bradedex.voltmemomobile.PackCore.ZZVDecrypt;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * {@link ProxyCache} that uses file for storing data.
 *
 */
public class FileProxyCache implements ProxyCache {

     private static final int ZZV_HEADER_LENGTH = 3;
    private static final int ENCRYPTED_HEADER_LENGTH = 29;
    private static final int CHUNK_SIZE = 1024;
    /**
     * 3 + 29 + 1024 = 1056 bytes: the marker, the parameter block and one full encrypted chunk.
     */
    public static final int MIN_DECRYPT_LENGTH = ZZV_HEADER_LENGTH + ENCRYPTED_HEADER_LENGTH + CHUNK_SIZE;

    public static final String DOWNLOAD_SUFFIX = ".download";
    public static final String ZZ_SUFFIX = ".zz";
    public static final String SIZE_SUFFIX = ".size";


    public File cacheFile;  /* .zz表示完整缓存文件，.download表示预下载文件 */

     private RandomAccessFile accessFile;
    private int format = -1;

    /**
     * An existing target is opened read-only and counts as completed. Otherwise its ".download"
     * sibling is opened read-write, which creates it. Completion is later judged only by that
     * suffix.
     */
    public FileProxyCache(File file) throws ProxyCacheException {
        try {
            Preconditions.checkNotNull(file);
            IoUtils.makeDir(file.getParentFile());
            boolean completed = file.exists();
            this.cacheFile = completed ? file : new File(file.getParentFile(), file.getName() + DOWNLOAD_SUFFIX);
            this.accessFile = new RandomAccessFile(cacheFile, completed ? "r" : "rw");
            detectFormat();
        } catch (IOException e) {
             throw new ProxyCacheException("Error using file " + file + " as disc cache", e);
        }
    }

    public FileProxyCache(File file, Source source) throws ProxyCacheException {
        try {
            Preconditions.checkNotNull(file);
            IoUtils.makeDir(file.getParentFile());
            boolean completed = file.exists();
            this.cacheFile = completed ? file : new File(file.getParentFile(), file.getName() + DOWNLOAD_SUFFIX);
            this.accessFile = new RandomAccessFile(cacheFile, completed ? "r" : "rw");

            detectFormat();

            // record the original size of file
            try {
                saveContentLength(source);
            } catch (ProxyCacheException e) {
                // The file handle is closed before rethrowing, so a failed length lookup does not
                // leave it open.
                accessFile.close();
                throw e;
            }
        } catch (IOException e) {
            throw new ProxyCacheException("Error using file " + file + " as disc cache", e);
        }
    }

    // format: -1 unknown, 0 plain, 1 encrypted ZZV
    private void detectFormat()
    {
        format = -1;
        // Files shorter than the marker stay unknown, and read() retries detection later as the
        // download grows.
        if (!cacheFile.exists() || accessFile == null || cacheFile.length() < ZZV_HEADER_LENGTH)
            format = -1;
        else {
            try {
                accessFile.seek(0);

                byte[] unencrypt_format = new byte[ZZV_HEADER_LENGTH];
                accessFile.read(unencrypt_format, 0, ZZV_HEADER_LENGTH);
                if ("ZZV".equals(IoUtils.bytesToString(unencrypt_format)))
                    format = 1;
                else
                    format = 0;

                // Rewinds so detection leaves the file position at the start.
                accessFile.seek(0);

            } catch (IOException e) {
                // On an I/O error the format stays -1 and detection is retried on the next read.
                e.printStackTrace();
            }
        }
    }

    private boolean isTempFile(File file) {
        return file.getName().endsWith(DOWNLOAD_SUFFIX);
    }

    // 记录原始文件的长度
    private void saveContentLength(Source source) throws ProxyCacheException {
        // A completed cache needs no size record.
        if (isCompleted())
            return;

        long length = source.available();
        // Writes only a positive length that differs from the recorded one, so reopening the same
        // source does not rewrite the sidecar.
        if (length > 0 && length != readContentLength())
        {
            try {
                File recordFile = new File(cacheFile.getParentFile(), cacheFile.getName() + SIZE_SUFFIX);
                RandomAccessFile indexAccessFile = new RandomAccessFile(recordFile, "rw");
                try {
                    String lenStr = String.valueOf(length);
                    byte[] valueBuf = lenStr.getBytes("UTF-8");
                    // The sidecar is truncated first. A length of 1048576 is stored as the 7 ASCII
                    // bytes "1048576".
                    indexAccessFile.setLength(0);
                    indexAccessFile.write(valueBuf, 0, valueBuf.length);
                } finally {
                    indexAccessFile.close();
                }
            } catch (IOException e) {
                // Failures writing the sidecar are only logged, and construction still succeeds.
                e.printStackTrace();
            }
        }
    }

    /**
     * The sidecar name comes from the current cacheFile name, so this must run while cacheFile is
     * still the ".download" file, for example "abc.download.size".
     */
    private void deleteSizeRecord() throws ProxyCacheException {
        File recordFile = new File(cacheFile.getParentFile(), cacheFile.getName() + SIZE_SUFFIX);
        if (recordFile.exists())
        {
            boolean success = recordFile.delete();
            if (!success) {
                throw new ProxyCacheException("Error delete temp recordFile " + recordFile);
            }
        }
    }

    // renames the .download file to .zz and reopens it read-only
    @Override
    public synchronized void complete() throws ProxyCacheException {
        if (isCompleted()) {
            return;
        }
        // Closes the handle first so the rename works on a closed file, and reopens it read-only
        // afterwards.
        close();

        deleteSizeRecord();

        // Strips ".download" and appends ".zz", so "abc.download" becomes "abc.zz".
        String fileName = cacheFile.getName().substring(0, cacheFile.getName().length() - DOWNLOAD_SUFFIX.length()) + ZZ_SUFFIX;
        File completedFile = new File(cacheFile.getParentFile(), fileName);
        boolean renamed = cacheFile.renameTo(completedFile);
        if (!renamed) {
            throw new ProxyCacheException("Error renaming file " + cacheFile + " to " + completedFile + " for completion!");
        }
        cacheFile = completedFile;
        try {
            this.accessFile = new RandomAccessFile(cacheFile, "r");
        } catch (IOException e) {
            throw new ProxyCacheException("Error opening " + cacheFile + " as disc cache", e);
        }
    }

    @Override
    public synchronized int read(byte[] buffer, long offset, int length) throws ProxyCacheException {
        try {

            // Detection is lazy because a fresh download may not yet hold the 3 marker bytes.
            if (format == -1)
                detectFormat();

            accessFile.seek(offset);

            if (format == 1)
            {
                long seekPos = ZZV_HEADER_LENGTH + offset;
                accessFile.seek(seekPos);

                // 解码开始
                if (offset < CHUNK_SIZE)
                {
                    byte[] encrypt_para = new byte[ENCRYPTED_HEADER_LENGTH];
                    accessFile.seek(ZZV_HEADER_LENGTH);
                    accessFile.read(encrypt_para, 0, ENCRYPTED_HEADER_LENGTH);
                    accessFile.seek(ZZV_HEADER_LENGTH + ENCRYPTED_HEADER_LENGTH);

                    final byte[] chunk = new byte[CHUNK_SIZE];
                    int firstReadByte = accessFile.read(chunk, 0, CHUNK_SIZE);

                    ZZVDecrypt.decryptZZVideo(encrypt_para, chunk);

                    // Copies the decrypted bytes from offset, then reads the rest of the
                    // requested length as-is from just past the decrypted chunk.
                    int headLen = Math.min(length, firstReadByte - (int) offset);
                    // headLen is zero or negative when the offset lies at or past the bytes
                    // actually read into the chunk, as in a partial download, or when the chunk
                    // read returned -1. In that case the raw payload is read from file position 32
                    // + offset.
                    if (headLen <= 0)
                    {
                        accessFile.seek(seekPos + ENCRYPTED_HEADER_LENGTH);
                        return accessFile.read(buffer, 0, length);
                    }
                    // With offset 1000, length 100 and a full chunk, headLen is min(100, 24) = 24.
                    // Bytes 1000 to 1023 come from the decrypted chunk, then 76 raw bytes are read
                    // from file position 1056, which is payload byte 1024.
                    System.arraycopy(chunk, (int) offset, buffer, 0, headLen);

                    int rest = 0;
                    if (headLen < length)
                        rest = Math.max(accessFile.read(buffer, headLen, length - headLen), 0);

                    return headLen + rest;

                }
                else
                    accessFile.seek(seekPos + ENCRYPTED_HEADER_LENGTH);
            }

            // Plain and unknown formats, and encrypted offsets past the first chunk, are read
            // directly with no decryption.
            return accessFile.read(buffer, 0, length);
        } catch (IOException e) {
            String format = "Error reading %d bytes with offset %d from file[%d bytes] to buffer[%d bytes]";
            throw new ProxyCacheException(String.format(format, length, offset, available(), buffer.length), e);
        }
    }

    @Override
    public synchronized int available() throws ProxyCacheException {
        try {
            // This is the raw file length including any ZZV header, cast to int.
            return (int) accessFile.length();
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading length of file " + cacheFile, e);
        }
    }


    @Override
    public synchronized void append(byte[] data, int length) throws ProxyCacheException {
        try {
            if (isCompleted()) {
                throw new ProxyCacheException("Error append cache: cache file " + cacheFile + " is completed!");
            }
            // Each write goes to the end of the file, whatever position an earlier read left
            // behind.
            accessFile.seek(available());
            accessFile.write(data, 0, length);
        } catch (IOException e) {
            String format = "Error writing %d bytes to %s from buffer with size %d";
            throw new ProxyCacheException(String.format(format, length, accessFile, data.length), e);
        }
    }

    @Override
    public synchronized void close() throws ProxyCacheException {
        try {
            accessFile.close();
        } catch (IOException e) {
            throw new ProxyCacheException("Error closing file " + cacheFile, e);
        }
    }

    @Override
    public synchronized boolean isCompleted() {
        return !isTempFile(cacheFile);
    }

    public File getFile()
    {
        return cacheFile;
    }

    public int getHeaderLength()
    {
        // Encrypted files carry a 32-byte header, and all other formats carry none.
        if (format == 1)
            return ZZV_HEADER_LENGTH + ENCRYPTED_HEADER_LENGTH;
        else
            return 0;
    }

    public int getDataLength() {
        try {
            // Unknown format is counted as plain. An encrypted file of 1056 bytes reports 1024
            // data bytes.
            switch (format) {
                case 0:
                    return available();
                case 1:
                    return available() - ZZV_HEADER_LENGTH - ENCRYPTED_HEADER_LENGTH;
                default:
                    return available();
            }
        } catch (ProxyCacheException e) {
            // If the length cannot be read, the data length falls back to 0.
            e.printStackTrace();
            return 0;
        }
    }

    public long readContentLength() {
        File recordFile = new File(cacheFile.getParentFile(), cacheFile.getName() + SIZE_SUFFIX);
        // -1 means no size is known: the sidecar is absent, unreadable or not a number.
        if (!recordFile.exists())
            return -1;
        long rst = -1;
        try {
            RandomAccessFile indexAccessFile = new RandomAccessFile(recordFile, "r");
            int byteLen = (int)recordFile.length();
            byte buffer[] = new byte[byteLen];
            try {
                indexAccessFile.read(buffer, 0, byteLen);
            } finally {
                indexAccessFile.close();
            }

            rst = Long.valueOf(IoUtils.bytesToString(buffer));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
        }

        return rst;
    }
}
