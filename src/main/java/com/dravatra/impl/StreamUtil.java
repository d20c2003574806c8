/*
 * Closes each given stream, skipping nulls and ignoring any failure to close, so one failing
 * stream does not stop the rest.
 */
package com.dravatra.impl;

import java.io.Closeable;

final class StreamUtil {
    private StreamUtil() {}

    static void closeQuietly(Closeable... streams) {
        for (Closeable stream : streams) {
            if (stream == null) continue;
            try {
                stream.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
