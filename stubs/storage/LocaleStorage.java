// Stand-in for androidx.appcompat.app.AppLocalesStorageHelper (renamed storage.LocaleStorage):
// readLocaleTag reads the app locales that AppCompat stored in its record file, "" when none.
package storage;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;

public final class LocaleStorage {
    public static final String RECORD_FILE = "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file";

    private LocaleStorage() {
    }

    public static String readLocaleTag(Context context) {
        try (FileInputStream in = context.openFileInput(RECORD_FILE)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "locales".equals(parser.getName())) {
                    String tags = parser.getAttributeValue(null, "application_locales");
                    return tags == null ? "" : tags;
                }
            }
        } catch (Exception noRecord) {
            // No record file (or an unreadable one) means no stored locales.
        }
        return "";
    }
}
