package com.bradedex.xz_cidao.module.zzv;

/**
 * Source of the data that a proxy cache stores: opened at an offset, then read in pieces.
 */
public interface Source {

    /**
     * Opens the source for reading from offset.
     */
    void open(int offset) throws ProxyCacheException;

    /**
     * Reads into buffer; returns the number of bytes read, or -1 at the end.
     */
    int read(byte[] buffer) throws ProxyCacheException;

    /**
     * Length of the whole source in bytes, or -1 when unknown.
     */
    int available() throws ProxyCacheException;

    void close() throws ProxyCacheException;
}
