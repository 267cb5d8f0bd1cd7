package com.renrilin.guitarcoveralbummusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio. It can also be bounded by a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final double widthRatio;
	private final double heightRatio;
	
	private final int ratioViewId;
	
	private final boolean constrainWidth;
	private final boolean constrainHeight;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Both flags come from the same attribute. Bit 0 constrains width and bit 1
		// constrains height, so a value of 3 sets both.
		constrainWidth = (styledAttributes.getInt(R.styleable.AspectRatioImageView_constrain, 0) & (1 << 0)) == (1 << 0);
		constrainHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_constrain, 0) & (1 << 1)) == (1 << 1);
		// -1 means there is no ancestor to size against, and the ratios are then ignored.
		ratioViewId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
		widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		styledAttributes.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int paddingTotalWidth = this.getPaddingLeft() + getPaddingRight();
		final int paddingTotalHeight = this.getPaddingTop() + getPaddingBottom();
		
		// These are the default max width and height we'll use (subtract the padding)
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingTotalWidth;
		// Spec size minus padding. This goes negative when the padding exceeds the spec size.
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTotalHeight;
		
		// A ratio pair of 1.0/1.0 skips the ancestor walk even when an id is set.
		if ((ratioViewId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walk up the parent chain until we find the ratioViewId, we'll use the dimensions to create
			// a bounding box to size this ImageView within. 
			// If no ratioViewId is found in the parent view chain, then we'll do the default without a ratio.
			
			ViewParent parent = this.getParent();
			while (parent instanceof View) {
				final View viewGroup = (View)parent;
				
				// Stops at the nearest ancestor with the id, so matches higher up are never used.
				if (viewGroup.getId() == ratioViewId) {
					// Get the dimensions
					final ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
					if (layoutParams != null) {
						// A fixed layout size is used as is; MATCH_PARENT or WRAP_CONTENT falls
						// back to the ancestor's last measured size. Example: 400 * 0.5 - 20
						// padding = 180.
						final double ratioWidth = (layoutParams.width > 0 ? layoutParams.width : viewGroup.getMeasuredWidth()) * widthRatio - paddingTotalWidth;
						final double ratioHeight = (layoutParams.height > 0 ? layoutParams.height : viewGroup.getMeasuredHeight()) * heightRatio - paddingTotalHeight;
						
						// The ratio bound only ever narrows the box, and a non-positive result is
						// ignored.
						if ((ratioWidth > 0) && (maxWidth > ratioWidth)) {
							maxWidth = ratioWidth;
						}
						if ((ratioHeight > 0) && (maxHeight > ratioHeight)) {
							maxHeight = ratioHeight;
						}
					}
					
					break;
				}
				
				parent = viewGroup.getParent();
			}
		}
		
		final Drawable drawable = this.getDrawable();
		
		if (drawable != null) {
			if (constrainWidth && constrainHeight) {
				final double drawableWidth  = drawable.getIntrinsicWidth();  // -1 if there is no intrinsic width
				final double drawableHeight = drawable.getIntrinsicHeight(); // -1 if there is no intrinsic height
				
				if (drawableWidth > 0 && drawableHeight > 0) {
					// Which one is the constraining factor is by the aspect ratio of the drawable
					
					final double scaleX = Math.abs(maxWidth  / drawableWidth);
					final double scaleY = Math.abs(maxHeight / drawableHeight);
					// The smaller scale wins so the drawable fits both ways. Example: in a 300x200
					// box, a 600x300 drawable gives scales 0.5 and 0.667, so 300x150 plus padding.
					final double scaled = Math.min(scaleX, scaleY);
					
					// Adding 0.5 before the cast rounds to the nearest pixel.
					final int scaledWidth  = (int)(drawableWidth  * scaled + 0.5) + paddingTotalWidth;
					final int scaledHeight = (int)(drawableHeight * scaled + 0.5) + paddingTotalHeight;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (constrainWidth) {
				final double drawableWidth  = drawable.getIntrinsicWidth();  // -1 if there is no intrinsic width
				final double drawableHeight = drawable.getIntrinsicHeight(); // -1 if there is no intrinsic height
				
				if (drawableWidth > 0) {
					// The width spec passes through and the height becomes exact from the drawable
					// ratio. Example: maxWidth 300 with a 600x300 drawable gives 150 plus vertical
					// padding.
					final int scaledHeight = (int)(0.5 + maxWidth * drawableHeight / drawableWidth) + paddingTotalHeight;
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (constrainHeight) {
				final double drawableWidth  = drawable.getIntrinsicWidth();  // -1 if there is no intrinsic width
				final double drawableHeight = drawable.getIntrinsicHeight(); // -1 if there is no intrinsic height
				
				if (drawableHeight > 0) {
					// Mirror of the width case: the width becomes exact from maxHeight and the
					// ratio, while the height spec passes through.
					final int scaledWidth = (int)(0.5 + maxHeight * drawableWidth / drawableHeight) + paddingTotalWidth;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
