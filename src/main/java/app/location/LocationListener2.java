package app.location;

/**
 * Callback interface that receives a single LocationFix.
 */
public interface LocationListener2 {
    void onLocation(LocationFix fix);
}
