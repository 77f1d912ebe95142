/*
 * An IOException that also carries a numeric code and whether the failed call may be retried, both
 * fixed at construction.
 */
package app.ui;

import java.io.IOException;

public final class ApiException extends IOException {
    public final int code;
    public final boolean retryable;

    public ApiException(String msg, boolean retryable, int code) {
        super(msg);
        this.code = code;
        this.retryable = retryable;
    }
}
