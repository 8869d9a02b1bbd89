/*
 * A vertical panel showing the navigation service's current state and a stop button. It observes a
 * NavigationForegroundService only while attached to a window, and moves its observer when the
 * service is swapped. refreshTask reruns whenever the view is attached or becomes visible. Colors
 * follow a theme of auto, day or night; auto tracks the system night mode, and colors are
 * repainted only when the resolved theme changes.
 */
package app.navigation4;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.compat2.MapUtils;
import app.map.ViewClickHandler;
import app.navigation2.ServiceListener;
import app.storage.NavInstructions;
import app.refresh.RefreshTask;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.Arrays;

public final class NavigationStatusView extends LinearLayout implements AutoCloseable {
    public final TextView statusText;
    public final Button stopButton;
    public NavigationForegroundService navigationService;
    public String language = "zh-CN";
    public String theme = "auto";
    /**
     * The last applied theme; null forces the next applyTheme call to repaint.
     */
    public String resolvedTheme;
    public boolean closed;
    public final RefreshTask refreshTask = new RefreshTask(7, this);
    public final ServiceListener serviceListener = new ServiceListener(3, this);

    public NavigationStatusView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(0xFFF5F8FC);
        statusText = new TextView(context);
        statusText.setTextSize(18);
        statusText.setTextColor(0xFF23354B);
        // A polite live region lets accessibility services announce status changes without
        // interrupting.
        statusText.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(statusText, new LayoutParams(-1, -2));
        stopButton = new Button(context);
        stopButton.setText("结束导航");
        stopButton.setOnClickListener(new ViewClickHandler(4, this));
        addView(stopButton, new LayoutParams(-1, -2));
        // refreshContent applies the theme colors and replaces the placeholder button text with
        // the localized one.
        refreshContent();
    }

    @Override
    public final void close() {
        closed = true;
        removeCallbacks(refreshTask);
        // Passing null removes the observer and, through refreshContent, disables the stop button.
        setNavigationService(null);
    }

    public String getResolvedTheme() {
        // Resolves against the current night mode first, so the result is current even without a
        // configuration change.
        applyTheme();
        return resolvedTheme;
    }

    public String getTheme() {
        return theme;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Queued runs are removed before running now, so attaching never adds a second pending
        // refresh.
        removeCallbacks(refreshTask);
        refreshTask.run();
        NavigationForegroundService service = navigationService;
        if (service != null) {
            // Observer registration follows attachment; onDetachedFromWindow removes it again.
            service.addObserver(serviceListener);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyTheme();
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(refreshTask);
        NavigationForegroundService service = navigationService;
        if (service != null) {
            service.removeObserver(serviceListener);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        removeCallbacks(refreshTask);
        // Refreshes immediately only when visible and attached; otherwise the queued refreshes
        // simply stay cancelled.
        if (visibility == VISIBLE && isAttachedToWindow() && statusText != null) {
            refreshTask.run();
        }
    }

    public void setLanguage(String language) {
        // resolveLanguage normalizes the input before it is stored and used for every text below.
        this.language = NavInstructions.resolveLanguage(language);
        refreshContent();
    }

    /**
     * A non-null service reopens a closed view. The observer moves from the old service to the new
     * one, and is added here only when attached, because onAttachedToWindow adds it otherwise.
     */
    public void setNavigationService(NavigationForegroundService service) {
        if (service != null) {
            closed = false;
        }
        NavigationForegroundService previous = navigationService;
        if (previous != null) {
            previous.removeObserver(serviceListener);
        }
        navigationService = service;
        if (service != null && isAttachedToWindow()) {
            service.addObserver(serviceListener);
        }
        refreshContent();
    }

    public void setTheme(String theme) {
        // Any other value throws IllegalArgumentException and leaves the current theme unchanged.
        if (!Arrays.asList("auto", "day", "night").contains(theme)) {
            throw new IllegalArgumentException("Theme must be auto, day or night");
        }
        this.theme = theme;
        // Clearing resolvedTheme makes applyTheme repaint even when the new theme resolves to the
        // same colors.
        resolvedTheme = null;
        applyTheme();
    }

    public final void applyTheme() {
        // For example, auto resolves to night in night mode and to day otherwise, while day and
        // night pass through unchanged.
        String next = "auto".equals(theme) && MapUtils.isLightTheme(getContext())
                ? "night"
                : "auto".equals(theme) ? "day" : theme;
        // Returning early avoids resetting every color on each refresh when nothing changed.
        if (next.equals(resolvedTheme)) {
            return;
        }
        resolvedTheme = next;
        boolean night = "night".equals(next);
        setBackgroundColor(night ? 0xFF112030 : 0xFFF5F8FC);
        statusText.setTextColor(night ? 0xFFE7EFF7 : 0xFF243C50);
        stopButton.setTextColor(night ? 0xFFFFB6A8 : 0xFFB63C29);
        stopButton.setBackgroundTintList(ColorStateList.valueOf(night ? 0xFF293A4C : 0xFFEAF0F5));
    }

    public final void refreshContent() {
        applyTheme();
        // Without a service a waiting message is shown; either text is translated for the current
        // language.
        String status = navigationService == null ? "等待导航连接" : navigationService.getStatusText();
        statusText.setText(NavInstructions.translateInstruction(language, status));
        stopButton.setText(NavInstructions.lookupTranslation(language, "结束导航"));
        // Enabled only when a service is connected and reports itself active.
        stopButton.setEnabled(navigationService != null && navigationService.isActive());
    }
}
