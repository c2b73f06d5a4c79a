package appinit;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Starts Firebase for the application before remote config and messaging are used.
 */
public class AppInitializer {

    public static void initialize(Application application) {
        FirebaseApp.initializeApp(application);
    }
}
