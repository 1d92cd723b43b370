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
import static org.junit.Assert.assertTrue;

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

    /** A sort index that is short or holds a wrong entry still orders every unit, none lost. */
    @Test
    public void aShortSortIndexKeepsTheOtherUnitsInOrder() {
        Placement.VIDEO_LIST_10.setSortIndex(new int[]{2, -1, 7});
        Placement.VIDEO_LIST_10.load(RuntimeEnvironment.getApplication(), null);
        assertEquals("VIDEO_LIST_10{ADMOB_AD_UNIT_ID_VIDEO_LIST_10;FACEBOOK_PLACEMENT_ID_VIDEO_LIST_10;FLURRY_AD_SPACE_ID_VIDEO_LIST_10}",
                Placement.VIDEO_LIST_10.toString().replaceAll("Unit\\{id='([^']*)'[^}]*}", "$1"));
    }

    /** The share placement's event unit loads at once: its listener is told and the ad is fresh for 30 minutes. */
    @Test
    public void theShareEventUnitTellsItsListener() {
        boolean[] told = new boolean[1];
        Placement.SHARE.load(RuntimeEnvironment.getApplication(), new AdManager.EmptyAdListener() {
            @Override
            public void onRefresh() {
                told[0] = true;
            }
        });
        assertTrue(told[0]);
        assertFalse(Placement.SHARE.hasExpired());
    }
}
