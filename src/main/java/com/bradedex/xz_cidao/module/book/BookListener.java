/*
 * Two-method callback that signals a load and a close.
 */
package com.bradedex.xz_cidao.module.book;

public interface BookListener {
     void onLoad();
     void onClose();
}
