/*
 * Throws IllegalArgumentException with String.valueOf(msg) as its message when ok is false.
 */
package com.selrovel.protocol.util;

class Preconditions {

    static void checkArgument(boolean ok, Object msg) {
        if (!ok) {
            throw new IllegalArgumentException(String.valueOf(msg));
        }
    }
}
