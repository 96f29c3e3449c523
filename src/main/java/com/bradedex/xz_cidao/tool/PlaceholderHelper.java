/*
 * Declares an empty public class with no members or behavior.
 */
package com.bradedex.xz_cidao.tool;

public class PlaceholderHelper {
}
