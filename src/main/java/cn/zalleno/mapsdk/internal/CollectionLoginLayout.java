/*
 * Lays out a login screen's seven child views inside a frame by rebuilding their frame layout
 * params on every measure pass, then letting the frame measure them. The params come from the
 * available size and orientation. Landscape is width greater than height: it keeps the panels at
 * the left and moves the avatar and the action button to the right, while portrait stacks them
 * down the left. Margins are given in dp and converted to pixels. The view fields are assigned
 * from outside, and any left null are skipped.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CollectionLoginLayout extends FrameLayout {
	public final int dpToPx(int dp) {
		// Rounds to the nearest pixel; for example, 14 dp at density 2.75 is 38.5, which becomes
		// 39 px.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	public final void placeView(View view, int width, int height, int gravity,
			int marginLeft, int marginTop, int marginRight, int marginBottom) {
		if (view == null) {
			return;
		}
		// The cast requires the view's params to be frame params or null, as they are for a child
		// of this frame.
		LayoutParams params = (LayoutParams) view.getLayoutParams();
		// setLayoutParams requests a new layout, so leaving unchanged params alone keeps each
		// measure pass from scheduling yet another one.
		if (params != null && params.width == width && params.height == height
				&& params.gravity == gravity && params.leftMargin == dpToPx(marginLeft)
				&& params.topMargin == dpToPx(marginTop)
				&& params.rightMargin == dpToPx(marginRight)
				&& params.bottomMargin == dpToPx(marginBottom)) {
			return;
		}
		LayoutParams updated = new FrameLayout.LayoutParams(width, height, gravity);
		updated.setMargins(dpToPx(marginLeft), dpToPx(marginTop),
				dpToPx(marginRight), dpToPx(marginBottom));
		view.setLayoutParams(updated);
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Spec sizes are used whatever the spec mode, minus padding.
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		boolean landscape = width > height;
		int availableWidth = width - dpToPx(28);
		// In landscape, 52% of the width is clamped to 320–380 dp and then to the width less 28
		// dp; at density 1 and width 800, 416 becomes 380.
		int panelWidth = landscape
				? Math.min(availableWidth, Math.min(dpToPx(380),
						Math.max(dpToPx(320), Math.round(width * 0.52f))))
				: availableWidth;
		int headerHeight = dpToPx(96);
		// The header gets the exact panel width and at most the height less 120 dp, never under 96
		// dp; its measured height, floored at 96 dp, then becomes its fixed height.
		if (headerView != null) {
			headerView.measure(
					MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(dpToPx(96), height - dpToPx(120)),
							MeasureSpec.AT_MOST));
			headerHeight = Math.max(headerHeight, headerView.getMeasuredHeight());
		}
		placeView(headerView, panelWidth, headerHeight, Gravity.TOP | Gravity.LEFT, 14, 14, 0, 0);
		placeView(footerView, panelWidth, dpToPx(88), Gravity.BOTTOM | Gravity.LEFT, 14, 0, 0, 18);
		placeView(avatarView, dpToPx(84), dpToPx(84),
				Gravity.TOP | (landscape ? Gravity.RIGHT : Gravity.LEFT), 18,
				landscape ? 14 : Math.round(headerHeight / getResources().getDisplayMetrics().density) + 30,
				18, 0);
		// Compact puts the side strip at the vertical centre on the right; otherwise it goes
		// top-left at centerTop.
		boolean compact = landscape || height < dpToPx(580);
		// Centres the 160 dp strip but keeps it at least 130 dp plus the header height from the
		// top; at height 800 px, density 1 and header 96, 320 beats 226.
		int centerTop = Math.max((height - dpToPx(160)) / 2, dpToPx(130) + headerHeight);
		placeView(sideView, dpToPx(48), dpToPx(160),
				compact ? Gravity.CENTER_VERTICAL | Gravity.RIGHT : Gravity.TOP | Gravity.LEFT, 14,
				compact ? 0 : Math.round(centerTop / getResources().getDisplayMetrics().density),
				compact ? 76 : 0, 0);
		// The divider takes the height less 260 dp, clamped to 24–360 dp.
		placeView(dividerView, dpToPx(7), Math.max(dpToPx(24), Math.min(dpToPx(360), height - dpToPx(260))),
				Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 18, 0);
		placeView(hintView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, 8,
				0, 0, 112);
		// In landscape the button is at most 220 dp wide and no wider than the space right of the
		// panel less 56 dp. Its left margin of 28 dp plus the panel width starts it 14 dp past the
		// panel's right edge.
		int actionWidth = landscape ? Math.min(dpToPx(220), width - panelWidth - dpToPx(56)) : panelWidth;
		placeView(submitButton, actionWidth, dpToPx(48), Gravity.BOTTOM | Gravity.LEFT,
				landscape ? Math.round((dpToPx(28) + panelWidth) / getResources().getDisplayMetrics().density) : 14,
				0, 0, landscape ? 18 : 148);
		// The frame's own measuring then uses the params set above.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public View headerView;
	public View sideView;
	public View avatarView;
	public View footerView;
	public View dividerView;
	public View hintView;
	public View submitButton;

	public CollectionLoginLayout(Context context) {
		super(context);
	}
}
