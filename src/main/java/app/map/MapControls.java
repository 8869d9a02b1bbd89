package app.map;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.graphics.ColorMath;
import app.map2.CopyrightView;
import app.map2.ScaleBarView;

import offline.ColorResources;
import offline.DrawableCache;
import offline.TintState;

import org.maplibre.android.maps.UiSettings;

public final class MapControls {
    public final MapController controllerRef;
    public final UiSettings settingsRef;
    public final ScaleBarView scaleBar;
    public final LinearLayout textContainer;
    public final Button navButton;
    public final CopyrightView copyright;
    public final int[] groupIconIds = {
        2131165260, 2131165258, 2131165184
    };
    /**
     * Ids that resolveColorStateList maps to the text colour theme attribute list.
     */
    public final int[] groupTextIds = {
        2131165208, 2131165243, 2131165215, 2131165210,
        2131165211, 2131165214, 2131165213
    };
    public final int[] groupRowIds = {
        2131165257, 2131165259, 2131165201, 2131165253,
        2131165254, 2131165255, 2131165256
    };
    public final int[] groupMarginIds = {
        2131165233, 2131165199, 2131165232
    };
    /**
     * Ids that resolveColorStateList maps to one fixed colour resource.
     */
    public final int[] groupPairIds = { 2131165251, 2131165261 };
    /**
     * Ids that resolveColorStateList maps to another fixed colour resource.
     */
    public final int[] groupTintIds = {
        2131165187, 2131165193, 2131165188, 2131165194
    };

    // Instance without views, used only for the tint id tables.
    public MapControls() {
        this.controllerRef = null;
        this.settingsRef = null;
        this.scaleBar = null;
        this.textContainer = null;
        this.navButton = null;
        this.copyright = null;
    }

    public MapControls(MapController controller, UiSettings settings, ScaleBarView scaleBar, LinearLayout textContainer, Button navButton, CopyrightView copyright) {
        this.controllerRef = controller;
        this.settingsRef = settings;
        this.scaleBar = scaleBar;
        this.textContainer = textContainer;
        this.navButton = navButton;
        this.copyright = copyright;
    }

    /**
     * Linear scan. An empty array returns false.
     */
    public static boolean contains(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a four-state list: disabled, pressed, focused and default. Pressed and focused use
     * the theme colour composited with the given colour, and the default is the given colour
     * itself.
     */
    public static ColorStateList createColorStateList(Context context, int color) {
        int[] stateList = new int[4];
        int normalBase = 2130903125;
        int normal = ColorResources.getThemeAttrColor(context, normalBase);
        int normalState = 2130903123;
        int normalColor = ColorResources.getDisabledThemeAttrColor(context, normalState);
        stateList[0] = normalColor;
        stateList[1] = ColorMath.compositeColors(normal, color);
        stateList[2] = ColorMath.compositeColors(normal, color);
        stateList[3] = color;
        int[][] enabledStates = new int[4][];
        int[] enabledStateList = ColorResources.DISABLED_STATE_SET;
        enabledStates[0] = enabledStateList;
        int[] normalStateList = ColorResources.PRESSED_STATE_SET;
        enabledStates[1] = normalStateList;
        int[] pressedStateList = ColorResources.FOCUSED_STATE_SET;
        enabledStates[2] = pressedStateList;
        int[] selectedStateList = ColorResources.EMPTY_STATE_SET;
        // ColorStateList returns the colour of the first matching state set, and the empty set
        // matches any state, so it must stay last.
        enabledStates[3] = selectedStateList;
        ColorStateList colorStateList = new ColorStateList(enabledStates, stateList);
        return colorStateList;
    }

    /**
     * radiusPx is used as a dimension resource id that sets the square layer size. A drawable that
     * is already a bitmap of exactly that size is reused; any other drawable is rasterised into a
     * new square bitmap.
     */
    public static LayerDrawable createProgressDrawable(DrawableCache drawableCache, Context context, int radiusPx) {
        int sizePx = context.getResources().getDimensionPixelSize(radiusPx);
        Drawable bgDrawable = drawableCache.getDrawable(context, 2131165247);
        Drawable progressDrawable = drawableCache.getDrawable(context, 2131165248);
        BitmapDrawable bgBitmap;
        BitmapDrawable secondaryBitmap;
        if (bgDrawable instanceof BitmapDrawable && bgDrawable.getIntrinsicWidth() == sizePx && bgDrawable.getIntrinsicHeight() == sizePx) {
            bgBitmap = (BitmapDrawable)bgDrawable;
            secondaryBitmap = new BitmapDrawable(bgBitmap.getBitmap());
        } else {
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            bgDrawable.setBounds(0, 0, sizePx, sizePx);
            bgDrawable.draw(canvas);
            bgBitmap = new BitmapDrawable(bitmap);
            secondaryBitmap = new BitmapDrawable(bitmap);
        }
        // The extra copy of the background image repeats horizontally, so it fills any width.
        secondaryBitmap.setTileModeX(Shader.TileMode.REPEAT);
        BitmapDrawable progressBitmap;
        if (progressDrawable instanceof BitmapDrawable && progressDrawable.getIntrinsicWidth() == sizePx && progressDrawable.getIntrinsicHeight() == sizePx) {
            progressBitmap = (BitmapDrawable)progressDrawable;
        } else {
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            progressDrawable.setBounds(0, 0, sizePx, sizePx);
            progressDrawable.draw(canvas);
            progressBitmap = new BitmapDrawable(bitmap);
        }
        // Layer ids follow the order given: layer 0 is tagged background, layer 1 (the progress
        // image) secondaryProgress, and layer 2 (the tiled background copy) progress.
        Drawable[] layers = new Drawable[] { bgBitmap, progressBitmap, secondaryBitmap };
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        int bgId = android.R.id.background;
        layerDrawable.setId(0, bgId);
        int secondaryId = android.R.id.secondaryProgress;
        layerDrawable.setId(1, secondaryId);
        int primaryId = android.R.id.progress;
        layerDrawable.setId(2, primaryId);
        return layerDrawable;
    }

    public static void tintDrawable(Drawable drawable, int tintColor) {
        PorterDuff.Mode tintMode = TintState.DEFAULT_MODE;
        // mutate() gives this drawable its own state, so the colour filter does not spread to
        // other drawables loaded from the same resource.
        Drawable mutated = drawable.mutate();
        PorterDuffColorFilter filter;
        // The filter lookup is serialised on the TintState class lock.
        synchronized (TintState.class) {
            filter = DrawableCache.getPorterDuffColorFilter(tintColor, tintMode);
        }
        mutated.setColorFilter(filter);
    }

    /**
     * Recurses through the whole view tree. Any TextView, which includes buttons, gets its text
     * colour and background tint for the chosen mode; any ViewGroup passes the call on to each
     * child.
     */
    public static void applyNightTheme(View rootView, boolean darkMode) {
        if (rootView instanceof TextView) {
            TextView textView = (TextView)rootView;
            int defaultTextColor = -14402480;
            int nightTextColor = -1445384;
            int textColor = darkMode ? nightTextColor : defaultTextColor;
            textView.setTextColor(textColor);
            ColorStateList tintList;
            int defaultBgColor;
            if (darkMode) {
                defaultBgColor = -14666683;
            } else {
                defaultBgColor = -459777;
            }
            tintList = ColorStateList.valueOf(defaultBgColor);
            rootView.setBackgroundTintList(tintList);
        }
        if (rootView instanceof ViewGroup) {
            int index = 0;
            while (index < ((ViewGroup)rootView).getChildCount()) {
                View child = ((ViewGroup)rootView).getChildAt(index);
                applyNightTheme(child, darkMode);
                index++;
            }
        }
    }

    /**
     * Ids are tested in a fixed order. The first match returns a colour resource list, a theme
     * attribute list, or a list built here; ids that match nothing return null.
     */
    public ColorStateList resolveColorStateList(Context context, int viewId) {
        if (viewId == 2131165204) {
            int seekThumbColor = 2131034133;
            return context.getColorStateList(seekThumbColor);
        }
        if (viewId == 2131165250) {
            int seekProgressColor = 2131034136;
            return context.getColorStateList(seekProgressColor);
        }
        int seekFallbackColor;
        if (viewId == 2131165249) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            int surfaceState = 2130903130;
            ColorStateList surfaceStates = ColorResources.getThemeAttrColorStateList(context, surfaceState);
            int primaryBaseColor;
            // Without a stateful theme list, all three states come from theme attributes. With
            // one, the disabled and default colours are taken from that list, and the checked
            // colour always comes from a separate attribute.
            if (surfaceStates == null || !surfaceStates.isStateful()) {
                states[0] = ColorResources.DISABLED_STATE_SET;
                int disabledBaseColor = 2130903130;
                colors[0] = ColorResources.getDisabledThemeAttrColor(context, disabledBaseColor);
                states[1] = ColorResources.CHECKED_STATE_SET;
                primaryBaseColor = 2130903124;
                colors[1] = ColorResources.getThemeAttrColor(context, primaryBaseColor);
                states[2] = ColorResources.EMPTY_STATE_SET;
                int selectedBaseColor = 2130903130;
                colors[2] = ColorResources.getThemeAttrColor(context, selectedBaseColor);
            } else {
                states[0] = ColorResources.DISABLED_STATE_SET;
                colors[0] = surfaceStates.getColorForState(states[0], 0);
                states[1] = ColorResources.CHECKED_STATE_SET;
                primaryBaseColor = 2130903124;
                colors[1] = ColorResources.getThemeAttrColor(context, primaryBaseColor);
                states[2] = ColorResources.EMPTY_STATE_SET;
                colors[2] = surfaceStates.getDefaultColor();
            }
            ColorStateList stateList = new ColorStateList(states, colors);
            return stateList;
        }
        if (viewId == 2131165192) {
            int switchThumbColor = 2130903123;
            seekFallbackColor = ColorResources.getThemeAttrColor(context, switchThumbColor);
            return createColorStateList(context, seekFallbackColor);
        }
        if (viewId == 2131165186) {
            int checkboxColor = 0;
            return createColorStateList(context, checkboxColor);
        }
        if (viewId == 2131165191) {
            int radioColor = 2130903121;
            seekFallbackColor = ColorResources.getThemeAttrColor(context, radioColor);
            return createColorStateList(context, seekFallbackColor);
        }
        // The two ids tested here skip the table lookups and fall through to the shared colour
        // resource at the end of the method.
        if (viewId != 2131165245) {
            int downloadColor = 2131165246;
            if (viewId != downloadColor) {
                if (contains(groupTextIds, viewId)) {
                    int textSurfaceState = 2130903126;
                    return ColorResources.getThemeAttrColorStateList(context, textSurfaceState);
                }
                if (contains(groupPairIds, viewId)) {
                    seekFallbackColor = 2131034132;
                    return context.getColorStateList(seekFallbackColor);
                }
                if (contains(groupTintIds, viewId)) {
                    seekFallbackColor = 2131034131;
                    return context.getColorStateList(seekFallbackColor);
                }
                if (viewId == 2131165242) {
                    seekFallbackColor = 2131034134;
                    return context.getColorStateList(seekFallbackColor);
                }
                return null;
            }
        }
        int downloadColor = 2131034135;
        return context.getColorStateList(downloadColor);
    }

    /**
     * All four margins must be zero or more, or IllegalArgumentException is thrown. The same
     * margins go to the scale bar and the text container, whose layout params are cast to
     * FrameLayout.LayoutParams.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        this.controllerRef.checkMainThread();
        if (left >= 0 && top >= 0 && (right >= 0 && bottom >= 0)) {
            View[] views = { this.scaleBar, this.textContainer };
            for (int idx = 0; idx < views.length; idx++) {
                View view = views[idx];
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                FrameLayout.LayoutParams marginLp = (FrameLayout.LayoutParams)lp;
                marginLp.setMargins(left, top, right, bottom);
                view.setLayoutParams(marginLp);
            }
            return;
        }
        throw new IllegalArgumentException("Nonnegative margins required");
    }

    public void setLanguage2(String language) {
        this.controllerRef.checkMainThread();
        this.scaleBar.setLanguage(language);
        this.copyright.setLanguage(language);
    }

    public void setGesturesEnabled(boolean enabled) {
        this.controllerRef.checkMainThread();
        this.settingsRef.setAllGesturesEnabled(enabled);
    }

    /**
     * Shows or hides the zoom buttons and the locate button together.
     */
    public void apply(boolean visible) {
        this.controllerRef.checkMainThread();
        // 0 is View.VISIBLE and 8 is View.GONE, so hidden controls also give up their layout
        // space.
        int visibility = visible ? 0 : 8;
        this.textContainer.setVisibility(visibility);
        this.navButton.setVisibility(visibility);
    }

    /**
     * Affects only the scale bar.
     */
    public void setVisible(boolean visible) {
        this.controllerRef.checkMainThread();
        int visibility = visible ? 0 : 8;
        this.scaleBar.setVisibility(visibility);
    }
}
