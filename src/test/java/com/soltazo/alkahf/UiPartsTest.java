/*
 * Tests two view helpers. ColumnGridLayoutManager derives its column count from the RecyclerView's
 * width once layout gives it one, and it keeps the count it was built with until then. Binding
 * CustomCheckboxPreference lifts the single-line limit on the title view.
 */
package com.soltazo.alkahf;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class UiPartsTest extends HostTest {
    @Test
    public void gridPicksTheColumnCountClosestToTheReferenceWidth() {
        // setup takes the activity to resumed, so the content view gets a real layout pass when
        // the looper idles.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager waiting = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(waiting);
        // Attached before layout, at width 0: the count waits for the first layout.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1080, ViewGroup.LayoutParams.MATCH_PARENT));
        assertEquals(2, waiting.getSpanCount());
        idle();
        // 600 px reference width over 2 columns asks for 300 px; 1080 / 4 = 270 is the closest.
        assertEquals(4, waiting.getSpanCount());
        // Set on a view that already has a width, a new manager takes the computed count at once,
        // without waiting for a layout.
        ColumnGridLayoutManager laidOut = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(laidOut);
        assertEquals(4, laidOut.getSpanCount());
    }

    @Test
    public void checkboxTitleWraps() {
        LinearLayout item = new LinearLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        // The holder wraps the bare layout, so binding finds the title only through its
        // android.R.id.title id.
        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        // Integer.MAX_VALUE lines means the title is no longer held to one line and can wrap.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
