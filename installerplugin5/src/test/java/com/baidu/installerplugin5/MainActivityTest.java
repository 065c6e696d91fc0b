/*
 * Builds MainActivity through its full Robolectric setup lifecycle and checks that it stays open,
 * takes the app name as its title and gets AppTheme as its theme.
 */
package com.baidu.installerplugin5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchesWithTheManifestLabel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("Installer Plugin 5", activity.getTitle().toString());
        assertEquals("Installer Plugin 5", activity.getString(R.string.app_name));
        // Checks the application-level theme resource id, not one set on the activity.
        assertEquals(R.style.AppTheme, activity.getApplicationInfo().theme);
    }
}
