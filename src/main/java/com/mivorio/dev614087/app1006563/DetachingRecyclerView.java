/*
 * A RecyclerView that, when taken off its window, swaps in a null adapter and asks for the
 * existing views to be removed and recycled.
 */
package com.mivorio.dev614087.app1006563;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the base detach, so the old adapter is no longer referenced by this view once
		// detached.
		swapAdapter(null, true);
	}
}
