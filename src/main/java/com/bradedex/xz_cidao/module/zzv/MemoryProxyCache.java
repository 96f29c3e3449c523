/*
 * Keeps the cached bytes in one volatile array. append replaces that array with a grown copy, so a
 * reader sees either the old array or the new one. Completion is only a flag, and close does
 * nothing.
 */
package com.bradedex.xz_cidao.module.zzv;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * {@link ProxyCache} that uses a byte array for storing data.
 *
 */
public class MemoryProxyCache implements ProxyCache {

    private volatile byte[] data;
    private volatile boolean completed;

    public MemoryProxyCache() {
        this(new byte[0]);
    }

    public MemoryProxyCache(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public int read(byte[] buffer, long offset, int length) throws ProxyCacheException {
        // Reading at or past the end returns -1, so a 10-byte cache read at offset 10 reports end
        // of data.
        if (offset >= data.length) {
            return -1;
        }
        if (offset > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Too long offset for memory cache " + offset);
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        stream.skip(offset);
        return stream.read(buffer, 0, length);
    }

    @Override
    public int available() throws ProxyCacheException {
        return data.length;
    }

    @Override
    public void append(byte[] newData, int length) throws ProxyCacheException {
        Preconditions.checkNotNull(data);
        Preconditions.checkArgument(length >= 0 && length <= newData.length);
        // Appending 4 bytes to a 10-byte cache copies into a new 14-byte array, and the new bytes
        // fill positions 10 to 13.
        byte[] appendedData = Arrays.copyOf(data, data.length + length);
        System.arraycopy(newData, 0, appendedData, data.length, length);
        data = appendedData;
    }

    @Override
    public void complete() {
        completed = true;
    }

    @Override
    public void close() throws ProxyCacheException {
        // do nothing
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

}
