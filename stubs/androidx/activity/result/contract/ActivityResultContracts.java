// Stand-in for androidx.activity.result.contract.ActivityResultContracts (AndroidX Activity); the
// contracts extend app.contract.ResultContract, the code's own copy of ActivityResultContract.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.contract.ResultContract;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class ActivityResultContracts {
    private ActivityResultContracts() {
    }

    /** Picks documents of the given MIME types (a String[]); the result is the picked Uris as a List. */
    public static class OpenMultipleDocuments extends ResultContract {
        @Override
        public Intent createIntent(Context context, Object input) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .putExtra(Intent.EXTRA_MIME_TYPES, (String[]) input)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    .setType("*/*");
        }

        @Override
        public Object parseResult(Intent intent, int resultCode) {
            LinkedHashSet<Uri> uris = new LinkedHashSet<>();
            if (resultCode == Activity.RESULT_OK && intent != null) {
                if (intent.getData() != null) uris.add(intent.getData());
                ClipData clip = intent.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        Uri uri = clip.getItemAt(i).getUri();
                        if (uri != null) uris.add(uri);
                    }
                }
            }
            return new ArrayList<>(uris);
        }
    }
}
