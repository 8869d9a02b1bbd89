/*
 * Builds executor threads whose name, daemon flag and wrapping depend on the integer kind fixed at
 * construction. Each newThread call switches on that kind. Some kinds wrap the runnable in a
 * PriorityRunnable with a level from 0 to 5, some return daemon threads through daemonThread, and
 * the rest return a plain named thread. Kinds outside 0–16 fall through to the offline-map branch.
 */
package app.navigation2;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import app.navigation.NavigationHelper;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
	/**
	 * Fixed for the factory's lifetime, so every thread one instance creates takes the same branch
	 * in newThread.
	 */
	public final int kind;

	public NamedThreadFactory(int index) {
		kind = index;
	}

	@Override
	public final Thread newThread(Runnable runnable) {
		// Kinds 0 and 3 both name their thread OrvoMapPrepare and differ only in the
		// PriorityRunnable level (0 versus 1), so the thread name alone cannot tell them apart.
		switch (kind) {
		case 0: {
			NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
			return new Thread(new PriorityRunnable(runnable, 0), "OrvoMapPrepare");
		}
		case 1: {
			int mode = DeliveryNavigationActivity.INITIAL_STATE;
			return new Thread(runnable, "OrvoDeliveryRouteView");
		}
		case 3: {
			return new Thread(new PriorityRunnable(runnable, 1), "OrvoMapPrepare");
		}
		case 9: {
			return new Thread(new PriorityRunnable(runnable, 2), "OrvoLabelLayout");
		}
        case 15: {
            return new Thread(new PriorityRunnable(runnable, 3), "OrvoViewportCache");
        }
        case 16: {
            return new Thread(new PriorityRunnable(runnable, 4), "OrvoViewportMerge");
        }
		case 2:
			return daemonThread(runnable, "orvo-location-observers");
		case 4: {
			return daemonThread(runnable, "Orvo tile provider");
		}
		case 5: {
			return new Thread(runnable, "OrvoCollection-drafts");
		}
		case 6: {
			return new Thread(runnable, "OrvoVoice-plan");
		}
		case 7: {
			return new Thread(runnable, "OrvoVoice-audio");
		}
		case 8: {
			return new Thread(runnable, "OrvoVoice-release");
		}
		case 10: {
			return new Thread(runnable, "OrvoNavi-planner");
		}
		case 11: {
			return new Thread(runnable, "OrvoNavi-road-index");
		}
		case 12: {
			return daemonThread(runnable, "navigation-corridor-preparation");
		}
		case 13: {
			return daemonThread(runnable, "navigation-graph-preparation");
		}
		case 14: {
			return daemonThread(runnable, "location-diagnostics");
		}
		default:
			return new Thread(new PriorityRunnable(runnable, 5), "OrvoOfflineMap");
		}
	}

    /**
     * setDaemon must be called before the thread is started, which is why it is set here before
     * the thread is handed back.
     */
    private static Thread daemonThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
