// Stand-in for androidx.core.content.res.FontResourcesParserCompat (renamed rescompat.FontXmlParser):
// reads a <font-family> XML resource into the fonts it lists.
package rescompat;

import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class FontXmlParser {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String APP = "http://schemas.android.com/apk/res-auto";

    private FontXmlParser() {
    }

    /** One font of a family: its font resource, weight and italic flag. */
    public static final class FontEntry {
        public final int resourceId;
        public final int weight;
        public final boolean italic;

        public FontEntry(int resourceId, int weight, boolean italic) {
            this.resourceId = resourceId;
            this.weight = weight;
            this.italic = italic;
        }
    }

    /** The fonts of one family; null from parse when the XML is no font family. */
    public static final class FamilyEntry {
        public final List<FontEntry> fonts = new ArrayList<>();
    }

    /**
     * This stub never uses the resources argument and reads attributes straight off the parser;
     * the androidx parser resolves them through the resources. The androidx parser also returns a
     * provider entry for downloadable-font families, which this stub never does.
     */
    public static FamilyEntry parse(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        if (type != XmlPullParser.START_TAG || !"font-family".equals(parser.getName())) return null;
        FamilyEntry family = new FamilyEntry();
        int depth = parser.getDepth();
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (type != XmlPullParser.START_TAG || !"font".equals(parser.getName())) continue;
            int font = resourceAttribute(parser, "font");
            if (font == 0) continue;
            String weight = attribute(parser, "fontWeight");
            String style = attribute(parser, "fontStyle");
            family.fonts.add(new FontEntry(font, weight == null ? 400 : Integer.parseInt(weight),
                    "italic".equals(style) || "1".equals(style)));
        }
        return family;
    }

    private static String attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(ANDROID, name);
        return value != null ? value : parser.getAttributeValue(APP, name);
    }

    private static int resourceAttribute(XmlPullParser parser, String name) {
        String value = attribute(parser, name);
        // Compiled XML gives resource references as "@<decimal id>".
        return value != null && value.startsWith("@") ? Integer.parseInt(value.substring(1)) : 0;
    }
}
