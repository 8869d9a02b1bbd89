/*
 * Runs one operation on a CollectionPageView, chosen by the action code given at construction;
 * codes outside 0–11 refresh the data. Actions 2 and 8 do a fetch themselves and post either the
 * result or a CaptureErrorTask to the view's handler. The fetch runs on whichever thread runs this
 * action, and the follow-up runs on the handler's thread.
 */
package app.navigation2;

import android.os.Handler;
import android.view.ViewGroup;

import cn.zalleno.mapsdk.internal.CaptureErrorTask;
import cn.zalleno.mapsdk.internal.CollectionSession;
import cn.zalleno.mapsdk.internal.CaptureSaveTask;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.MapLayerType;
import app.data.RecordingListener;
import data.ViewRegistry;
import app.offline2.DispatchRunnable;
import app.navigation.NavigationHelper;

import java.util.ArrayList;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class ViewAction implements Runnable {
	public final int action; // selects the operation run on the view
	public final CollectionPageView view;

	public ViewAction(CollectionPageView view, int action) {
		this.action = action;
		this.view = view;
	}

	@Override
	public final void run() {
		CollectionPageView view = this.view;
		switch (action) {
		case 0:
			NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
			// The view is detached before close only when its parent is a ViewGroup.
			if (view.getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.removeView(view);
			}

			view.close();
			break;
		case 1:
			// Clears redrawScheduled before saving; action 11 instead saves only for a view not
			// yet destroyed and leaves the flag alone.
			view.redrawScheduled = false;
			view.saveDraftSnapshot();
			break;
		case 2: {
			Handler handler = view.handler;

			try {
				JSONObject options = CollectionSession.fetchOptions(view.getContext(), view.uploadServer);
				handler.post(new CaptureSaveTask(view, options, 0));
			} catch (Exception e) {
				handler.post(new CaptureErrorTask(view, e, 0));
			}
			break;
		}
		case 3:
			view.recordingStarted = false;
			view.updateControls();
			break;
		case 4: {
            // Actions 4 and 5 behave identically: both register the view with ViewRegistry.
            WeakHashMap listeners = RecordingListener.listeners;
            ViewRegistry.register(view);
			break;
		}
		case 5: {
            WeakHashMap listeners = RecordingListener.listeners;
            ViewRegistry.register(view);
			break;
		}
		case 6:
			view.scheduleRedraw();
			view.updateControls();
			break;
		case 7:
			// The login dialog is skipped for a destroyed or detached view.
			if (!view.destroyed && view.isAttachedToWindow()) {
				view.showLoginDialog();
			}
			break;
		case 8: {
			Handler handler = view.handler;

			try {
				ArrayList records = new LocalRecordStore(view.getContext(), 0).readLocalRecords();
				handler.post(new DispatchRunnable(view, 18, records));
			} catch (Exception e) {
				handler.post(new CaptureErrorTask(view, e, 1));
			}
			break;
		}
		case 9:
			view.dismissOverlay();
			view.showLoginDialog();
			break;
		case 10:
			view.dismissOverlay();
			MapLayerType mapLayerType = MapLayerType.ROAD;
			// If the view already shows ROAD the data is just refreshed; otherwise the view
			// switches to ROAD.
			if (view.layerType == mapLayerType) {
				view.refreshDataAsync();
			} else {
				view.switchMode(mapLayerType, true);
			}
			break;
		case 11:
			if (!view.destroyed) {
				view.saveDraftSnapshot();
			}
			break;
		default:
			view.refreshDataAsync();
		}

	}
}
