/*
 * Builds a header with a label and a three-button language switcher above a supplied EditText, and
 * keeps one name per language code in namesByLanguage. The EditText always shows the entry for
 * currentLanguage. A TextWatcher writes typed text back into the map, while load and
 * switchLanguage set the text with suppressListener raised so the watcher skips that change.
 * toJson copies the visible text into the map and returns only trimmed, non-blank names;
 * isNameEmpty and pickDefaultLanguage both read its result. load seeds the map from stored JSON or
 * from one legacy name.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏地点名称多语言输入。三种语言隔离存储。
 */
public final class LanguageNameInputView extends LinearLayout {
    public final EditText nameInput;
    public final TextView nameLabel;
    /**
     * Indexed in step with languageCodes: button i selects languageCodes[i], so both arrays need
     * the same length and order.
     */
    public final Button[] languageButtons = new Button[3];
    /**
     * Holds the last known text for each code, including blank or whitespace-only entries; toJson
     * filters those out.
     */
    public final LinkedHashMap<String, String> namesByLanguage = new LinkedHashMap<>();
    public final String[] languageCodes = {"zh-CN", "en-US", "my-MM"};
    /**
     * The language whose text is in nameInput; load and the buttons set it only to a value from
     * languageCodes.
     */
    public String currentLanguage = "zh-CN";
    /**
     * Preferred result of pickDefaultLanguage and the slot for a legacy single name; load falls
     * back to zh-CN for an unknown code.
     */
    public String defaultLanguage = "zh-CN";
    /**
     * Raised while code sets nameInput's text, so the watcher does not write that change into
     * namesByLanguage.
     */
    public boolean suppressListener;

    public LanguageNameInputView(Context context, EditText nameInput) {
        super(context);
        this.nameInput = nameInput;
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        nameLabel = MapUtils.createLabel(context, MapRouteUtils.localize(context, "名称"), 13, 0xff748398, true);
        header.addView(nameLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        LinearLayout languageRow = new LinearLayout(context);
        languageRow.setTag("collection-input-language");
        languageRow.setPadding(dp(3), dp(3), dp(3), dp(3));
        languageRow.setBackground(MapUtils.roundedBackground(context, 0xfff3f6fa, 9, 0));
        String[] labels = {"中文", "English", "မြန်မာ"};
        for (int index = 0; index < labels.length; index++) {
            Button button = new Button(context);
            MapUtils.styleButton(button, false);
            button.setText(labels[index]);
            app.compat.AndroidCompatHelpers.setAutoSizeTextTypeDefault(button);
            button.setTextSize(11);
            button.setPadding(dp(3), 0, dp(3), 0);
            button.setTag("collection-language-" + languageCodes[index]);
            button.setContentDescription(MapRouteUtils.localize(context, "录入语言") + " " + labels[index]);
            // Copied into an effectively final local so each lambda captures its own index.
            final int currentIndex = index;
            button.setOnClickListener(view -> switchLanguage(languageCodes[currentIndex]));
            languageButtons[index] = button;
            languageRow.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        header.addView(languageRow, new LayoutParams(dp(162), dp(30)));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, dp(30)));

        nameInput.setTag("collection-name-input");
        MapUtils.styleEditText(nameInput);
        LayoutParams inputParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(44));
        inputParams.topMargin = dp(4);
        addView(nameInput, inputParams);
        // Caps the name at 200 characters.
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        nameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence value, int start, int before, int count) {
            }

            // Stores each user edit under the language on screen, so switching languages keeps
            // text that was never explicitly saved.
            public void afterTextChanged(Editable value) {
                if (!suppressListener) {
                    namesByLanguage.put(currentLanguage, value.toString());
                }
            }
        });
        // Highlights zh-CN at first, matching the initial currentLanguage.
        refreshLanguageButtons();
    }

    /**
     * Whitespace-only input counts as empty because toJson trims. The call also copies the visible
     * text into the map.
     */
    public final boolean isNameEmpty() {
        return toJson().length() == 0;
    }

    public final void setInputsEnabled(boolean enabled) {
        nameInput.setEnabled(enabled);
        for (Button button : languageButtons) {
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    public final JSONObject toJson() {
        // Copies the on-screen text into the map first, so the result includes it even when the
        // watcher skipped the last change.
        namesByLanguage.put(currentLanguage, nameInput.getText().toString());
        JSONObject value = new JSONObject();
        try {
            for (String code : languageCodes) {
                // Absent and blank languages are left out; for example, zh-CN " Park " and en-US "
                // " yield only {"zh-CN":"Park"}.
                String text = namesByLanguage.getOrDefault(code, "").trim();
                if (!text.isEmpty()) {
                    value.put(code, text);
                }
            }
        } catch (JSONException error) {
            // Rethrows the checked exception unchecked, so callers need no try block.
            throw new IllegalStateException(error);
        }
        return value;
    }

    /**
     * Order of preference: defaultLanguage if it has text, then the on-screen language, then the
     * first filled code in languageCodes order, and finally defaultLanguage even when nothing is
     * filled. Example: with default zh-CN empty, current my-MM empty and en-US filled, the result
     * is en-US.
     */
    public final String pickDefaultLanguage() {
        JSONObject value = toJson();
        if (value.has(defaultLanguage)) {
            return defaultLanguage;
        }
        if (value.has(currentLanguage)) {
            return currentLanguage;
        }
        for (String code : languageCodes) {
            if (value.has(code)) {
                return code;
            }
        }
        return defaultLanguage;
    }

    public final void load(String defaultCode, String currentCode, String legacyName, JSONObject names) {
        // Removes every earlier entry, so languages that are missing from the input end up empty.
        namesByLanguage.clear();
        this.defaultLanguage = Arrays.asList(languageCodes).contains(defaultCode) ? defaultCode : "zh-CN";
        // A names object takes priority and keys outside languageCodes are ignored. legacyName is
        // used only when names is null, and it is stored under the already resolved
        // defaultLanguage.
        if (names != null) {
            for (String code : languageCodes) {
                if (names.has(code)) {
                    namesByLanguage.put(code, names.optString(code));
                }
            }
        } else if (legacyName != null && !legacyName.isEmpty()) {
            namesByLanguage.put(defaultLanguage, legacyName);
        }
        // A null or unknown currentCode opens on the default language.
        currentLanguage = Arrays.asList(languageCodes).contains(currentCode) ? currentCode : defaultLanguage;
        suppressListener = true;
        nameInput.setText(namesByLanguage.getOrDefault(currentLanguage, ""));
        suppressListener = false;
        refreshLanguageButtons();
    }

    public final void switchLanguage(String language) {
        // Clicking the button that is already selected only refreshes the highlight.
        if (!language.equals(currentLanguage)) {
            // Saves the outgoing language's text before currentLanguage changes; doing it after
            // the switch would file the text under the new code.
            namesByLanguage.put(currentLanguage, nameInput.getText().toString());
            currentLanguage = language;
            suppressListener = true;
            nameInput.setText(namesByLanguage.getOrDefault(language, ""));
            // Puts the cursor at the end of the loaded text.
            nameInput.setSelection(nameInput.length());
            suppressListener = false;
        }
        refreshLanguageButtons();
    }

    public final void setLabel(String localizedLabel) {
        nameLabel.setText(localizedLabel);
    }

    /**
     * The selected button gets blue text on a white rounded background, and the others get grey
     * text on a transparent one.
     */
    public final void refreshLanguageButtons() {
        for (int index = 0; index < languageButtons.length; index++) {
            boolean selected = currentLanguage.equals(languageCodes[index]);
            languageButtons[index].setSelected(selected);
            languageButtons[index].setTextColor(selected ? 0xff246fe5 : 0xff748398);
            languageButtons[index].setBackground(MapUtils.roundedBackground(getContext(), selected ? 0xffffffff : Color.TRANSPARENT, 7, 0));
        }
    }

    public final int dp(int value) {
        return MapUtils.dpToPx(getContext(), value);
    }
}
