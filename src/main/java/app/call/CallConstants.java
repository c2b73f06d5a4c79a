/*
 * Static call settings: notification ids, a permission request code, a mutable permissions-granted
 * flag, and the camera, microphone and phone-state permissions that calls require.
 */
package app.call;

import android.Manifest;

public class CallConstants {
    public static int incomingNotificationId = 4733;
    public static int missedNotificationId = 4700;
    public static int ongoingNotificationId = 5730;
    public static boolean callPermissionsGranted = false;
    public static final String[] callPermissions = {
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_PHONE_STATE
    };
    public static int permissionRequestCode = 351;
}
