/*
 * Null-tolerant test that a list holds at least one element.
 */
package com.bradedex.xz_cidao.module.expandtabview.filter.util;

import java.util.List;

public class FilterUtils {

    public static boolean hasItems(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
