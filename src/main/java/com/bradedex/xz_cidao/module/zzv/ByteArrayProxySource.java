/*
 * Serves an in-memory byte array through the Source interface. open starts a fresh stream skipped
 * to the offset, read pulls from that stream, and available always reports the full array length
 * whatever the offset.
 */
package com.bradedex.xz_cidao.module.zzv;

import java.io.ByteArrayInputStream;

public class ByteArrayProxySource implements Source {

    private final byte[] data;
    private ByteArrayInputStream stream;

    public ByteArrayProxySource(byte[] data)
    {
        this.data = data;
    }

    @Override
    public void open(int offset) throws ProxyCacheException {
            stream = new ByteArrayInputStream(data);
            stream.skip(offset);
    }

    @Override
    public int read(byte[] buffer) throws ProxyCacheException {
        return stream.read(buffer, 0, buffer.length);
    }

    @Override
    public int available() throws ProxyCacheException {
        return data.length;
    }

    @Override
    public void close() throws ProxyCacheException {

    }
}
