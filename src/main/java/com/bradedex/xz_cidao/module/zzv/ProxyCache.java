package com.bradedex.xz_cidao.module.zzv;

/**
 * Simple contract for cache for any purpose.
 *
 */
public interface ProxyCache {

    /**
     * Reads cache from specified position to buffer.
     *
     * @param buffer result buffer.
     * @param offset offset in cache from which data should be read.
     * @param length size of buffer. Maybe less than returned by next call.
     * @return size of data actually read.
     * @throws ProxyCacheException if can't read data.
     */
    int read(byte[] buffer, long offset, int length) throws ProxyCacheException;

    /**
     * Returns size of available for using data.
     *
     * @throws ProxyCacheException if can't read length.
     */
    int available() throws ProxyCacheException;

    /**
     * Appends specified byte array to cache.
     *
     * @param data new data.
     * @throws ProxyCacheException if can't append specified data.
     */
    void append(byte[] data, int length) throws ProxyCacheException;

    /**
     * Should called when proxy cache fully completed to cache specified data and don't wait any more data.
     *
     * @throws ProxyCacheException if can't complete cache.
     */
    void complete() throws ProxyCacheException;

    /**
     * Closes any {@link ProxyCache}. {@link ProxyCache} is no longer usable after calling this method.
     */
    void close() throws ProxyCacheException;

    /**
     * Checks cache is completed.
     *
     * @return <b>true</b> if cache is completed and not require appending any more data.
     */
    boolean isCompleted();
}
