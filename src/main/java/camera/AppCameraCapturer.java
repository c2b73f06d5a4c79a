package camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import tvi.webrtc.VideoCapturer;

/**
 * Camera source of a call's local video track. It picks the front or back camera, switches
 * between them and keeps the zoom between 1x and what the current camera allows.
 */
public class AppCameraCapturer implements VideoCapturer {
    public enum CameraDirection { FRONT_CAMERA, BACK_CAMERA }

    private static final float zoomStep = 0.5f;

    /** Set while the activity is away, so the track is rebuilt when it returns. */
    public boolean cameraPaused = false;

    private final Map<CameraDirection, String> cameras = new LinkedHashMap<>();
    private final CameraManager cameraManager;
    private CameraDirection direction;
    private float zoom = 1.0f;

    public AppCameraCapturer(Context context, CameraDirection direction) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                CameraDirection found = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT
                        ? CameraDirection.FRONT_CAMERA : CameraDirection.BACK_CAMERA;
                if (!cameras.containsKey(found)) cameras.put(found, id);
            }
        } catch (Exception ignored) {
        }
        // Without the asked-for camera, the first one found is used.
        this.direction = cameras.containsKey(direction) || cameras.isEmpty() ? direction : cameras.keySet().iterator().next();
    }

    public CameraDirection getDirection() {
        return direction;
    }

    public Collection<String> getCameras() {
        return cameras.values();
    }

    public void switchCamera() {
        CameraDirection other = direction == CameraDirection.FRONT_CAMERA ? CameraDirection.BACK_CAMERA : CameraDirection.FRONT_CAMERA;
        if (cameras.containsKey(other)) {
            direction = other;
            zoom = 1.0f;
        }
    }

    public float getMaxZoom() {
        try {
            Float max = cameraManager.getCameraCharacteristics(cameras.get(direction)).get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            return max != null && max > 1.0f ? max : 1.0f;
        } catch (Exception e) {
            return 1.0f;
        }
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = Math.max(1.0f, Math.min(zoom, getMaxZoom()));
    }

    public void stepZoom(boolean zoomIn) {
        setZoom(zoom + (zoomIn ? zoomStep : -zoomStep));
    }
}
