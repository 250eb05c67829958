package com.selrovel.protocol.core;

public class Response extends Message {

    private final int code;

    /** A response with that status code and no id (the client's own answer). */
    public Response(int code) {
        this.code = code;
    }

    /** The builder of a local response to req: same id, status s. */
    public static Builder response(Request req, Constants.Status s) {
        return new Builder(req, s);
    }

    public int code() {
        return code;
    }

    public Constants.Status status() {
        return Constants.Status.of(code);
    }

    @Override
    public String startLine() {
        return String.valueOf(code);
    }

    public static class Builder {
        private final Response response;

        Builder(Request req, Constants.Status s) {
            response = new Response(s.code);
            response.setMessageID(new MessageID(req.getId(), 0));
        }

        public Builder payload(byte[] payload) {
            response.payload(payload);
            return this;
        }

        public Response build() {
            return response;
        }
    }
}
