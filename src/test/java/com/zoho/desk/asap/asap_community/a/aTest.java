/*
 * Robolectric tests of class a through its subclass Adapter, which has a settable item count and
 * plain 100-pixel rows. The scroll test lays a RecyclerView out at 480 by 800, scrolls it, and
 * counts calls to the listener passed to the constructor, then grows the list and scrolls again.
 * The colour test builds the adapter under two themes and reads, by reflection, the int field c
 * that a declares.
 */
package com.zoho.desk.asap.asap_community.a;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.desk.asap.asap_community.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class aTest {

    /** The smallest list adapter on the base, with its resolved colours exposed. */
    static class Adapter extends a {
        int count = 50;

        Adapter(Context context, RecyclerView recyclerView, OnLoadMoreListener listener) {
            super(context, recyclerView, listener);
        }

        int color(String field) throws Exception {
            // The field is looked up on a, where it is declared, not on Adapter; setAccessible
            // lets a non-public field be read.
            java.lang.reflect.Field f = a.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.getInt(this);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            // Each row is 100 pixels tall, so the 800-pixel list shows 8 rows and 50 items span
            // 5000 pixels.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    @Test
    public void scrollingToTheLastItemAsksForMoreOncePerPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        int[] loads = {0};
        Adapter adapter = new Adapter(activity, list, () -> loads[0]++);
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // 1000 pixels down shows items 10 to 17 of 50, short of the last one, so no call is
        // expected.
        list.scrollBy(0, 1000);
        assertEquals(0, loads[0]);
        // The list can only move to 4200 pixels (5000 minus 800), where item 49 is visible; the
        // test expects exactly one call.
        list.scrollBy(0, 10000);
        assertEquals(1, loads[0]);
        list.scrollBy(0, 10);
        assertEquals(1, loads[0]);

        adapter.count = 60;
        // Ten items go in at positions 50 to 59 and the list is laid out again, so its end moves
        // to 5200 pixels with item 59 last.
        adapter.notifyItemRangeInserted(50, 10);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.scrollBy(0, 10000);
        assertEquals(2, loads[0]);
    }

    @Test
    public void coloursComeFromTheThemeElseTheLightThemeFallbacks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Adapter adapter = new Adapter(themed(app, R.style.Theme_Judo3ds2), new RecyclerView(app), () -> { });
        assertEquals(ContextCompat.getColor(app, R.color.purpleishBlueTwo), adapter.color("c"));

        adapter = new Adapter(themed(app, android.R.style.Theme_DeviceDefault), new RecyclerView(app), () -> { });
        assertEquals(ContextCompat.getColor(app, R.color.desk_light_theme_accentColor), adapter.color("c"));
    }

    /**
     * A new theme from the application's resources with the style applied, wrapped so that the
     * adapter's context resolves attributes against it.
     */
    private static Context themed(Context app, int style) {
        Resources.Theme theme = app.getResources().newTheme();
        theme.applyStyle(style, true);
        return new ContextThemeWrapper(app, theme);
    }
}
