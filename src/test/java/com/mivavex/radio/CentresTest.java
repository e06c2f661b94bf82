/*
 * Drives the centre list and centre detail screens. It checks the list's search filter against the
 * 21 centres the list shows, and that a tapped row sends the chosen Center to the detail screen as
 * the "centre" extra. It also checks that the detail screen shows the centre's text and downloaded
 * picture. openDetail builds the detail screen with a Center extra and waits for its spinner to
 * hide, which marks the end of the image load either way. Only then is the picture's colour
 * sampled.
 */
package com.mivavex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The centre list with its search, and the centre detail. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CentresTest extends RadioTest {

    @Test
    public void searchFiltersTheCentres() {
        CenterListActivity list = Robolectric.buildActivity(CenterListActivity.class).setup().get();
        ListAdapter rows = ((ListView) list.findViewById(R.id.centerList)).getAdapter();
        EditText search = list.findViewById(R.id.search);
        // The unfiltered list holds 21 centres; the search is expected to ignore case and
        // surrounding spaces, so "  DAR " narrows it to one row.
        assertEquals(21, rows.getCount());
        search.setText("  DAR ");
        assertEquals(1, rows.getCount());
        assertEquals("Darjeeling district", ((Center) rows.getItem(0)).getDisplayName());
        // One term can match several centres: "dinajpur" gives two rows.
        search.setText("dinajpur");
        assertEquals(2, rows.getCount());
        search.setText("nowhere");
        assertEquals(0, rows.getCount());
        // Spaces alone count as an empty search and restore all 21 rows.
        search.setText("   ");
        assertEquals(21, rows.getCount());
        list.findViewById(R.id.back).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void tappingAFilteredRowOpensThatCentre() {
        CenterListActivity list = Robolectric.buildActivity(CenterListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.centerList);
        ((EditText) list.findViewById(R.id.search)).setText("kolkata");
        // The row is built straight from the adapter and is not attached to the ListView, so
        // performClick below can only fire a listener set on the row itself.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Kolkata district", ((TextView) row).getText().toString());
        row.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(CenterDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the whole Center as a Serializable extra; id 15 is the Kolkata
        // entry in the list.
        Center centre = (Center) detail.getSerializableExtra("centre");
        assertEquals(15, centre.getId());
        assertEquals("Kolkata district", centre.getName());
    }

    @Test
    public void detailShowsTheCentreAndItsPicture() throws Exception {
        CenterDetailActivity detail = openDetail(new Center(1, "Malda district", "Malda address",
                "lab.media-host.example/readindia/kishanganj_baran_rajasthan.jpg", "Malda district"));
        assertEquals("Malda district", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertEquals("Malda address", ((TextView) detail.findViewById(R.id.address)).getText().toString());
        // Sampled near the top centre of the bitmap; the expected colour is that of the picture
        // the web host serves for this URL.
        assertColour(0x8D6E63, detail.findViewById(R.id.centreImage));
        assertTrue(web.requests().contains("http://lab.media-host.example/readindia/kishanganj_baran_rajasthan.jpg"));
        detail.findViewById(R.id.website).performClick();
        // The website button only shows a toast.
        assertEquals("Feature coming soon.", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.back).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void detailShowsTheBannerWhenThePictureFails() throws Exception {
        CenterDetailActivity detail = openDetail(new Center(2, "Uttar Dinajpur district", "Uttar Dinajpur district",
                "lab.media-host.example/readindia/geejgarh_sikrai_dausa_rajasthan.jpg", "Uttar Dinajpur district"));
        // This URL's picture fails to load, so the view is expected to hold the fallback banner,
        // whose colour differs from the loaded picture's.
        assertColour(0x1565C0, detail.findViewById(R.id.centreImage));
    }

    @Test
    public void detailWithoutACentreStaysOpen() {
        // Without a "centre" extra the screen is expected to stay open with empty text rather than
        // finish.
        CenterDetailActivity detail = Robolectric.buildActivity(CenterDetailActivity.class).setup().get();
        assertFalse(detail.isFinishing());
        assertEquals("", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        detail.findViewById(R.id.website).performClick();
        assertEquals("Feature coming soon.", ShadowToast.getTextOfLatestToast());
    }

    private static CenterDetailActivity openDetail(Center centre) throws Exception {
        Intent intent = new Intent().putExtra("centre", centre);
        CenterDetailActivity detail = Robolectric.buildActivity(CenterDetailActivity.class, intent).setup().get();
        // The spinner is still visible right after setup, because the image load has not finished
        // yet.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.spinKit).getVisibility());
        // The spinner turning GONE marks the end of the load, whether it succeeded or failed.
        // idleUntil keeps running the main looper so the result can be posted back.
        idleUntil(() -> detail.findViewById(R.id.spinKit).getVisibility() == View.GONE);
        return detail;
    }
}
