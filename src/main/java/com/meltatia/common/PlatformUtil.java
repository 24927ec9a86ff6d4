/*
 * Holds static helpers only; randomUUID returns a new random UUID.
 */
package com.meltatia.common;

import java.util.UUID;

public final class PlatformUtil {

    private PlatformUtil() {
    }

    public static UUID randomUUID() {
        return UUID.randomUUID();
    }
}
