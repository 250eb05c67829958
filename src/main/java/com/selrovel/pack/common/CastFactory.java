package com.selrovel.pack.common;

/** Hands out the Cast for a name; JsonCast is the only one there is. */
public class CastFactory {

    private static final Cast JSON_CAST = new JsonCast();

    public static Cast getCast(String name) {
        return JSON_CAST;
    }
}
