/*
 * A two-sided toggle drawn by hand: a track, a thumb over the left half when checked and over the
 * right half when not, and one text per half whose colours swap with the state. onMeasure builds
 * and caches the StaticLayouts for the two side texts and derives switchWidth and switchHeight
 * from them, and onDraw reads those cached values, so a measure pass must run before drawing. A
 * press flips the state at touch down. Both side texts are required: the constructor throws if
 * either is missing, and the setters drop the cached layout and request a new layout.
 */
package com.cyrobex.ifora.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.cyrobex.ifora.R;

import math.MathUtils;

public class Switch extends CompoundButton {

	public CharSequence textLeft, textRight;
	public Drawable trackDrawable, thumbDrawable;

	public int minWidth;
	public int switchWidth, switchHeight;
	public int textPadding;
	public int thumbMargin;
	public int uncheckedTextColor, checkedTextColor;

	public Layout leftLayout, rightLayout;

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.switchStyle);
		// The switch's attributes are read through its own theme, so the activity's stays as it is.
		context = new ContextThemeWrapper(context, R.style.AppThemeLight);
		getPaint().setAntiAlias(true);

		// Values missing from the layout fall back to switchStyle, then to the defaults given
		// beside each read, such as a minimum width of 250 px and white text for both states.
		TypedArray a = context.obtainStyledAttributes(attrs, MathUtils.SWITCH_ATTRS,
		R.attr.switchStyle, 0);
		textLeft = a.getText(8);
		textRight = a.getText(9);
		minWidth = a.getDimensionPixelSize(6, 250);
		uncheckedTextColor = a.getColor(2, 0xffffffff);
		checkedTextColor = a.getColor(1, 0xffffffff);

		trackDrawable = a.getDrawable(0);
		thumbDrawable = a.getDrawable(5);

		textPadding = a.getDimensionPixelSize(7, 32);
		thumbMargin = a.getDimensionPixelSize(3, 20);

		setChecked(a.getBoolean(4, false));

		a.recycle();

		// The check runs after recycle because it reads only the stored fields; onMeasure needs
		// both texts to build its layouts.
		if (textLeft == null || textRight == null) {
			throw new IllegalStateException(
					"Either textLeft or textRight is null. "
					+ "Please them via the attributes with the same name in the layout");
		}
	}

	/**
	 * The layout is as wide as the text's desired width rounded up, so the text stays on one line
	 * unless it contains line breaks.
	 */
	public final Layout createLayout(CharSequence text) {
		return new StaticLayout(text, getPaint(), (int) (float) Math.ceil(Layout.getDesiredWidth(text, getPaint())),
				Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true); 
	}

	/**
	 * Only the thumb receives the view's drawable state, so a state-list thumb follows checked and
	 * pressed while the track keeps its look.
	 */
	@Override public void drawableStateChanged() {
		super.drawableStateChanged();
		int[] myDrawableState = getDrawableState();
		if (thumbDrawable != null) {
			thumbDrawable.setState(myDrawableState);
		}
		invalidate();
	}

	/**
	 * Reserves the switch's width on the right, plus textPadding when there is label text, so
	 * CompoundButton's own text is laid out to the left of the switch.
	 */
	@Override public int getCompoundPaddingRight() {
		int padding = super.getCompoundPaddingRight() + switchWidth;
		if (!TextUtils.isEmpty(getText())) {
			padding += textPadding;
		}
		return padding;
	}

	@Override public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The switch is right-aligned inside the padding and drawn from the top edge.
		int switchRight = getWidth() - getPaddingRight();
		int switchLeft = switchRight - switchWidth;
		trackDrawable.setBounds(switchLeft, 0, switchRight, switchHeight);
		trackDrawable.draw(canvas);

		if (isChecked()) {
			thumbDrawable.setBounds(switchLeft, 0, switchLeft + switchWidth / 2, switchHeight);
		} else {
			thumbDrawable.setBounds(switchLeft + switchWidth / 2, 0, switchRight, switchHeight);
		}
		thumbDrawable.draw(canvas);

		canvas.save();

		getPaint().setColor(isChecked()?checkedTextColor:uncheckedTextColor);
		// The left text is centred in the left half; with switchLeft 20, switchWidth 300 and a
		// text 80 wide, it starts at 20 + (150 - 80) / 2 = 55.
		canvas.translate(switchLeft + (switchWidth / 2 - leftLayout.getWidth()) / 2, (switchHeight - leftLayout.getHeight()) / 2);
		leftLayout.draw(canvas);

		getPaint().setColor(isChecked()?uncheckedTextColor:checkedTextColor);
		// The right text is placed from the switch's origin again, centred in the right half.
		canvas.restore();
		canvas.save();
		// The same centring plus half the width; with the numbers above, the right text starts at
		// 205.
		canvas.translate(switchLeft + (switchWidth / 2 - rightLayout.getWidth()) / 2 + switchWidth / 2, (switchHeight - rightLayout.getHeight()) / 2);
		rightLayout.draw(canvas);

		canvas.restore();
	}

	@Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (leftLayout == null) {
			leftLayout = createLayout(textLeft);
		}

		if (rightLayout == null) {
			rightLayout = createLayout(textRight);
		}

		int switchWidthNotScale = Math.max(leftLayout.getWidth(), rightLayout.getWidth());

		// The width fits two copies of the wider side text plus four thumb margins,
		// and is never below minWidth.
		int switchWidth = Math.max(minWidth, switchWidthNotScale * 2 + 4 * thumbMargin);

		// The height comes from the drawables alone, ignoring vertical padding and the height of
		// the text.
		int switchHeight = Math.max(trackDrawable.getIntrinsicHeight(), thumbDrawable.getIntrinsicHeight());

		this.switchWidth = switchWidth;
		this.switchHeight = switchHeight;

		int measuredWidth = switchWidth + getPaddingLeft() + getPaddingRight();
		// Adds the width of the button's own text plus textPadding whenever that text is non-null,
		// even when it is empty.
		if (getText() != null) {
			measuredWidth += createLayout(getText()).getWidth() + textPadding;
		}

		int measuredHeight = switchHeight;

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The haptic feedback fires even when the view is disabled; only the toggle
				// depends on isEnabled. Returning true claims the rest of the gesture.
				performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (isEnabled()) {
					setChecked(!isChecked());
					invalidate();
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	public void setTextLeft(CharSequence textLeft) {
		// Passing null keeps the old cached layout, so the previous text goes on being drawn.
		this.textLeft = textLeft;
		// drop the cached layout so onMeasure rebuilds it with the new text
		if (textLeft != null) {
			leftLayout = null;
		}
		requestLayout();
	}

	public void setTextRight(CharSequence textRight) {
		// As with setTextLeft, passing null leaves the cached right layout in place.
		this.textRight = textRight;
		if (textRight != null) {
			rightLayout = null;
		}
		requestLayout();
	}
}
