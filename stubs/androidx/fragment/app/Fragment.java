// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment), which is not on the class path
// here: a plain fragment that holds its arguments, its view and its host, with the lifecycle
// methods subclasses override. X_2 (the FragmentManager stand-in) drives the lifecycle.
package androidx.fragment.app;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.contract.ResultContract;

public class Fragment {
    Bundle arguments;
    View view;
    X_2 manager;
    String tag;
    int containerId;
    boolean added;
    SharedElementCallback enterTransitionCallback;

    public void setArguments(Bundle args) {
        this.arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    /** The activity this fragment is attached to, or null before attach and after detach. */
    public final ComponentActivity getActivity() {
        return manager == null ? null : manager.host.a;
    }

    public final ComponentActivity requireActivity() {
        ComponentActivity activity = getActivity();
        if (activity == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }

    public Context getContext() {
        return getActivity();
    }

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return context;
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final boolean isAdded() {
        return manager != null && added;
    }

    public View getView() {
        return view;
    }

    /** The owner of the view's lifetime: this fragment, whose view lives from onCreateView to onDestroyView. */
    public Fragment getViewLifecycleOwner() {
        if (view == null) throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null");
        return this;
    }

    /** A launcher that starts the contract's activity from this fragment's host activity. */
    public final ActivityResultLauncher registerForActivityResult(ResultContract contract, ActivityResultCallback callback) {
        return new ActivityResultLauncher(this::requireActivity, contract, callback);
    }

    public SharedElementCallback getEnterTransitionCallback() {
        return enterTransitionCallback;
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }
}
