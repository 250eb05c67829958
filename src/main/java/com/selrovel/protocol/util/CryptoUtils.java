package com.selrovel.protocol.util;

import java.util.List;

/** Holds the server public keys the extension names. */
public class CryptoUtils {

    public static List<String> pubkeys;
}
