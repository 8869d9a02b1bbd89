/*
 * Runs one of several actions when a dialog button or list item is clicked, chosen by the kind
 * code given at construction, and casts the stored target to the type that action needs. Kinds 0,
 * 4 and 5 reset flags on an activity or dialog and rerun its start or load step. Kind 1 runs the
 * Runnable at the clicked index. Kinds 2 and 3 pass file or cache cleanup to a background
 * executor. Kind 6 runs the target itself, and any other kind sets a spinner selection.
 */
package app.examples.menu;

import android.content.Context;
import android.content.DialogInterface;

import app.navigation2.CacheClearTask;
import app.navigation2.NavigationFragment;
import app.navigation4.ExecutorHolder;
import app.navigation4.NavigationExecutors;

import cn.zalleno.examples.general.ServiceNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.internal.BuildingInspectionDialog;
import cn.zalleno.mapsdk.internal.DialogSpinner;
import cn.zalleno.mapsdk.internal.FileDeleteTask;

import java.io.File;
import java.util.List;

public final class DialogClickHandler implements DialogInterface.OnClickListener { 
 
    /**
     * The kind picks the branch in onClick, and the target's runtime type must match that branch's
     * cast, or the click throws ClassCastException.
     */
    public final int kind; public final Object target;
 
    public DialogClickHandler(int kind, Object target) { this.kind = kind; this.target = target; }
 
    @Override public final void onClick(DialogInterface dialog, int which) {
Object t = target;
        switch (kind) {
            case 0: {
// Consent is recorded before the start attempt, so it stays set even if the attempt throws. A
// RuntimeException's message is shown as status instead of escaping the click callback.
ServiceNavigationActivity a = (ServiceNavigationActivity) t; a.consentGranted = true; try { ServiceNavigationActivity.requestLocationAndStart(a); } catch (RuntimeException e) { a.showStatus(e.getMessage()); } return; } 
case 1: { 
        ((Runnable) ((List) t).get(which)).run(); 
        return; 
    }

case 2: { 
        // This is the same file that TaskRunnable kind 2 loads a saved session from, so this click
        // discards that session. The delete runs off the calling thread.
        File f = new File(((Context) t).getFilesDir(), "interrupted-navigation.json");

ExecutorHolder.executor.execute(new FileDeleteTask(f, 1)); 
        return; 
    }
    
case 3: {
        final NavigationFragment f = (NavigationFragment) t;
        // Pending work is cancelled before the route and session fields are cleared.
        f.cancelPending();
        f.currentRoute = null;
        f.navigationStarted = false;
        f.currentSessionId = "";
        // The context is taken now, while the fragment is attached, because requireContext throws
        // when it is not.
        final android.content.Context ctx = f.requireContext().getApplicationContext(); 
        NavigationExecutors.EXECUTOR.execute(new CacheClearTask(f, ctx, 1));
        return;
 }
    
case 4: {
        DeliveryNavigationActivity a = (DeliveryNavigationActivity) t;
        a.navigationService.stopNavigation();                                   
        a.permissionRequested = false;
        a.refreshNavigation();       
        return;
    }
	
case 5: { 
    BuildingInspectionDialog a = (BuildingInspectionDialog) t;
        a.conflict = false; 
        a.pendingType = null;                      
        a.loadBuilding();                    
        return; 
    }

case 6: {
        ((Runnable) t).run();
        return;
    }
    
default: { 
    ((DialogSpinner) t).setSelection(which);
        dialog.dismiss(); 
    }
 }
 }
    }
