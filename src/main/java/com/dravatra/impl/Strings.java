/*
 * Stand-in for the SDK's hidden-string table, whose data is not in this source. get yields no
 * text for any index; the code around each call falls back when it fails.
 */
package com.dravatra.impl;

final class Strings {
    private Strings() {}

    static String get(int index) {
        return null;
    }
}
