/*
 * Unit tests for ViewStats parsing and for User's remaining countdown time, with no server
 * involved. The first test covers how the JSON record maps onto fields, including missing keys and
 * the forms expired may take. The second builds a User as the details screen would and checks the
 * time left once the limit has passed.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewStatsTest {

    @Test
    public void parsesTheServersViewRecord() throws Exception {
        // expired given as the number 1 parses as true, and the missing last key gives 0.
        ViewStats stats = new ViewStats(new JSONObject("{\"mid\":9,\"uid\":4,\"views\":2,\"first\":100,\"expired\":1}"));
        assertEquals(9, stats.messageId);
        assertEquals(4, stats.userId);
        assertEquals(100, stats.first);
        assertEquals(0, stats.last);
        assertTrue(stats.expired);
        ViewStats later = new ViewStats(new JSONObject("{\"mid\":9,\"uid\":4,\"views\":3,\"first\":100,\"expired\":true}"));
        // The two records share mid and uid, so they are the same stat. Views went from 2 to 3, so
        // it has changed.
        assertTrue(stats.isSameStat(later));
        assertTrue(stats.hasChanged(later));
        // A string "yes" is not taken as true, even with every other key missing.
        assertFalse(new ViewStats(new JSONObject("{\"expired\":\"yes\"}")).expired);
    }

    /** As Message Details builds a recipient's row: a 10 s countdown first viewed 60 s ago has no time left. */
    @Test
    public void aCountdownFirstViewedLongerAgoThanItsLimitHasNoTimeLeft() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        User bob = new User();
        bob.parseJson(new JSONObject("{\"id\":4,\"username\":\"bob\"}"));
        bob.durationSeconds = 10;
        bob.serverOffset = now;
        bob.serverTime = now;
        bob.bindInfo(new ViewStats(new JSONObject("{\"mid\":9,\"uid\":4,\"views\":1,\"first\":" + (now - 60) + "}")));
        // First viewed 60 s ago with a 10 s limit gives 10 - 60 = -50, but the expected result is
        // 0, not negative.
        assertEquals(0, (int) bob.getRemainingTime(true));
    }
}
