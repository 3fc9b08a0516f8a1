/*
 * Keeps an ImageView's colour filter in step with a tint colour state list. The tint is read from
 * the view's TintableImageView attributes at construction, can be replaced through setTint, and is
 * resolved again against the current drawable state whenever that state changes. tintList and
 * tintMode are the shared state. applyTint turns them into a colour filter, using colour 0 when no
 * state in the list matches.
 */
package com.mivorio.dev614087.app1006563;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colour with the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // Picks the list's colour for the current state set. If no entry matches, the fallback
            // is 0, which is fully transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        if (context != null) {
            try {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyle, 0);
                int tintColorResId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                ColorStateList color;
                // A resource reference is resolved through AppCompatResources. Otherwise an inline
                // value is read directly, and an absent attribute gives null, which leaves no
                // filter.
                if (tintColorResId != 0) {
                    color = AppCompatResources.getColorStateList(context, tintColorResId);
                } else {
                    color = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                }
                tintList = color;
                // The typed array is recycled before applyTint and must not be read after this
                // point.
                typedArray.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
            }
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        // A null tint clears the filter, but the mode is still stored for later calls.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can yield a different colour here; a single colour keeps its filter
        // unchanged.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
