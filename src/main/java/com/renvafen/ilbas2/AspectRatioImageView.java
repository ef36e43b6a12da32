/*
 * A custom ImageView that sizes itself to follow its drawable's aspect ratio, optionally capped by
 * a fraction of a chosen ancestor's size. The constructor reads the layout attributes into final
 * fields once, and onMeasure uses them on every measure pass. onMeasure first subtracts padding
 * from the offered sizes and optionally lowers them to the ancestor cap. It then fixes one or both
 * dimensions from the drawable's intrinsic size before handing exact specs to ImageView.
 */
package com.renvafen.ilbas2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Set once in the constructor from XML; aspectMode bit 0x01 enables useWidthRatio and bit 0x02
     * enables useHeightRatio, so a mode of 3 enables both.
     */
    private final boolean  useWidthRatio, useHeightRatio;
    private final int constraintViewId;
    private final double widthRatio, heightRatio;

    /**
     * XML constructor
     *
     * @param context System context
     * @param attrs   XML attributes
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * XML constructor
     *
     * @param context      System context
     * @param attrs        XML attributes
     * @param defStyleAttr Default style
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // The TypedArray must be recycled after reading, which happens once every attribute has
        // been copied into fields.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        useWidthRatio  = ( array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01 ) == 1;
        useHeightRatio = ( array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02 ) == 2;

        // View.NO_ID means no ancestor cap; the check in onMeasure relies on this value.
        constraintViewId = array.getResourceId(R.styleable.AspectRatioImageView_ratioConstraint, View.NO_ID);

        // Both ratios default to 1, and onMeasure skips the ancestor walk entirely when both are
        // 1, even if ratioConstraint is set.
        widthRatio   = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio  = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double measuredWidth, measuredHeight;
        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();

        // Integer.MAX_VALUE means no cap; the caps are only lowered when a matching ancestor is
        // found.
        double newWidth = Integer.MAX_VALUE;
        double newHeight = Integer.MAX_VALUE;

        measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        if (constraintViewId != View.NO_ID && ( widthRatio != 1 || heightRatio != 1 ))
        {
            ViewParent parent = getParent();
            View ancestor;

            // Walks up the ancestors until one has constraintViewId; the window root's parent is
            // not a View, and ends the walk.
            while ((ancestor = parent instanceof View ? (View)parent : null) != null)
            {
                if (ancestor.getId() == constraintViewId) {

                    ViewGroup.LayoutParams params = ancestor.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured width is used
                        // instead. Example: width 1000, widthRatio 0.5, paddingW 20 gives a cap of
                        // 480.
                        newWidth = ( params.width > 0 ? params.width : ancestor.getMeasuredWidth() ) * widthRatio - paddingW;
                        newHeight = ( params.height > 0 ? params.height : ancestor.getMeasuredHeight() ) * heightRatio - paddingH;
                    }

                    break;
                }

                parent = ancestor.getParent();
            }
        }

        // Caps only shrink the size, and a cap that padding has driven to zero or below is
        // ignored. Example: spec width 720 minus padding 20 is 700, which a cap of 480 lowers to
        // 480.
        if (newWidth > 0 && measuredWidth > newWidth) measuredWidth = newWidth;
        if (newHeight > 0 && measuredHeight > newHeight) measuredHeight = newHeight;

        Drawable drawable = this.getDrawable();
        if(drawable != null)
        {
            if(useWidthRatio && useHeightRatio)
            {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // keep aspect ratio
                    double scale = Math.min(Math.abs(measuredWidth / intrinsicWidth), Math.abs(measuredHeight / intrinsicHeight));

                    // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
                    // back because the specs given to super include it.
                    int height = (int) (intrinsicHeight * scale   + 0.5);
                    int width = (int) (intrinsicWidth * scale + 0.5);

                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(width + paddingW, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height + paddingH, View.MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(useWidthRatio)
            {
                // Set the height based on the width and drawable's intrinsic dimensions
                double intrinsicWidth = drawable.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // Height follows width. Example: measured width 480 with an intrinsic size of
                    // 200x100 gives 240, while the width spec passes through unchanged.
                    int height = (int) (measuredWidth * intrinsicHeight / intrinsicWidth + 0.5);
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height + paddingH, View.MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(useHeightRatio)
            {
                // Set the width based on the height and drawable's intrinsic dimensions
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    // Width follows height in the same way, and the original height spec is kept.
                    int width = (int) (measuredHeight * intrinsicWidth / intrinsicHeight + 0.5);
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(width + paddingW, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
