/*
 * Process-wide mutable record of the current book's name, path, page index, page count and last
 * page, reached through getInstance. Strings start empty and the numbers start at zero, and all
 * fields are public, so setters and direct writes both work.
 */
package com.bradedex.xz_cidao.module.book;

public class BookState {

  public String bookName="";
  public String bookPath="";
  public int pageIndex=0;
  public int pageCount=0;
  public int lastPage=0;

  private static volatile BookState instance = null;
  private BookState(){

  }

  /**
   * Double-checked locking: the volatile field makes the lazily built instance visible to other
   * threads, and the second null check inside the lock stops two racing callers from each creating
   * one.
   */
  public static BookState getInstance(){
    if ( instance== null){
      synchronized(BookState.class){
        if ( instance == null ){
          instance = new BookState();
        }
      }
    }
    return instance;
  }

  public String getBookName() {
    return bookName;
  }

  public int getLastPage(){
    return lastPage;
  }

  public String getBookPath() {
    return bookPath;
  }

  public int getPageIndex() {
    return pageIndex;
  }

  public int getPageCount() {
    return pageCount;
  }

  public void setBookName(String bookName) {
    this.bookName = bookName;
  }

  public void setLastPage(int lastPage){
    this.lastPage =lastPage;
  }

  public void setBookPath(String bookPath) {
    this.bookPath = bookPath;
  }

  public void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  public void setPageCount(int pageCount) {
    this.pageCount = pageCount;
  }
}
