package app.delivery.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.compat.AndroidCompatHelpers;
import app.map2.CopyrightView;

import cn.zalleno.mapsdk.internal.CollectionLoginLayout;
import cn.zalleno.mapsdk.internal.CompassDrawable;
import cn.zalleno.mapsdk.internal.ManeuverView;
import cn.zalleno.mapsdk.internal.PoiMarkerDrawable;
import cn.zalleno.mapsdk.internal.NavigationToolsView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class NavigationPanel extends CollectionLoginLayout {
    public final NavigationToolsView routeView;
    public final View progressBar;
    public final FrameLayout progressContainer;
    public final TextView titleText;
    public final TextView subtitleText;
    public final ManeuverView turnIcon;
    public final TextView speedText;
    public final Button compassButton;
    public final CompoundDrawableButton overviewButton;
    public final CompoundDrawableButton exitButton;
    public final CompoundDrawableButton retryButton;
    public final TextView remainingTimeText;
    public final TextView remainingDistanceText;
    public final TextView arrivalTimeText;
    public final LinearLayout topBar;
    public final LinearLayout speedPanel;
    public final CompoundDrawableButton recenterButton;
    public final LinearLayout bottomBar;
    public final CopyrightView copyrightView;
    /**
     * Formats times as 24-hour hour and minute, for example 14:05.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
    public final String language;
    /**
     * Starts true. updateFollowMode is the only method that writes it, and setStatus passes the
     * current value back into it.
     */
    public boolean followCamera = true;

    public NavigationPanel(
            Context context,
            String target,
            String language,
            CopyrightView copyrightView
    ) {
        super(context);
        this.language = app.storage.NavInstructions.resolveLanguage(language);
        this.copyrightView = copyrightView;
        copyrightView.setLanguage(language);
        if (copyrightView.getParent() instanceof ViewGroup) {
            ((ViewGroup) copyrightView.getParent()).removeView(copyrightView);
        }
        topBar = new LinearLayout(getContext());
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        // Padding and elevation values are dp, converted to pixels through dp().
        topBar.setPadding(dp(10), dp(6), dp(14), dp(6));
        topBar.setElevation(dp(10));
        turnIcon = new ManeuverView(context);
        turnIcon.setText("…");
        turnIcon.setTextColor(0xff1268e5);
        turnIcon.setGravity(Gravity.CENTER);
        turnIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        topBar.addView(turnIcon, new LinearLayout.LayoutParams(dp(56), dp(72)));
        LinearLayout textColumn = new LinearLayout(getContext());
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        titleText = createLabel("准备出发", 28, 0xffe7eff7, true);
        // The title autosizes between 20 and 30 sp on API 26 and above. On older devices it is
        // fixed at 20 sp.
        configureText(titleText, 20, 30);
        subtitleText = createLabel("正在准备导航…", 15, 0xffe7eff7, false);
        subtitleText.setLineSpacing(dp(2), 1.0f);
        cn.zalleno.mapsdk.internal.MapUtils.styleLabelViews(titleText, subtitleText);
        textColumn.addView(
                titleText,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        textColumn.addView(
                subtitleText,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        // A width of 0 with weight 1 makes the text column take all the space between the 56 dp
        // turn icon and the 48 dp compass.
        topBar.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        compassButton = new Button(context);
        // Both the TextView and View minimum setters are zeroed. Otherwise Button's default
        // minimum size would override the 48×48 dp LayoutParams.
        compassButton.setMinWidth(0);
        compassButton.setMinimumWidth(0);
        compassButton.setMinHeight(0);
        compassButton.setMinimumHeight(0);
        compassButton.setTextSize(14);
        CompassDrawable.applyToButton(compassButton);
        compassButton.setContentDescription(
                app.storage.NavInstructions.translateInstruction(this.language, "指南针，点击朝北跟随")
        );
        topBar.addView(compassButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        addView(topBar);
        speedPanel = new LinearLayout(getContext());
        speedPanel.setOrientation(LinearLayout.VERTICAL);
        speedPanel.setGravity(Gravity.CENTER);
        speedPanel.setElevation(dp(8));
        speedText = createLabel("—", 29, 0xffe7eff7, true);
        speedText.setGravity(Gravity.CENTER);
        configureText(speedText, 20, 30);
        // -1 is MATCH_PARENT, so the speed value spans the panel width at a fixed 36 dp height.
        speedPanel.addView(speedText, new LinearLayout.LayoutParams(-1, dp(36)));
        TextView speedUnit = createLabel("km/h", 11, 0xffa9bbce, false);
        speedUnit.setGravity(Gravity.CENTER);
        speedPanel.addView(speedUnit);
        speedPanel.setContentDescription("当前速度未知");
        addView(speedPanel);
        bottomBar = new LinearLayout(getContext());
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(dp(6), dp(10), dp(6), dp(10));
        bottomBar.setElevation(dp(12));
        bottomBar.setContentDescription("前往" + target + "的行程信息");
        exitButton = createButton("", false);
        exitButton.setContentDescription("退出导航");
        bottomBar.addView(exitButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout stats = new LinearLayout(getContext());
        stats.setGravity(Gravity.CENTER_VERTICAL);
        remainingTimeText = createStatColumn(stats, "剩余时间");
        remainingDistanceText = createStatColumn(stats, "剩余距离");
        arrivalTimeText = createStatColumn(stats, "预计到达");
        // Weight 1 lets the stats row fill the width between the exit and overview buttons. Height
        // -1 makes it match the bar.
        bottomBar.addView(stats, new LinearLayout.LayoutParams(0, -1, 1));
        overviewButton = createButton("", false);
        overviewButton.setContentDescription("查看整条路线");
        // The overview button starts disabled and at 40% opacity.
        overviewButton.setEnabled(false);
        overviewButton.setAlpha(0.4f);
        bottomBar.addView(overviewButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        addView(bottomBar);
        // The recenter button is built here but starts GONE. updateFollowMode also sets it to
        // GONE.
        recenterButton = createButton("回到位置", false);
        recenterButton.setContentDescription("回到当前位置并恢复地图跟随");
        recenterButton.setVisibility(View.GONE);
        routeView = new NavigationToolsView(context, language);
        addView(routeView);
        retryButton =
                createButton("重新尝试", true);
        // The retry button gets a white refresh icon at size 18.
        NavIconDrawable.attachTo(
                retryButton,
                NavIconType.REFRESH,
                0xffffffff,
                18
        );
        retryButton.setElevation(dp(6));
        retryButton.setVisibility(View.GONE);
        addView(retryButton);
        progressContainer = new FrameLayout(context);
        progressContainer.setContentDescription("行程进度");
        progressBar = new View(context);
        // A vertical scale of 0 keeps the progress bar invisible while it still fills its
        // container through MATCH_PARENT.
        progressBar.setScaleY(0);
        progressBar.addOnLayoutChangeListener(new LocationSource());
        progressContainer.addView(progressBar, new FrameLayout.LayoutParams(-1, -1));
        addView(progressContainer);
        addView(copyrightView);
        // The region fields are assigned only after every child has been added. requestLayout then
        // asks for a layout pass that uses them.
        headerView = topBar;
        footerView = bottomBar;
        avatarView = speedPanel;
        sideView = routeView;
        dividerView = progressContainer;
        submitButton = retryButton;
        hintView = copyrightView;
        requestLayout();
        // The theme is applied last because applyTheme walks and recolours every child already
        // added.
        applyTheme(app.compat2.MapUtils.isLightTheme(context));
    }

    /**
     * Converts dp to pixels and rounds. With density 2.75, dp(10) = round(27.5) = 28.
     */
    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static void configureText(TextView view, int minimum, int maximum) {
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // Below API 26 autosizing is not used and the minimum becomes the fixed size. For example,
        // configureText(value, 12, 19) shows 12 sp text on those devices.
        if (Build.VERSION.SDK_INT >= 26) {
            AndroidCompatHelpers.setAutoSizeTextTypeUniform(view, minimum, maximum);
        } else {
            view.setTextSize(minimum);
        }
    }

    /**
     * The text is translated before display and the size is in sp. applyTheme later replaces the
     * colour passed in here.
     */
    public TextView createLabel(String text, int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(
                app.storage.NavInstructions.translateInstruction(
                        language,
                        text
                )
        );
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * A primary button gets white text on an accent-blue ripple. Any other button gets light text
     * on a dark ripple. Both have 13 dp corners. applyTheme later replaces the backgrounds of most
     * of these buttons.
     */
    public CompoundDrawableButton createButton(String label, boolean primary) {
        CompoundDrawableButton button = new CompoundDrawableButton(getContext());
        button.setText(
                app.storage.NavInstructions.translateInstruction(
                        language,
                        label
                )
        );
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setTextColor(primary ? 0xffffffff : 0xffe7eff7);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setBackground(createRipple(primary ? 0xff1268e5 : 0xff293a4c, 13));
        return button;
    }

    /**
     * Puts a 30 dp value line above a 20 dp caption. The column is added to parent with weight 1,
     * so the three columns share the width equally. It returns the value TextView so the caller
     * can update it. Captions are 10 sp, so recolorTextViews gives them the secondary colour.
     */
    public TextView createStatColumn(LinearLayout parent, String label) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(2), 0, dp(2), 0);
        TextView value = createLabel("—", 18, 0xffe7eff7, true);
        value.setGravity(Gravity.CENTER);
        configureText(value, 12, 19);
        column.addView(value, new LinearLayout.LayoutParams(-1, dp(30)));
        TextView caption = createLabel(label, 10, 0xffa9bbce, false);
        caption.setGravity(Gravity.CENTER);
        configureText(caption, 8, 10);
        column.addView(caption, new LinearLayout.LayoutParams(-1, dp(20)));
        parent.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
        return value;
    }

    /**
     * The mask is a white shape with the same corners, so the ripple is clipped to the rounded
     * background. The content layer shows the background colour.
     */
    public RippleDrawable createRipple(int background, int radius) {
        return new RippleDrawable(
                ColorStateList.valueOf(0x221268e5),
                createRoundedDrawable(background, radius),
                createRoundedDrawable(0xffffffff, radius)
        );
    }

    /**
     * The corner radius is given in dp and converted with dp().
     */
    public GradientDrawable createRoundedDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    public void applyTheme(boolean night) {
        // The surface colours use alpha 0xfa, so the bars are almost opaque.
        int surface = night ? 0xfa112030 : 0xfaffffff;
        int primary = night ? 0xffe7eff7 : 0xff243c50;
        int secondary = night ? 0xffa9bbce : 0xff617487;
        int accent = cn.zalleno.mapsdk.internal.MapUtils.getThemeColor(night);
        topBar.setBackground(createRoundedDrawable(surface, 24));
        bottomBar.setBackground(createRoundedDrawable(surface, 24));
        speedPanel.setBackground(createRoundedDrawable(surface, 42));
        recolorTextViews(this, primary, secondary);
        copyrightView.applyTheme(night);
        turnIcon.setTextColor(accent);
        routeView.setNight(night);
        // These three buttons get transparent ripples with 18 dp corners, replacing the
        // backgrounds set in createButton.
        for (Button button : new Button[]{overviewButton, exitButton, compassButton}) {
            button.setBackground(createRipple(0x00000000, 18));
        }
        compassButton.setTextColor(accent);
        recenterButton.setTextColor(accent);
        recenterButton.setBackground(
                createRipple(surface, 18)
        );
        NavIconDrawable.attachTo(
                recenterButton,
                NavIconType.LOCATION,
                accent,
                18
        );
        PoiMarkerDrawable.applyIconToButton(overviewButton, accent);
        NavIconDrawable.attachTo(exitButton, NavIconType.CLOSE, accent, 22);
        exitButton.setCompoundDrawablePadding(0);
        retryButton.setBackground(
                createRipple(accent, 18)
        );
        retryButton.setTextColor(0xffffffff);
        // The track uses a muted colour and the bar uses the accent, both with 4 dp corners.
        progressContainer.setBackground(
                createRoundedDrawable(
                        night ? 0xff344559 : 0xffdce8ed,
                        4
                )
        );
        progressBar.setBackground(
                createRoundedDrawable(accent, 4)
        );
    }

    /**
     * Recurses depth-first. The TextView and ViewGroup checks are independent, so every TextView
     * anywhere under view is recoloured.
     */
    public void recolorTextViews(View view, int primary, int secondary) {
        if (view instanceof TextView) {
            // getTextSize returns pixels, and dividing by scaledDensity turns it back into sp. A
            // 10 sp caption gives 10 < 11.5 and takes the secondary colour. A stat value of 12 sp
            // or more takes the primary colour.
            TextView textView = (TextView) view;
            // Text smaller than 12sp takes the secondary colour
            textView.setTextColor(
                    textView.getTextSize() / getResources().getDisplayMetrics().scaledDensity < 11.5f
                            ? secondary
                            : primary
            );
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recolorTextViews(group.getChildAt(i), primary, secondary);
            }
        }
    }

    /**
     * The title is one of two fixed strings, chosen by error. A null primary falls back to a
     * default subtitle, and NaN is passed as the distance. The retry button is visible only in the
     * error case. Passing followCamera back to updateFollowMode keeps the flag and hides the
     * recenter button.
     */
    public void setStatus(String primary, boolean error) {
        setLocalizedText(titleText, error ? "需要处理" : "准备出发");
        setSubtitleText(primary != null ? primary : "请稍候", Double.NaN);
        turnIcon.setText("…");
        retryButton.setVisibility(error ? View.VISIBLE : View.GONE);
        updateFollowMode(followCamera);
    }

    public void setLocalizedText(TextView view, String source) {
        // A null source throws NullPointerException at this toString call.
        String original = source.toString();
        String localized =
                app.storage.NavInstructions.translateInstruction(
                        language,
                        original
                );
        // Only touch the view when the text actually changes
        if (!TextUtils.equals(view.getText(), localized)) {
            view.setText(localized);
        }
    }

    /**
     * The instruction and distance both go to simplifyInstruction. setStatus passes NaN as the
     * distance.
     */
    public void setSubtitleText(String source, double distanceMeters) {
        String simplified =
                app.storage.NavInstructions.simplifyInstruction(
                        language,
                        source,
                        distanceMeters
                );
        // The view is updated only when the simplified text differs, which avoids calling setText
        // with the same text.
        if (!TextUtils.equals(subtitleText.getText(), simplified)) {
            subtitleText.setText(simplified);
        }
    }

    public String formatDistance(double meters) {
        String displayLanguage = language;
        // Distances of 1000 m or more use kilometres with one decimal. For example, 1250 m gives
        // 1.25, which is printed as 1.3.
        if (meters >= 1000) return app.storage.NavInstructions.formatTranslated(displayLanguage, "%.1f 公里", meters / 1000);
        // Smaller distances are rounded to whole metres and clamped at zero. For example, 999.6
        // rounds to 1000 and -3 becomes 0.
        return app.storage.NavInstructions.formatTranslated(displayLanguage, "%s 米", Math.max(0, Math.round(meters)));
    }

    /**
     * Records the flag. The recenter button is set to GONE whatever value is passed, and
     * setVisibility is called only when its current visibility differs.
     */
    public void updateFollowMode(boolean enabled) {
        followCamera = enabled;
        int targetVisibility = View.GONE;
        if (recenterButton.getVisibility() != targetVisibility) recenterButton.setVisibility(targetVisibility);
    }

}
