package app.location;

/**
 * Location provider that is started with a request and reports fixes through a ResultRelay until
 * stopped.
 */
public interface LocationSource {
    void start(LocationRequest locationRequest, ResultRelay listener);
    void stop();
}
