/*
 * The checked exception thrown by the caches here, carrying a message, a cause, or both.
 */
package com.bradedex.xz_cidao.module.zzv;

public class ProxyCacheException extends Exception {

    public ProxyCacheException(String message) {
        super(message);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProxyCacheException(Throwable cause) {
        super(cause);
    }
}
