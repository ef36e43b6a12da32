package com.renvafen.ilbas2;

/**
 * The answer to a RemoteRequest: the text the server sent with status 200 OK.
 */
public class RemoteResponse {
    public final String body;

    public RemoteResponse(String body) {
        this.body = body;
    }
}
