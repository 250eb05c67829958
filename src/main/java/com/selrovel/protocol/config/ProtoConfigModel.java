package com.selrovel.protocol.config;

/** Protocol settings the server hands out: the flow limits, in requests per second. */
public class ProtoConfigModel {

    public int masterLimit;
    public int slaverLimit;
    public String version;
}
