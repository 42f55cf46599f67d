/*
 * Sizes an image view so that it follows its drawable's aspect ratio. The constructor reads a
 * two-bit ratio mode, an optional anchor ancestor id, and width and height scale factors from XML
 * attributes. onMeasure takes the space the parent offers and may cap it by a scaled size of the
 * anchor ancestor. It then rewrites one or both measure specs to EXACTLY sizes derived from the
 * drawable's intrinsic size before handing them to ImageView. With no drawable, no ratio bit set,
 * or a needed intrinsic size that is not positive, the parent's specs pass through unchanged.
 */
package com.mivorio.dev622020.app663222;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * When set, the width is kept and the height is derived from it.
     */
    private final boolean useWidthRatio;
    /**
     * When set, the height is kept and the width is derived from it; with both flags set, the
     * drawable is fit inside the available box instead.
     */
    private final boolean useHeightRatio;
    private final int anchorViewId;
    /**
     * These multiply the anchor's size and default to 1; when both are 1 the anchor is ignored,
     * even if an id is set.
     */
    private final double widthScale;
    private final double heightScale;

    /**
     * XML inflation constructor; it delegates with a default style of 0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x01 of the ratio attribute enables width-driven sizing and bit 0x02 enables
        // height-driven sizing; a value of 3 enables both.
        useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_ratio, 0) & 0x01) == 0x01;
        useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_ratio, 0) & 0x02) == 0x02;
        // NO_ID means no anchor view, and the ancestor search is then skipped.
        anchorViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_anchorView, View.NO_ID);
        // getFloat returns a float, which is widened to double here; 1 means no scaling.
        widthScale = typedArray.getFloat(R.styleable.AspectRatioImageView_widthScale, 1f);
        heightScale = typedArray.getFloat(R.styleable.AspectRatioImageView_heightScale, 1f);
        // The TypedArray must be recycled after the last read, so every attribute is read above
        // this line.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is removed before the ratio math and added back to the final size, so the ratio
        // applies to the content area only.
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // These start from the sizes the parent offers; in UNSPECIFIED mode the spec size may be
        // 0, which makes these values zero or negative.
        double adjWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double adjHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // Try getting the dimensions from the anchor ancestor view
        if (anchorViewId != View.NO_ID && (widthScale != 1d || heightScale != 1d)) {
            // Walks up the parents until it finds a view with the anchor id; only the first match
            // is used.
            View ancestor = (View) getParent();
            while (ancestor != null) {
                if (ancestor.getId() == anchorViewId) {
                    ViewGroup.LayoutParams parentLayoutParams = ancestor.getLayoutParams();
                    if (parentLayoutParams != null) {
                        double scaledWidth;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so they fall back to the ancestor's
                        // last measured width, which is 0 if it has not been measured yet.
                        if (parentLayoutParams.width > 0) {
                            scaledWidth = parentLayoutParams.width * widthScale - paddingH;
                        } else {
                            scaledWidth = ancestor.getMeasuredWidth() * widthScale - paddingH;
                        }

                        double scaledHeight;
                        if (parentLayoutParams.height > 0) {
                            scaledHeight = parentLayoutParams.height * heightScale - paddingV;
                        } else {
                            scaledHeight = ancestor.getMeasuredHeight() * heightScale - paddingV;
                        }
                        // The anchor can only shrink the box, because a scaled value replaces the
                        // offered one only when it is positive and smaller. Example: offered width
                        // 1000, anchor 800 wide, widthScale 0.5 and padding 20 give 380, which
                        // replaces 980.
                        adjHeight = ((scaledHeight > 0 && adjHeight > scaledHeight) ? scaledHeight : adjHeight);
                        adjWidth = ((scaledWidth > 0 && adjWidth > scaledWidth) ? scaledWidth : adjWidth);
                    }
                    break;
                }
                // The walk ends at the top of the hierarchy, where the parent is not a View.
                ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so this falls back to the plain
                // ImageView measurement.
                if (intrinsicWidth > 0f && intrinsicHeight > 0f) {
                    double widthRatio = Math.abs(adjWidth / intrinsicWidth);
                    double heightRatio = Math.abs(adjHeight / intrinsicHeight);
                    // The smaller ratio makes the whole drawable fit inside the box. Example: a
                    // 300x400 box and a 100x50 drawable give ratios 3 and 8, and scale 3 yields
                    // 300x150 before padding.
                    double scaleRatio = Math.min(widthRatio, heightRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Both specs
                    // become EXACTLY, so ImageView uses these sizes as they are.
                    widthSize = (int) (intrinsicWidth * scaleRatio + 0.5f) + paddingH;
                    widthMode = MeasureSpec.EXACTLY;
                    heightSize = (int) (intrinsicHeight * scaleRatio + 0.5f) + paddingV;
                    heightMode = MeasureSpec.EXACTLY;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicWidth > 0f) {
                    // The height follows from the width: a box 200 wide and a 400x300 drawable
                    // give 200*300/400 = 150, plus vertical padding. The width spec is passed on
                    // unchanged.
                    heightSize = (int) (adjWidth * intrinsicHeight / intrinsicWidth + 0.5f) + paddingV;
                    heightMode = MeasureSpec.EXACTLY;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0f) {
                    // This mirrors the width case: width = intrinsic width * available height /
                    // intrinsic height, and the height spec is kept.
                    widthSize = (int) (intrinsicWidth * adjHeight / intrinsicHeight + 0.5f) + paddingH;
                    widthMode = MeasureSpec.EXACTLY;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With no ratio bit set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
