/*
 * A subtype of ProxyCacheException with the same three constructors, so callers can catch it apart
 * from other cache failures.
 */
package com.bradedex.xz_cidao.module.zzv;

public class InterruptedProxyCacheException extends ProxyCacheException {

    public InterruptedProxyCacheException(String message) {
        super(message);
    }

    public InterruptedProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public InterruptedProxyCacheException(Throwable cause) {
        super(cause);
    }
}
