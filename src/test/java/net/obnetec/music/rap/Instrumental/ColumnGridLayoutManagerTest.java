/*
 * Checks that detaching and attaching a ColumnGridLayoutManager again leaves the span count it
 * computes unchanged on a tablet-sized screen.
 */
package net.obnetec.music.rap.Instrumental;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "sw720dp-mdpi")
    public void aTabletKeepsItsColumnCountWhenTheListIsAttachedAgain() {
        Context context = RuntimeEnvironment.getApplication();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        RecyclerView view = new RecyclerView(context);
        view.layout(0, 0, 1000, 800);

        manager.onAttachedToWindow(view);
        int columns = manager.computeSpanCount(manager.spanCount);
        manager.onDetachedFromWindow(view, null);
        manager.onAttachedToWindow(view);
        assertEquals(columns, manager.computeSpanCount(manager.spanCount));
    }
}
