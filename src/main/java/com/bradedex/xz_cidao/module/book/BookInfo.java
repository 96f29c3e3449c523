/*
 * Plain data holder that pairs a name with a list of integer page ids, with public fields and
 * accessors that just read or replace them.
 */
package com.bradedex.xz_cidao.module.book;

import java.util.List;

public class BookInfo {
     public String name;
     public List<Integer> pageIds;

    public String getName() {
        return name;
    }

    public List<Integer> getPageIds() {
        return pageIds;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPageIds(List<Integer> pageIds) {
        this.pageIds = pageIds;
    }
}
