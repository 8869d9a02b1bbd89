/*
 * An IOException that carries an HTTP status code; isClientError is true only for 400, 413 and
 * 422, not for other 4xx codes.
 */
package cn.zalleno.mapsdk.internal;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public final boolean isClientError() {
        return statusCode == 400
                || statusCode == 413
                || statusCode == 422;
    }
}
