/*
 * Tests two custom views inside a bare activity. TintableImageView turns its tint, whether from an
 * XML attribute or from setTint, into a SRC_IN color filter that follows the view's state.
 * DetachingRecyclerView drops its adapter when it is removed from the window.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tintableImageViewTintsFromXmlAndFollowsState() {
        TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build());
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A ColorStateList uses the first state set that matches: selected gives red, and the
        // empty set matches any state and gives blue.
        ColorStateList states = new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_selected}, new int[0]},
                new int[] {Color.RED, Color.BLUE});
        view.setTint(states, PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Selecting the view changes its drawable state, and the filter is expected to switch to
        // red.
        view.setSelected(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenLeavingTheWindow() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Adding the view attaches it to the window, and removing it detaches it, which is when
        // the adapter is expected to be dropped.
        root.addView(list);
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
