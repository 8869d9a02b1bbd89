/*
 * Applies a fixed action to each accepted value by kind: kinds 0 and 3 enable a Button, kinds 1
 * and 2 disable one, and any other kind closes a FeatureSnapshot. The value must have the type its
 * kind expects.
 */
package app.examples.menu;

import app.map.FeatureSnapshot;

import android.widget.Button;


import java.util.function.Consumer;

public final class ViewStateConsumer implements Consumer {
    public final int kind;

    public ViewStateConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0: {
                Button button = (Button) value;
                button.setEnabled(true);
                break;
            }
            case 1: {
                Button button = (Button) value;
                button.setEnabled(false);
                break;
            }
            case 2: {
                Button button = (Button) value;
                button.setEnabled(false);
                break;
            }
            case 3: {
                Button button = (Button) value;
                button.setEnabled(true);
                break;
            }
            default: {
                FeatureSnapshot snapshot = (FeatureSnapshot) value;
                // Any kind above 3 closes the snapshot; a Button passed here would throw
                // ClassCastException.
                snapshot.close();
                break;
            }
        }
    }

    @Override
    public final Consumer andThen(Consumer consumer) {
        int kind = this.kind;
        // Composition is the default Consumer.andThen: this consumer runs first, then the given
        // one.
        return Consumer.super.andThen(consumer);
    }
}
