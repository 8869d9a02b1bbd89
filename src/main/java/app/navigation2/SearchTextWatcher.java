/*
 * On each text change, shows the clear button only when the text is non-empty and passes the text
 * to the fragment's scheduleSearch with 180.
 */
package app.navigation2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import app.navigation.NavigationHelper;

public final class SearchTextWatcher implements TextWatcher {
    public final NavigationFragment owner;
    public final ImageView clearButton;

    public SearchTextWatcher(NavigationFragment mapFragment, ImageView imageView) {
        this.owner = mapFragment;
        this.clearButton = imageView;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        int i;
        ImageView imageView = this.clearButton;
        // 8 is GONE and 0 is VISIBLE, so an empty field hides the button without keeping its
        // space.
        if (charSequence.length() == 0) {
            i = 8;
        } else {
            i = 0;
        }
        imageView.setVisibility(i);
        NavigationHelper[] navigationHelperArr = NavigationFragment.POI_CATEGORIES;
        long j = 180;
        this.owner.scheduleSearch(j, charSequence.toString());
    }
}
