/*
 * Checks that the drawer's DLNA item starts DLNAActivity, and that building that screen leaves a
 * control point on the application singleton. When discovery finds no devices, the list stays
 * empty and the empty text is shown.
 */
package com.talsatra.mytube.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import unnamed.HotTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's DLNA item: the DLNA screen, its control point handed to the application. */
@RunWith(AppTestRunner.class)
public class DLNAActivityTest {

    @Test
    public void drawerItemOpensTheScreenWhichHandsOverItsControlPoint() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_item_dlna).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DLNAActivity.class.getName(), intent.getComponent().getClassName());
        // Opened from the drawer, no media is attached, so both extras are present but hold empty
        // strings rather than null.
        assertEquals("", intent.getStringExtra(DLNAActivity.EXTRA_URL));
        assertEquals("", intent.getStringExtra(DLNAActivity.EXTRA_TITLE));

        final DLNAActivity dlna = Robolectric.buildActivity(DLNAActivity.class, intent).setup().get();
        assertNotNull(MyTubeApplication.getInstance().controlPoint);
        final TextView empty = (TextView) dlna.findViewById(R.id.dlna_empty);
        // Discovery finishes asynchronously, so the looper is pumped until the none-found text
        // appears; only then are the list count and visibility checked.
        HotTestServer.idleUntil(new HotTestServer.Condition() {
            @Override
            public boolean holds() {
                return dlna.getString(R.string.misc_dlna_none_found).equals(empty.getText().toString());
            }
        });
        assertEquals(0, ((ListView) dlna.findViewById(R.id.dlna_list)).getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
