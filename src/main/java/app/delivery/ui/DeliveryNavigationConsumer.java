package app.delivery.ui;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationService;


import java.util.function.Consumer;

// One consumer class for two callbacks of the activity, chosen by [kind].
public final class DeliveryNavigationConsumer implements Consumer {
    private final DeliveryNavigationActivity activity;
    private final int kind;

    /**
     * Runs this accept first, then the given consumer.
     */
    public final Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    public DeliveryNavigationConsumer(DeliveryNavigationActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object value) {
        DeliveryNavigationActivity target = this.activity;
        // Kind 0 expects a NavigationEvent; any other kind expects a Boolean, and a value of
        // the wrong type throws a ClassCastException.
        switch (kind) {
            case 0:
                NavigationEvent state = (NavigationEvent) value;
                DeliveryNavigationService service = target.navigationService;
                // Forwards only while a service exists and its current parameters are for the same
                // task; otherwise the value is dropped.
                if (service != null && target.naviParams.sameTask(service.currentParams)) {
                    target.notifyReceiver(state.code, state.message);
                    return;
                }

                return;
            default:
                // A null value throws when unboxed.
                boolean enabled = (Boolean) value;
                target.recenter(enabled);
                return;
        }
    }
}
