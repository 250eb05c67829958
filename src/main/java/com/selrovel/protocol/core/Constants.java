package com.selrovel.protocol.core;

public class Constants {

    /**
     * Response statuses. Codes below 600 come from the server; 600 and up are made by the client
     * for requests that never got an answer.
     */
    public enum Status {
        OK(200),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        FORBIDDEN(403),
        NOT_FOUND(404),
        REQUEST_TIMEOUT(408),
        INTERNAL_SERVER_ERROR(500),
        TRY_LATER(503),
        NETWORK_BROKEN(600),
        REQUEST_CANCELLED(601);

        public final int code;

        Status(int code) {
            this.code = code;
        }

        /** The status of a code; an unknown one maps to its class (2xx OK, 4xx BAD_REQUEST, else 500). */
        public static Status of(int code) {
            for (Status s : values()) {
                if (s.code == code) {
                    return s;
                }
            }
            return code >= 200 && code < 300 ? OK : code >= 400 && code < 500 ? BAD_REQUEST : INTERNAL_SERVER_ERROR;
        }
    }
}
