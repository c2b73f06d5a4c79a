/*
 * Checks under Robolectric that a CallParcel built with a profile string that is not valid JSON
 * still reports its default background and text colours.
 */
package app.call;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallParcelTest {

    @Test
    public void malformedProfileKeepsTheDefaultColors() {
        CallParcel call = new CallParcel("token", "uuid", 7, 42, 30, "ann", "Ann", "{not json");
        assertEquals("ffffff", call.getProfileBGColor());
        assertEquals("99cbff", call.getProfileColor());
    }
}
