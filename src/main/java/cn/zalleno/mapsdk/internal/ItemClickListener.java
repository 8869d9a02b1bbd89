/*
 * Click handler that switches the adapter to the language code stored at this item's position in
 * languageCodes.
 */
package cn.zalleno.mapsdk.internal;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final LanguageNameInputView adapter;
    public final int position;

    public ItemClickListener(LanguageNameInputView adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        adapter.switchLanguage(adapter.languageCodes[position]);
    }
}
