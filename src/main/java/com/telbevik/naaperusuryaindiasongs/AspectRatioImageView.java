/*
 * Image view that sizes itself to keep its drawable's aspect ratio inside the space its parent
 * offers. The constructor reads the adjust bit set, an optional ancestor id and two ratios from
 * XML once. onMeasure subtracts padding from the incoming specs and may shrink that space to a
 * fraction of the matching ancestor's size. It then either passes the specs through or replaces
 * one or both with EXACTLY specs derived from the drawable's intrinsic size.
 */
package com.telbevik.naaperusuryaindiasongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Resource id of an ancestor whose size caps the measurement, or -1 when the attribute is
	 * absent.
	 */
	private final int parentId;

	/**
	 * Fractions of that ancestor's width and height, both 1.0 by default; with both at 1.0 the
	 * ancestor is never consulted.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(	Context	context,
									AttributeSet attrs
	)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(	Context context,
									AttributeSet attrs,
									int defStyle
	)
	{
		super(context, attrs, defStyle);

		TypedArray	a;

		a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// adjust is a bit set: bit 1 adjusts width and bit 2 adjusts height, so 3 adjusts
		// both. When absent it is 0, meaning neither.
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);

		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);

		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		
		// The TypedArray is pooled, so every attribute must be read before it is recycled here.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int		paddingWidth;
		int		paddingHeight;

		double	maxWidth;
		double	maxHeight;

		paddingWidth = getPaddingLeft() + getPaddingRight();
		paddingHeight = getPaddingTop() + getPaddingBottom();

		// Only the size part of each spec is used, whatever its mode, and padding larger than that
		// size leaves a negative value.
		maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		if ((parentId != -1) &&
			((widthRatio != 1.0) || (heightRatio != 1.0))
		)
		{
			View	pv;

			// Walk up the ancestors until the one with the configured id is found
			// The window's root has a parent that is no View, where the walk ends
			pv = (getParent() instanceof View) ? (View)getParent() : null;
			while (pv != null)
			{
				if (pv.getId() == parentId)
				{
					ViewGroup.LayoutParams lp;

					lp = pv.getLayoutParams();
					if (lp != null)
					{
						double effectiveParentMaxWidth;
						double effectiveParentMaxHeight;

						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative and fall back to the last measured width.
						// Example: width 400, ratio 0.5, padding 20 gives 180.
						if (lp.width > 0)
						{
							effectiveParentMaxWidth = (lp.width * widthRatio) -
													  paddingWidth;
						}
						else
						{
							effectiveParentMaxWidth = (pv.getMeasuredWidth() * widthRatio) -
													  paddingWidth;
						}
						if (lp.height > 0)
						{
							effectiveParentMaxHeight = (lp.height * heightRatio) -
													   paddingHeight;
						}
						else
						{
							effectiveParentMaxHeight = (pv.getMeasuredHeight() * heightRatio) -
													   paddingHeight;
						}
						// A cap can only shrink the space, and a non-positive cap, such as one
						// from an ancestor not yet measured, is ignored.
						if ((effectiveParentMaxHeight > 0.0) &&
							(maxHeight > effectiveParentMaxHeight)
						)
						{
							maxHeight = effectiveParentMaxHeight;
						}
						if ((effectiveParentMaxWidth > 0.0) &&
							(maxWidth > effectiveParentMaxWidth)
						)
						{
							maxWidth = effectiveParentMaxWidth;
						}
					}
					break;
				}
				pv = (pv.getParent() instanceof View) ? (View)pv.getParent() : null;
			}
		}
		
		Drawable d = getDrawable();  
		if (d != null)
		{
			if (adjustWidth && adjustHeight)
			{
				double origWidth;
				double origHeight;
				double ratio;

				origWidth = d.getIntrinsicWidth();
				origHeight = d.getIntrinsicHeight();
				if ((origWidth > 0.0) &&
					(origHeight > 0.0)
				)
				{
					// Scale by the smaller fit factor so both sides fit. Example: space 300x300
					// and drawable 600x400 give min(0.5, 0.75) = 0.5, so exactly 300x200 plus
					// padding.
					ratio = Math.abs(maxWidth / origWidth);
					ratio = Math.min(ratio, Math.abs(maxHeight / origHeight));

					super.onMeasure(MeasureSpec.makeMeasureSpec(((int)((origWidth * ratio) + 0.5)) + paddingWidth, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(((int)((origHeight * ratio) + 0.5)) + paddingHeight, MeasureSpec.EXACTLY)
					);
				}
				else
				{
					// Drawables with no intrinsic size report -1, so they get the default
					// measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// With only bit 1 set, the width spec passes through and the height follows from
				// the possibly capped width. Example: width 300 on a 600x400 drawable gives
				// exactly 200 plus padding.
				if (adjustWidth)
				{
					double origWidth;

					origWidth = d.getIntrinsicWidth();
					if (origWidth > 0.0)
					{
						double origHeight;
						
						origHeight = d.getIntrinsicHeight();
						
						super.onMeasure(widthMeasureSpec,
										MeasureSpec.makeMeasureSpec(((int)(((maxWidth * origHeight) / origWidth) + 0.5)) + paddingHeight, 
																	MeasureSpec.EXACTLY
																   )
						);
					}
					else
					{
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				}
				else
				{
					// With only bit 2 set, the height spec passes through and the width follows
					// from the height: height 200 on 600x400 gives 300.
					if (adjustHeight)
					{
						double origHeight;

						origHeight = d.getIntrinsicHeight();
						if (origHeight > 0.0)
						{
							double origWidth;

							origWidth = d.getIntrinsicWidth();

							super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(((maxHeight * origWidth) / origHeight) + 0.5)) + paddingWidth, 
																	    MeasureSpec.EXACTLY
																	   ),
											heightMeasureSpec
							);
						}
						else
						{
							super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						}
					}
					else
					{
						// With adjust 0, the caps computed above have no effect.
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				}
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
