package app.call;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallParcelTest {

    @Test
    public void survivesAParcelRoundTrip() {
        CallParcel call = new CallParcel("token", "uuid", 7, 42, 30, "ann", "Ann",
                "{\"imageId\":3,\"color\":\"123456\",\"bgColor\":\"abcdef\"}");
        Parcel parcel = Parcel.obtain();
        call.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CallParcel back = CallParcel.CREATOR.createFromParcel(parcel);
        assertEquals(call.toString(), back.toString());
        assertEquals(42, back.getCallId());
        assertEquals(3, back.getProfileImage());
        assertEquals("abcdef", back.getProfileBGColor());
        assertEquals(7, back.getReceiverUid());
    }

    @Test
    public void malformedProfileKeepsTheDefaultColors() {
        CallParcel call = new CallParcel("token", "uuid", 7, 42, 30, "ann", "Ann", "{not json");
        assertEquals("ffffff", call.getProfileBGColor());
        assertEquals("99cbff", call.getProfileColor());
    }
}
