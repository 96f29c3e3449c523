/*
 * Single-method callback that hands over a BookState when a book is selected.
 */
package com.bradedex.xz_cidao.module.book;

public interface BookSelectListener {
     void onBookSelected(BookState bookState);
}
