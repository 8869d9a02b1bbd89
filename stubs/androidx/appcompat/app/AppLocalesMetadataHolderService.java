// Stand-in for androidx.appcompat.app.AppLocalesMetadataHolderService (AndroidX AppCompat): a
// disabled service that only carries the app's locale settings as manifest meta-data; its enabled
// state records that the stored locales were handed to the platform. It cannot be bound.
package androidx.appcompat.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class AppLocalesMetadataHolderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
