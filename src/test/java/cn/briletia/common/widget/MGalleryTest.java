/*
 * Tests that MGallery moves by one item per fling unless fling is enabled. The gallery's scroll
 * animation is driven by hand on the paused main looper. Fifty 40-pixel items with no spacing sit
 * in a 400-pixel-wide gallery, and the selection starts at item 20.
 */
package cn.briletia.common.widget;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MGalleryTest {

    /** Gallery's scroller reposts itself at once, so the clock is moved one frame per task. */
    private static void settle() {
        // Runs until the main looper has nothing scheduled, at most 1000 tasks, so a scroller that
        // never stops cannot hang the test; 16 ms per task is about one frame at 60 Hz.
        for (int i = 0; i < 1000 && !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void flingMovesOneItemUnlessFlingIsOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MGallery gallery = new MGallery(activity);
        gallery.setAdapter(new BaseAdapter() {
            public int getCount() { return 50; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = new TextView(parent.getContext());
                view.setText(String.valueOf(position));
                view.setLayoutParams(new Gallery.LayoutParams(40, 40));
                return view;
            }
        });
        gallery.setSpacing(0);
        activity.setContentView(gallery, new ViewGroup.LayoutParams(400, 40));
        gallery.setSelection(20);
        settle();

        // Negative x velocity moves to the next item and positive moves back; 4000 would carry the
        // selection past several items if it were not held to one.
        gallery.onFling(null, null, -4000f, 0f);
        settle();
        assertEquals(21, gallery.getSelectedItemPosition());
        gallery.onFling(null, null, 4000f, 0f);
        settle();
        assertEquals(20, gallery.getSelectedItemPosition());

        gallery.setFlingEnable(true);
        gallery.onFling(null, null, -4000f, 0f);
        settle();
        // With fling enabled, the same velocity carries the selection beyond the next item.
        assertTrue(gallery.getSelectedItemPosition() > 21);
    }
}
