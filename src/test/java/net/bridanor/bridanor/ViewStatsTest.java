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
        ViewStats stats = new ViewStats(new JSONObject("{\"mid\":9,\"uid\":4,\"views\":2,\"first\":100,\"expired\":1}"));
        assertEquals(9, stats.messageId);
        assertEquals(4, stats.userId);
        assertEquals(100, stats.first);
        assertEquals(0, stats.last);
        assertTrue(stats.expired);
        ViewStats later = new ViewStats(new JSONObject("{\"mid\":9,\"uid\":4,\"views\":3,\"first\":100,\"expired\":true}"));
        assertTrue(stats.isSameStat(later));
        assertTrue(stats.hasChanged(later));
        assertFalse(new ViewStats(new JSONObject("{\"expired\":\"yes\"}")).expired);
    }
}
