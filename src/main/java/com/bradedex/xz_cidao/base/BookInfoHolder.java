package com.bradedex.xz_cidao.base;

import com.bradedex.xz_cidao.module.BookInfo;

/**
 * Builds one BookInfo on first access and loads the current book into it. After clearInstance, the
 * next getInstance builds a new BookInfo and loads the book again.
 */
public class BookInfoHolder {
    private static BookInfo instance;


    public static BookInfo getInstance() {
        if (instance == null) {
            instance = new BookInfo();
            instance.loadCurrentBook();
        }
        return instance;
    }


    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }
}
