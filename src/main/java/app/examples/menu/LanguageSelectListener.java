/*
 * Saves a newly selected language tag to the activity's private preferences and recreates the
 * activity so it restarts with that choice.
 */
package app.examples.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import cn.zalleno.examples.general.MainActivity;

public final class LanguageSelectListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final String[] languages;

    public LanguageSelectListener(MainActivity activity, String[] languages) {
        this.activity = activity;
        this.languages = languages;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = this.activity;
        String selected = activity.language;
        String[] languages = this.languages;
        // Only a tag different from activity.language is saved; selecting the current one leaves
        // preferences and the activity untouched.
        if (!selected.equals(languages[position])) {
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            String tag = languages[position];
            // apply() commits the edit asynchronously; recreate() follows right after.
            prefs.edit().putString("language", tag).apply();
            activity.recreate();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
