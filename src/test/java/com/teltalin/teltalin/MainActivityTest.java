package com.teltalin.teltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startsOnTheSongbookSplashWithTheDrawer() {
        setDeviceId("5eed00000000beef");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertSame(activity, activity.mainApp.castMainActivity());
        assertTrue(shown(activity.songbookFragment));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgStartSplash).getVisibility());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View drawerView = activity.findViewById(R.id.drawer_container);
        assertSame(activity.mNavigationDrawerFragment, activity.getSupportFragmentManager().findFragmentById(R.id.drawer_container));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(drawerView));
    }
}
