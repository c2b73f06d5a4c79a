/*
 * Turns raw sensor angles into one of four screen rotations and reports each change to a subclass
 * through onScreenRotated, together with whether the screen is then portrait or landscape.
 * onOrientationChanged sorts the angle into a bucket, and dispatchRotation combines that rotation
 * with the device's natural orientation. The natural orientation is computed once and cached.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ScreenOrientationListener extends OrientationEventListener {
    /**
     * 0 means not yet computed; computeOrientation returns only 1 or 2, so the cache is filled
     * once.
     */
    private volatile int cachedOrientation = 0;
    private ReentrantLock lock = new ReentrantLock(true);
    private Context context;
    /**
     * The last bucket seen, including -1 for the gaps between buckets, so a dispatch happens only
     * when the bucket changes.
     */
    public int currentOrientation = -1;

    private int resolveOrientation() {
        if (cachedOrientation == 0) {
            lock.lock();
            cachedOrientation = this.computeOrientation(context);
            lock.unlock();
        }
        return cachedOrientation;
    }

    public ScreenOrientationListener(Context context) {
        super(context);
        this.context = context;
    }

    // Returns 2 when the device's natural orientation is landscape, 1 when it is portrait
    private int computeOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        Configuration configuration = context.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Configuration orientation 2 is landscape, and display rotations 0 and 2 are upright and
        // upside down. A device that reports landscape while upright is naturally landscape and
        // gives 2.
        boolean landscape = configuration.orientation == 2;
        boolean naturalRotation = rotation == 0 || rotation == 2;
        return naturalRotation == landscape ? 2 : 1;
    }

    private void dispatchRotation(int rotation) {
        int orientation = this.resolveOrientation();
        // a quarter turn swaps portrait and landscape
        if (rotation != 0 && rotation != 2) {
            orientation = orientation == 2 ? 1 : 2;
        }

        this.onScreenRotated(orientation, rotation);
    }

    public abstract void onScreenRotated(int orientation, int rotation);

    @Override
    public void onOrientationChanged(int orientation) {
        int rotation = -1;
        // Angles from 330 through 29 map to 0, from 60 to 119 to 1, from 150 to 209 to 2, and from
        // 240 to 299 to 3. The 30-degree gaps between them give -1; for example, 95 degrees gives
        // rotation 1.
        if (orientation < 330 && orientation >= 30) {
            if (orientation >= 60 && orientation < 120) {
                rotation = 1;
            } else if (orientation >= 150 && orientation < 210) {
                rotation = 2;
            } else if (orientation >= 240 && orientation < 300) {
                rotation = 3;
            }
        } else {
            rotation = 0;
        }

        // A sensor value of -1 is rejected here. Entering a gap records -1 without a dispatch, so
        // coming back from a gap into the same bucket reports that bucket again.
        if (currentOrientation != rotation && orientation != -1) {
            currentOrientation = rotation;
            if (rotation != -1) {
                this.dispatchRotation(rotation);
            }
        }
    }
}
