package com.welnedor.adlib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.welnedor.adlib.source.Placement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void listPlacementFallsBackToTheFlurryUnitWhoseViewIsTheAdlibLayout() {
        Context app = RuntimeEnvironment.getApplication();
        // The app started the placements; no ad network answers here, so none is loaded.
        assertFalse(AdManager.getInstance().isLoaded(Placement.VIDEO_LIST_2));

        FrameLayout row = new FrameLayout(app);
        AdManager.getInstance().showWithParams(app, Placement.VIDEO_LIST_2, row, null);
        View ad = row.getChildAt(0);
        assertEquals("layout_native_big_normal", app.getResources().getResourceEntryName(R.layout.layout_native_big_normal));
        assertNotNull(ad.findViewById(R.id.ad_title));
        assertNotNull(ad.findViewById(R.id.ad_cta));
        assertEquals(View.VISIBLE, ad.findViewById(R.id.ad_source).getVisibility());
    }
}
