/*
 * Error carrying the client's numeric status code, a string error code, the request id, the HTTP
 * status (0 if none) and Retry-After milliseconds (-1 if none). Two checks separate
 * dataset-version errors from plain token rejection.
 */
package app.maps.core;

public final class ServiceException extends Exception {
        public final int statusCode;
        public final String errorCode;
        public final String requestId;
        public final int httpStatus;
        public final long retryAfterMillis;

        public ServiceException(int statusCode, String errorCode, String message, String requestId) {
            this(statusCode, errorCode, message, requestId, 0, -1);
        }

        public ServiceException(int statusCode, String errorCode, String message, String requestId, int httpStatus, long retryAfterMillis) {
            super(message);
            this.statusCode = statusCode;
            this.errorCode = errorCode;
            this.requestId = requestId;
            this.httpStatus = httpStatus;
            this.retryAfterMillis = retryAfterMillis;
        }
        /**
         * Dataset-version codes share status 2002 with token rejection but are excluded here, so
         * they do not trigger a token retry.
         */
        public final boolean isTokenRejected() {
            return statusCode == 2002
                    && !"DATASET_VERSION_DENIED".equals(errorCode)
                    && !"DATASET_VERSION_NOT_FOUND".equals(errorCode);
        }
        /**
         * A dataset-version denial makes results cached under the old version stale.
         */
        public final boolean requiresCacheReset() {
            return "DATASET_VERSION_DENIED".equals(errorCode) || "DATASET_VERSION_NOT_FOUND".equals(errorCode);
        }
    }
