/*
 * Sizes an ImageView so its drawable keeps its intrinsic proportions, fitting the available width,
 * the available height, or inside both. The constructor reads the fit mode, an optional ancestor
 * id and two ratios into final fields. onMeasure first caps the available content size at those
 * fractions of the matching ancestor, then turns the drawable's proportions into EXACTLY specs for
 * the dimension that follows. When no fit applies, ImageView measures as usual.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Every setting is read once here and kept in final fields, so later attribute changes are
		// not seen by onMeasure.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		boolean matchWidth = false;
		boolean matchHeight = false;
		// aspectFit is a bit set: 1 fits the width, 2 fits the height, and 3 fits inside both.
		if ((a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1) matchWidth = true;
		if ((a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2) matchHeight = true;
		this.matchWidth = matchWidth;
		this.matchHeight = matchHeight;
		// -1 means no ancestor; the ratios default to 1, and onMeasure skips the ancestor search
		// when both stay 1.
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);
		a.recycle();
	}
	
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		// Available content size is the spec size minus padding; padding is added back when the
		// final specs are built.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
		// Limit the available size to a fraction of the ancestor with the configured id
		if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// Climbs from the direct parent until an ancestor's id matches; if none matches, the
			// size is left as the spec gave it.
			View parent = (View)getParent();
			while (parent != null) {
				if (parent.getId() == ratioParentId) {
					double newWidthMax = 0, newHeightMax = 0;
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A fixed layout size (>0) is used before the measured one; e.g. lp.width
						// 400, widthRatio 0.5 and paddingH 20 give a width cap of 180.
						double w = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
						newWidthMax = w * widthRatio - paddingH;
						newHeightMax = (lp.height > 0 ? lp.height * heightRatio : parent.getMeasuredHeight() * heightRatio) - paddingV;
					}
					// Caps only shrink the size, and a cap of 0 or below (no layout params, or an
					// ancestor not yet measured) is ignored.
					if (newWidthMax > 0 && width > newWidthMax) width = newWidthMax;
					if (newHeightMax > 0 && height > newHeightMax) height = newHeightMax;
					break;
				}
				parent = (View)parent.getParent();
			}
		}
		Drawable d = getDrawable();
		
		if (d != null)
		{
			if (this.matchWidth && this.matchHeight) {
				double w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// Takes the smaller scale so the drawable fits inside both; e.g. 300x200
					// available and a 100x100 drawable give ratio 2, so 200x200 plus padding, with
					// +.5 rounding to the nearest pixel.
					double ratio = Math.min(Math.abs(width / w), Math.abs(height / h));
					w = w * ratio;
					h = h * ratio;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(w + .5) + paddingH, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(h + .5) + paddingV, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (this.matchWidth) {
				double w = d.getIntrinsicWidth();
				if (w > 0) {
					double h = d.getIntrinsicHeight();
					// Height follows the width: width 300 and a 600x400 drawable give 300*400/600
					// = 200 plus vertical padding, while the width spec passes through unchanged.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(width * h / w + .5) + paddingV, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (this.matchHeight) {
				double h = d.getIntrinsicHeight();
				if (h > 0) {
					double w = d.getIntrinsicWidth();
					// Width follows the height: height 200 and a 400x600 drawable give 200*400/600
					// = 133.3, rounded to 133, plus horizontal padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(height * w / h + .5) + paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}
		// Reached with no drawable, no fit bit set, or a non-positive intrinsic size (such as the
		// -1 a ColorDrawable reports).
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
