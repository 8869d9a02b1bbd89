// Stand-in for androidx.profileinstaller.ProfileInstallReceiver (AndroidX ProfileInstaller): the
// receiver whose result code the install diagnostics set. There is no ART profile to install on
// this host, so a broadcast does nothing.
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfileInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
