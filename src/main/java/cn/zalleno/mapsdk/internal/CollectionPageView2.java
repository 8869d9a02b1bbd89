/*
 * Builds a vertical page that lists the user's collection records. From top to bottom it holds an
 * action row, a search bar, filter chips backed by a hidden spinner, a status row with reset and
 * refresh, a scrolling list and a pager. Searches and page changes go through loadPage, which
 * raises requestId and queues a JsonFetchTask on a single-thread executor, passing it the new id.
 * The loading and closed flags, together with any showing dialog, gate further fetches. close ends
 * the page's work by marking it closed, moving requestId past every queued id, clearing
 * main-thread callbacks and shutting the executor down.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.compat.AndroidCompatHelpers;
import app.navigation2.ViewAction;

public final class CollectionPageView2 extends LinearLayout implements AutoCloseable {
    /**
     * Always 0. The constructor uses it for zero padding, zero layout sizes and colour 0.
     */
    public static final int DEFAULT_INDEX;
    public final String title;
    /**
     * Handler on the main looper. close removes all of its pending callbacks and messages.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-threaded, so queued fetch tasks run one at a time in queue order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One chip per filter label. A chip's index matches the spinner position and the kind array in
     * onSearch.
     */
    public final Button[] filterButtons = new Button[4];
    public final EditText searchInput;
    public final Button searchButton;
    public final Spinner filterSpinner;
    public final TextView statusText;
    public final LinearLayout listContainer;
    public final Button prevButton;
    public final Button nextButton;
    public final TextView pageLabel;
    /**
     * Search state applied by onSearch and sent by loadPage. Filter position 0 maps to an empty
     * kind.
     */
    public String keyword = "";
    public String kind = "";
    /**
     * Reset to 0 by onSearch and sent as the page query parameter.
     */
    public int page;
    /**
     * Raised by loadPage and close. Each fetch task receives the value current when it was queued,
     * so an older task's id no longer equals this field.
     */
    public int requestId;
    public boolean closed;
    /**
     * Set when a fetch is queued. While it is true, startFetch does nothing.
     */
    public boolean loading;
    public AlertDialog dialog;

    static {
        DEFAULT_INDEX = 0;
    }

    public CollectionPageView2(Context context, String title, ViewAction accountAction, ViewAction localAction) {
        super(context);
        this.title = title;
        // Orientation 1 is vertical, so the rows stack top to bottom.
        setOrientation(1);
        setBackgroundColor(-525828);
        setPadding(dp(16), dp(6), dp(16), dp(6));
        setTag("collection-my-page");
        // The page is clickable and raised by 15 dp of elevation. With a null outline provider the
        // elevation casts no shadow, but the page still draws above lower siblings.
        setClickable(true);
        setElevation((float) dp(15));
        setOutlineProvider(null);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(16);
        row.addView(createIconButton("本机录制", "local", localAction), new LayoutParams(0, dp(38), 1.0f));
        row.addView(createIconButton("采集账号", "account", accountAction), new LayoutParams(0, dp(38), 1.0f));
        addView(row);
        LinearLayout searchBar = new LinearLayout(context);
        searchBar.setGravity(16);
        searchBar.setPadding(dp(12), 0, dp(6), 0);
        searchBar.setBackground(MapUtils.roundedBackground(context, -1, 13, -1709069));
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(MapUtils.createIcon(context, "search", -9141352, 19));
        searchBar.addView(imageView, new LayoutParams(dp(22), dp(22)));
        this.searchInput = new EditText(context);
        this.searchInput.setSingleLine(true);
        MapUtils.styleEditText(this.searchInput);
        this.searchInput.setBackgroundColor(DEFAULT_INDEX);
        this.searchInput.setOnFocusChangeListener(null);
        this.searchInput.setTextSize(14.0f);
        this.searchInput.setPadding(dp(8), DEFAULT_INDEX, dp(6), DEFAULT_INDEX);
        this.searchInput.setHint(localize("搜索名称或采集编号"));
        this.searchInput.setContentDescription(localize("搜索我的采集记录"));
        this.searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        // 3 is EditorInfo.IME_ACTION_SEARCH, so the keyboard offers a search action.
        this.searchInput.setImeOptions(3);
        searchBar.addView(this.searchInput, new LayoutParams(DEFAULT_INDEX, -1, 1.0f));
        this.searchButton = createButton("搜索", new StepRunnable(this, 0), true);
        this.searchButton.setTextSize(12.0f);
        this.searchButton.setPadding(dp(6), DEFAULT_INDEX, dp(6), DEFAULT_INDEX);
        searchBar.addView(this.searchButton, new LayoutParams(dp(64), dp(34)));
        LayoutParams layoutParams = new LayoutParams(-1, dp(48));
        layoutParams.topMargin = dp(6);
        addView(searchBar, layoutParams);
        this.searchInput.setOnEditorActionListener(new app.navigation2.EditorActionListener(1, this));
        this.filterSpinner = new Spinner(context);
        this.filterSpinner.setTag("collection-record-filter");
        // The spinner is hidden and laid out at zero size. It only stores the selected filter
        // position that onSearch and updateFilterState read.
        this.filterSpinner.setVisibility(8);
        String[] filterLabels = new String[]{"全部", "地点", "建筑", "线路"};
        this.filterSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_item, filterLabels));
        addView(this.filterSpinner, new LayoutParams(DEFAULT_INDEX, DEFAULT_INDEX));
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setGravity(16);
        for (int i = 0; i < this.filterButtons.length; i++) {
            // Each chip's task is given the chip's index and the horizontal scroll view.
            Button filterButton = createButton(filterLabels[i], new app.offline2.TaskRunnable(this, i, horizontalScrollView, 6), false);
            filterButton.setTextSize(12.0f);
            AndroidCompatHelpers.setAutoSizeTextTypeDefault(filterButton);
            filterButton.setPadding(dp(12), DEFAULT_INDEX, dp(12), DEFAULT_INDEX);
            filterButton.setMinWidth(dp(64));
            this.filterButtons[i] = filterButton;
            filterButton.setTag("collection-filter-" + i);
            LayoutParams buttonParams = new LayoutParams(-2, dp(36));
            if (i > 0) {
                buttonParams.leftMargin = dp(6);
            }
            row.addView(filterButton, buttonParams);
        }
        LayoutParams scrollParams = new LayoutParams(-1, dp(44));
        scrollParams.topMargin = dp(8);
        // The chip row is wrap-content wide, so it scrolls horizontally when it is wider than the
        // page.
        horizontalScrollView.addView(row, new FrameLayout.LayoutParams(-2, -1));
        addView(horizontalScrollView, scrollParams);
        row = new LinearLayout(context);
        row.setGravity(16);
        this.statusText = MapUtils.createLabel(context, "", 12, -9141352, false);
        this.statusText.setAccessibilityLiveRegion(1);
        row.addView(this.statusText, new LayoutParams(DEFAULT_INDEX, -2, 1.0f));
        Button resetButton = createButton("重置", new ResetTask(DEFAULT_INDEX), false);
        AndroidCompatHelpers.setAutoSizeTextTypeUniform(resetButton, 11, 12);
        resetButton.setMinWidth(dp(48));
        resetButton.setTextSize(12.0f);
        resetButton.setTextColor(-9141352);
        resetButton.setPadding(DEFAULT_INDEX, DEFAULT_INDEX, DEFAULT_INDEX, DEFAULT_INDEX);
        resetButton.setBackgroundColor(DEFAULT_INDEX);
        resetButton.setOnClickListener(new SearchClickListener(this, 0));
        row.addView(resetButton, new LayoutParams(-2, dp(40)));
        View refreshButton = MapUtils.createIconButton(context, "refresh", localize("刷新"));
        refreshButton.setOnClickListener(new SearchClickListener(this, 1));
        row.addView(refreshButton, new LayoutParams(dp(38), dp(40)));
        addView(row, new LayoutParams(-1, dp(40)));
        ScrollView scrollView = new ScrollView(context);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        this.listContainer = new LinearLayout(context);
        this.listContainer.setOrientation(1);
        scrollView.addView(this.listContainer);
        // Zero height with weight 1 lets the list take all the height left over by the fixed rows.
        addView(scrollView, new LayoutParams(-1, DEFAULT_INDEX, 1.0f));
        row = new LinearLayout(context);
        row.setGravity(16);
        this.prevButton = createButton("上一页", new StepRunnable(this, 1), false);
        this.nextButton = createButton("下一页", new StepRunnable(this, 2), false);
        // The labels are cleared so the pager shows icons only. The localized words stay on as
        // content descriptions for accessibility.
        this.prevButton.setText("");
        this.nextButton.setText("");
        this.prevButton.setContentDescription(localize("上一页"));
        this.nextButton.setContentDescription(localize("下一页"));
        Drawable leftIcon = MapUtils.createIcon(context, "left", -9141352, 18);
        Drawable rightIcon = MapUtils.createIcon(context, "right", -9141352, 18);
        // Bounds must be set because setCompoundDrawables draws with the drawable's own bounds
        // rather than its intrinsic size.
        leftIcon.setBounds(DEFAULT_INDEX, DEFAULT_INDEX, dp(18), dp(18));
        rightIcon.setBounds(DEFAULT_INDEX, DEFAULT_INDEX, dp(18), dp(18));
        this.prevButton.setCompoundDrawables(leftIcon, null, null, null);
        this.nextButton.setCompoundDrawables(rightIcon, null, null, null);
        this.prevButton.setBackgroundColor(DEFAULT_INDEX);
        this.nextButton.setBackgroundColor(DEFAULT_INDEX);
        row.addView(this.prevButton, new LayoutParams(dp(44), dp(44)));
        this.pageLabel = MapUtils.createLabel(context, "1 / 1", 12, -9141352, false);
        this.pageLabel.setGravity(17);
        row.addView(this.pageLabel, new LayoutParams(DEFAULT_INDEX, dp(44), 1.0f));
        row.addView(this.nextButton, new LayoutParams(dp(44), dp(44)));
        addView(row, new LayoutParams(-1, dp(48)));
        // The chips are styled from the spinner's initial position before the first page is
        // requested.
        updateFilterState();
        loadPage();
    }

    /**
     * Does nothing once closed. Otherwise it applies the typed text and the spinner filter,
     * returns to page 0, restyles the chips, hides the keyboard and reloads.
     */
    public final void onSearch() {
        if (!this.closed) {
            this.keyword = this.searchInput.getText().toString().trim();
            // The spinner position picks the kind sent to the server; for example, position 2
            // gives building. The array must keep the same order and length as filterLabels.
            this.kind = new String[]{"", "poi", "building", "road"}[this.filterSpinner.getSelectedItemPosition()];
            this.page = DEFAULT_INDEX;
            updateFilterState();
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService("input_method");
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(this.searchInput.getWindowToken(), DEFAULT_INDEX);
            }
            this.searchInput.clearFocus();
            loadPage();
        }
    }

    /**
     * Builds a flat button with a 16 dp icon to the left of its text. Gravity 19 centres it
     * vertically and aligns it left, and long text is ellipsized at the end.
     */
    public final Button createIconButton(String text, String iconName, Runnable runnable) {
        Button button = createButton(text, runnable, false);
        AndroidCompatHelpers.setAutoSizeTextTypeUniform(button, 11, 12);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTextSize(12.0f);
        button.setTextColor(-9141352);
        button.setBackgroundColor(DEFAULT_INDEX);
        button.setGravity(19);
        button.setPadding(DEFAULT_INDEX, DEFAULT_INDEX, DEFAULT_INDEX, DEFAULT_INDEX);
        Drawable icon = MapUtils.createIcon(getContext(), iconName, -9141352, 16);
        icon.setBounds(DEFAULT_INDEX, DEFAULT_INDEX, dp(16), dp(16));
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(7));
        return button;
    }

    public final String localize(String text) {
        return MapRouteUtils.localize(getContext(), text);
    }

    /**
     * A chip is marked selected, and recoloured, only when its index equals the spinner position.
     */
    public final void updateFilterState() {
        for (int i = 0; i < this.filterButtons.length; i++) {
            boolean selected;
            if (i == this.filterSpinner.getSelectedItemPosition()) {
                selected = true;
            } else {
                selected = false;
            }
            Button button = this.filterButtons[i];
            button.setSelected(selected);
            button.setTextColor(selected ? -14389275 : -9141352);
            button.setBackground(MapUtils.roundedBackground(getContext(), selected ? -1379585 : DEFAULT_INDEX, 10, DEFAULT_INDEX));
        }
    }

    /**
     * The text is localized before it is shown. Clicks reach the runnable through
     * RunnableClickListener, and primary chooses the styling.
     */
    public final Button createButton(String text, Runnable runnable, boolean primary) {
        Button button = new Button(getContext());
        MapUtils.styleButton(button, primary);
        button.setText(localize(text));
        button.setOnClickListener(new RunnableClickListener(runnable, 0));
        return button;
    }

    public final int dp(int value) {
        return MapUtils.dpToPx(getContext(), value);
    }

    /**
     * Unlike loadPage, this reuses the current requestId without raising it and queues the task
     * with mode 0. It is ignored while closed, while loading, or while the dialog is showing.
     */
    public final void startFetch(String path) {
        if (this.closed || this.loading || (this.dialog != null && this.dialog.isShowing())) {
            return;
        }
        this.loading = true;
        int currentRequest = this.requestId;
        this.executor.execute(new JsonFetchTask(this, path, currentRequest, 0));
    }

    /**
     * Appends a centred records icon and the message to listContainer, without removing what is
     * already there.
     */
    public final void showEmptyState(String message) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(1);
        linearLayout.setGravity(17);
        linearLayout.setPadding(dp(20), dp(58), dp(20), dp(30));
        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(MapUtils.createIcon(getContext(), "records", -5589047, 32));
        linearLayout.addView(imageView, new LayoutParams(dp(48), dp(48)));
        TextView label = MapUtils.createLabel(getContext(), message, 13, -9141352, false);
        label.setGravity(17);
        LayoutParams layoutParams = new LayoutParams(-1, -2);
        layoutParams.topMargin = dp(12);
        linearLayout.addView(label, layoutParams);
        this.listContainer.addView(linearLayout);
    }

    /**
     * Does nothing once closed. The new requestId is stored before the task is queued, so the task
     * carries the latest id. The pager and search button are disabled, the pager is dimmed to 35%,
     * and the list is cleared while loading.
     */
    public final void loadPage() {
        if (!this.closed) {
            int currentRequest = this.requestId + 1;
            this.requestId = currentRequest;
            this.loading = true;
            this.prevButton.setEnabled(false);
            this.nextButton.setEnabled(false);
            this.prevButton.setAlpha(0.35f);
            this.nextButton.setAlpha(0.35f);
            this.searchButton.setEnabled(false);
            this.listContainer.removeAllViews();
            this.statusText.setText(localize("正在加载…"));
            // Example: keyword "a b", kind poi and page 2 give /mine?q=a+b&kind=poi&page=2. Only
            // the keyword is URL-encoded; kind comes from a fixed array.
            String path = "/mine?q=" + URLEncoder.encode(this.keyword, StandardCharsets.UTF_8) + "&kind=" + this.kind + "&page=" + this.page;
            this.executor.execute(new JsonFetchTask(this, path, currentRequest, 1));
        }
    }

    /**
     * Order matters. Marking the page closed and raising requestId first leaves no queued task's
     * id current. Removing handler callbacks drops pending main-thread work, and shutdownNow
     * interrupts the running task and discards queued ones.
     */
    @Override
    public final void close() {
        this.closed = true;
        this.requestId++;
        this.mainHandler.removeCallbacksAndMessages(null);
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.executor.shutdownNow();
    }
}
