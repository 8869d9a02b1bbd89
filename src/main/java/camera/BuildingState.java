package camera;

/** The delivery page's overlay controller slot (DeliveryNavigationActivity.overlayController); nothing reads it. */
public final class BuildingState {
}
