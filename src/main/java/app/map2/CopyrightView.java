package app.map2;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import app.compat2.MapUtils;
import app.storage.NavInstructions;

/**
 * Small copyright label shown on the map.
 */
public final class CopyrightView extends TextView {
  public CopyrightView(Context context, String language) {
    super(context);
    setTag("zalleno-map-copyright");
    setLanguage(language);
    setTextSize(10);
    // Padding, minimum height and elevation are given in dp and turned into pixels with the
    // display density, so 6 dp becomes 18 px at density 3.
    float density = getResources().getDisplayMetrics().density;
    int horizontalPadding = Math.round(6 * density);
    int verticalPadding = Math.round(2 * density);
    setPadding(horizontalPadding, verticalPadding,
        horizontalPadding, verticalPadding);
    setGravity(Gravity.CENTER);
    setMinHeight(Math.round(24 * density));
    setElevation(3 * density);
    setSingleLine(true);
    applyTheme(MapUtils.isLightTheme(context));
  }

  public static String copyrightText(String language) {
    String localeTag = NavInstructions.resolveLanguage(language);
    String name;
    // Two resolved tags share one Latin name, and every other tag falls through to the escaped
    // name.
    if ("en-US".equals(localeTag)) {
      name = "Nimbus Go";
    } else if ("my-MM".equals(localeTag)) {
      name = "Nimbus Go";
    } else {
      name = "\u4e91\u8def";
    }
    return '\u00a9' + " " + name;
  }

  public final void applyTheme(boolean lightTheme) {
    setTextColor(lightTheme ? 0xFFD0DCEB : 0xFF455A70);
    setBackgroundColor(lightTheme ? 0xDD182A3B : 0xDDFFFFFF);
  }

  public void setLanguage(String language) {
    setText(copyrightText(language));
    setContentDescription(getText());
  }
}
