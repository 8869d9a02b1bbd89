/*
 * A Drawable with two modes chosen by constructor: mode 0 paints a north-pointing compass badge
 * with its own Paint, mode 1 draws and outlines the backgrounds of an ActionBarContainer. The
 * target field holds either the Paint or the container, and the methods that use it switch on mode
 * and cast it to match. applyToButton builds a mode-0 instance sized to 36 dp and sets it as a
 * button's left compound drawable.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import androidx.appcompat.widget.ActionBarContainer;

import app.map.NavigationSdkInitializer;

public final class CompassDrawable extends Drawable {
    public static final int STYLE_NORTH = 0;
    /**
     * 0 selects the compass and 1 the container backgrounds; target's type must match the mode or
     * the casts below fail.
     */
    public final int mode;
    public final Object target;

    public CompassDrawable() {
        this.mode = STYLE_NORTH;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; this Paint also carries the alpha and color filter set
        // from outside.
        this.target = new Paint(1);
    }

    public CompassDrawable(ActionBarContainer container) {
		this.mode = 1;
		this.target = container;
	}

    @Override
    public final void draw(Canvas canvas) {
		switch (mode) {
			case 0:
				// Captured before the setColor calls below replace the Paint's alpha; it dims the
				// whole layer and is put back at the end.
				int alpha = ((Paint) target).getAlpha();
				canvas.saveLayerAlpha(null, alpha);
				canvas.translate(getBounds().left, getBounds().top);
				// The artwork uses a 36 by 36 unit grid; bounds of 108 by 108 px give a scale of 3
				// on each axis.
				canvas.scale(getBounds().width() / 36f, getBounds().height() / 36f);
				Paint paint = (Paint) target;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(-460036);
				canvas.drawCircle(18f, 18f, 16f, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1.2f);
				paint.setColor(-2300948);
				canvas.drawCircle(18f, 18f, 14.5f, paint);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setColor(-5852219);
				canvas.drawLine(5f, 18f, 7f, 18f, paint);
				canvas.drawLine(29f, 18f, 31f, 18f, paint);
				canvas.drawLine(18f, 29f, 18f, 31f, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(-1609627);
				paint.setTextSize(7f);
				paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText("N", 18f, 10f, paint);
				Path northPath = new Path();
				northPath.moveTo(18f, 11.5f);
				northPath.lineTo(13.5f, 20f);
				northPath.lineTo(18f, 18.5f);
				northPath.lineTo(22.5f, 20f);
				northPath.close();
				canvas.drawPath(northPath, paint);
				paint.setColor(-10454632);
				Path southPath = new Path();
				southPath.moveTo(18f, 27f);
				southPath.lineTo(13.5f, 20f);
				southPath.lineTo(18f, 21.5f);
				southPath.lineTo(22.5f, 20f);
				southPath.close();
				canvas.drawPath(southPath, paint);
				paint.setColor(-1);
				canvas.drawCircle(18f, 20f, 1.6f, paint);
				// Restores the caller-set alpha, since each setColor overwrote it with that
				// color's own alpha.
				paint.setAlpha(alpha);
				canvas.restore();
				return;
			default:
				ActionBarContainer container = (ActionBarContainer) target;
				// In split mode only the split background is drawn; otherwise the main background,
				// then the stacked one on top when stacking is on.
				if (container.mIsSplit) {
					if (container.mSplitBackground != null) {
						container.mSplitBackground.draw(canvas);
					}
				} else {
					if (container.mBackground != null) {
						container.mBackground.draw(canvas);
					}

					if (container.mStackedBackground != null && container.mIsStacked) {
						container.mStackedBackground.draw(canvas);
					}
				}
		}
    }

	@Override
	public final int getOpacity() {
		switch (this.mode) {
			case 0:
				// -3 is PixelFormat.TRANSLUCENT, as the compass circle leaves the corners
				// transparent; 0 is PixelFormat.UNKNOWN.
				return -3;
			default:
				return 0;
		}
	}

	@Override
	public void getOutline(Outline outline) {
		switch (this.mode) {
			case 0:
			default:
				super.getOutline(outline);
				return;
			case 1:
				Drawable drawable;
				ActionBarContainer container = (ActionBarContainer) this.target;
				// Outline comes from the split background in split mode, else the main background;
				// the stacked background is not consulted, and a null source leaves the outline
				// untouched.
				if (container.mIsSplit) {
					if (container.mSplitBackground == null) {
						return;
					}
					drawable = container.mSplitBackground;
				} else {
					drawable = container.mBackground;
					if (drawable == null) {
						return;
					}
				}
				drawable.getOutline(outline);
				return;
		}
	}

    @Override
    public final void setAlpha(int alpha) {
		// Only mode 0 stores alpha, in its Paint, and redraws; container mode ignores it.
		switch (this.mode) {
			case 0:
				((Paint) this.target).setAlpha(alpha);
				this.invalidateSelf();
				return;

			case 1:
			default:
				return;
		}
    }

    @Override
    public final void setColorFilter(ColorFilter filter) {
		// Same split as setAlpha: the filter goes into the compass Paint, container mode ignores
		// it.
		switch (this.mode) {
			case 0:
				((Paint) this.target).setColorFilter(filter);
				this.invalidateSelf();
				return;

			case 1:
			default:
				return;
		}
    }

    public static void applyToButton(Button button) {
        // 36 dp in pixels, e.g. density 2.75 gives 99 px; the padding below becomes round(16.5) =
        // 17 px.
        int size = Math.round(36f * button.getResources().getDisplayMetrics().density);
        NavigationSdkInitializer.ensureInitialized(button.getContext());
        Drawable drawable = new CompassDrawable();
        // setCompoundDrawables uses the drawable's existing bounds, so they must be set first or
        // the icon would have zero size.
        drawable.setBounds(0, 0, size, size);
        int padding = Math.round(button.getResources().getDisplayMetrics().density * 6f);
        // Text is cleared so the button shows only the icon.
        button.setText("");
        button.setPadding(padding, 0, padding, 0);
        button.setCompoundDrawablePadding(0);
        button.setCompoundDrawables(drawable, null, null, null);
    }

    private void setUnusedInt(int value) { }

    private void setUnusedFilter(ColorFilter filter) { }
}
