package app.location;

/**
 * Names the categories of failure a location request can report.
 */
public enum ErrorCode {
    PERMISSION_DENIED, PROVIDER_DISABLED, TIMEOUT, SOURCE_FAILURE, STOPPED, PRIVACY_DENIED, ACCURACY_INSUFFICIENT, UNKNOWN
}
