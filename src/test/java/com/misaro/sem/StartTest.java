/*
 * Tests logging in from MainActivity and the Dashboard shell around the tabs. The tests expect a
 * login to fill Utils.user and Utils.project, to replace the SocketIOManager singleton and to
 * store the code in SharedPreferences with an expiry about 24 hours ahead. A fresh MainActivity
 * reads that stored code back, and once it has expired the stored code is dropped.
 */
package com.misaro.sem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.misaro.sem.Models.Project;
import com.misaro.sem.Networking.SocketIOManager;
import com.misaro.sem.Views.Dashboard;
import com.misaro.sem.Views.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 2: log in, and the Dashboard. */
public class StartTest extends AppDriver {

    @Test
    public void aKnownCodeOpensTheDashboardAndIsRememberedFor24Hours() {
        // Blanks Utils.project so that the project name asserted below must come from this login.
        // The socket manager is captured so the test can show that login replaced it.
        Utils.project = new Project();
        SocketIOManager before = SocketIOManager.getInstance();

        Dashboard dashboard = login("12345");

        assertEquals("Anna de Vries", Utils.user.getName());
        assertEquals("Summer Fair Utrecht", Utils.project.getName());
        assertNotSame(before, SocketIOManager.getInstance());
        assertEquals("Summer Fair Utrecht", ((TextView) dashboard.findViewById(R.id.tvTitle)).getText().toString());

        // Mode 0 is MODE_PRIVATE. "expiredDate" holds epoch milliseconds, so subtracting now gives
        // the time left, which must lie in (24 h − 1 min, 24 h]; the minute allows for the time
        // the test itself takes.
        SharedPreferences prefs = dashboard.getSharedPreferences("loginCodePrefs", 0);
        long expiry = prefs.getLong("expiredDate", 0) - System.currentTimeMillis();
        assertTrue(expiry > Duration.ofHours(24).minusMinutes(1).toMillis() && expiry <= Duration.ofHours(24).toMillis());

        // A new MainActivity must show the last used code in tvError and make it visible.
        TextView tvError = start().findViewById(R.id.tvError);
        assertEquals("Your last used code is 12345", tvError.getText().toString());
        assertEquals(View.VISIBLE, tvError.getVisibility());

        // 24 hours on
        prefs.edit().putLong("expiredDate", System.currentTimeMillis() - 1).commit();
        // With the expiry pushed 1 ms into the past, starting again must hide the message and
        // remove the "code" key.
        tvError = start().findViewById(R.id.tvError);
        assertEquals(View.INVISIBLE, tvError.getVisibility());
        assertFalse(prefs.contains("code"));
    }

    @Test
    public void anUnknownCodeClearsTheFieldAndShowsTheServersError() {
        MainActivity main = start();
        // The error appears only after the server answers, hence the wait. The field must be
        // cleared, and no activity may be started.
        type(main, "99999");

        TextView tvError = main.findViewById(R.id.tvError);
        waitFor("the error", () -> tvError.getVisibility() == View.VISIBLE);
        assertEquals("This code is unknown. Please try again", tvError.getText().toString());
        assertEquals("", ((TextView) main.findViewById(R.id.etPincode)).getText().toString());
        assertTrue(shadowOf(main).peekNextStartedActivity() == null);
    }

    @Test
    public void theDashboardHasFourTabsOpensOnTheMapAndAsksBeforeClosing() {
        Dashboard dashboard = login("12345");
        TabLayout tabs = dashboard.findViewById(R.id.tablayout);
        ViewPager pager = dashboard.findViewById(R.id.viewpager);
        TextView title = dashboard.findViewById(R.id.tvTitle);

        // The tab count and each tab's label come from this array, in order.
        String[] names = {"Notes", "Map", "Tasks", "Messages"};
        assertEquals(names.length, tabs.getTabCount());
        // assertSame expects each tab's TextView to hold the very same Typeface instance that the
        // font resource returns.
        Typeface semiBold = ResourcesCompat.getFont(dashboard, R.font.nunito_semibold);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
            // The TabLayout's first child is the strip that holds one view per tab; only the
            // TextView children among each tab's views are checked.
            ViewGroup tab = (ViewGroup) ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
            for (int j = 0; j < tab.getChildCount(); j++)
                if (tab.getChildAt(j) instanceof TextView)
                    assertSame(semiBold, ((TextView) tab.getChildAt(j)).getTypeface());
        }
        // The Dashboard must open on page 1, Map, with the project name as title. Other pages show
        // their tab name instead, so page 3 shows "Messages".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Summer Fair Utrecht", title.getText().toString());
        pager.setCurrentItem(3);
        assertEquals("Messages", title.getText().toString());

        // Back must ask first with a "Closing SEM" dialog. After each click, idle runs the posted
        // work: the negative button keeps the Dashboard open and the positive one finishes it.
        dashboard.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Closing SEM", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dashboard.isFinishing());

        dashboard.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dashboard.isFinishing());
    }
}
