package com.selrovel.protocol.config;

/** The JSON payload of a successful auth response. */
public class DeliveryRegModel {

    /** A ProtoConfigModel as JSON bytes (base64 in the payload's JSON). */
    public byte[] protoConfig;
}
