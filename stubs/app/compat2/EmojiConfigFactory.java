// Stand-in for androidx.emoji2.text.DefaultEmojiCompatConfig (renamed app.compat2.EmojiConfigFactory):
// create(context) looks for an installed emoji font provider (a content provider answering the
// androidx.content.action.LOAD_EMOJI_FONT intent from a system app) and gives its config, or null.
package app.compat2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import androidx.emoji2.text.q_2;
import androidx.emoji2.text.r_2;

public final class EmojiConfigFactory {
    private EmojiConfigFactory() {
    }

    public static r_2 create(Context context) {
        for (ResolveInfo info : context.getPackageManager().queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)) {
            if (info.providerInfo != null && info.providerInfo.applicationInfo != null
                    && (info.providerInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return new r_2(new q_2());
            }
        }
        return null;
    }
}
