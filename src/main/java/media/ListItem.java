package media;

import android.net.Uri;

/**
 * One picker entry. Type 2 is a video, whose detail is its duration in milliseconds; any other
 * type is an image.
 */
public class ListItem {
    private final int type;
    private final Uri uri;
    private final long detail;
    private boolean checked;
    private boolean overlayVisible;

    public ListItem(int type, Uri uri, long detail) {
        this.type = type;
        this.uri = uri;
        this.detail = detail;
    }

    public int getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    public long getDetail() {
        return detail;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    public void setOverlayVisible(boolean overlayVisible) {
        this.overlayVisible = overlayVisible;
    }
}
