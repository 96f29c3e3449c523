/*
 * Checks whether a given integer code is exactly nine.
 */
package app.data;

public class Codes {
    public static boolean isCodeNine(int code) {
        return code == 9;
    }
}
