package com.quaberio.app.data;

import java.io.IOException;

/**
 * A panel answered but with a non-success HTTP status. Carries the status so
 * callers can classify the failure.
 */
public final class PanelHttpException extends IOException {
    private final int code;

    public PanelHttpException(int code)
    {
        // Message embeds the status, e.g. 404 gives "Server HTTP 404".
        super("Server HTTP " + code);
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
