// Stand-in for the SimpleTooltip library (not served by the package registry): a popup with a
// content layout shown next to an anchor view, dismissed by a touch outside it. It draws no arrow,
// no overlay and no text of its own: those colours are accepted and not used.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class SimpleTooltip {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final PopupWindow popup;
    private final View anchorView;
    private final int gravity;

    private SimpleTooltip(final Builder builder) {
        anchorView = builder.anchorView;
        gravity = builder.gravity;
        View content = LayoutInflater.from(builder.context).inflate(builder.contentViewId, null);
        content.setBackgroundColor(builder.backgroundColor);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        popup.setFocusable(builder.dismissOnOutsideTouch);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (builder.onDismissListener != null) builder.onDismissListener.onDismiss(SimpleTooltip.this);
            }
        });
    }

    public void show() {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // Only the vertical position follows the anchor: for example, an anchor at y 400 with
        // height 100 gives y 400 for TOP and 500 for any other gravity. The popup is then centred
        // across the screen, and START or END also place it below, unlike the library, which
        // places the tooltip beside, above or below the anchor with an arrow.
        int y = gravity == Gravity.TOP ? location[1] : location[1] + anchorView.getHeight();
        popup.showAtLocation(anchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnOutsideTouch = true;
        private int textColor;
        private int backgroundColor;
        private int arrowColor;
        private int contentViewId;
        private boolean transparentOverlay = true;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) { this.anchorView = anchorView; return this; }

        public Builder gravity(int gravity) { this.gravity = gravity; return this; }

        public Builder dismissOnOutsideTouch(boolean dismiss) { this.dismissOnOutsideTouch = dismiss; return this; }

        public Builder textColor(int color) { this.textColor = color; return this; }

        public Builder backgroundColor(int color) { this.backgroundColor = color; return this; }

        public Builder arrowColor(int color) { this.arrowColor = color; return this; }

        public Builder contentView(int layoutId) { this.contentViewId = layoutId; return this; }

        public Builder transparentOverlay(boolean transparent) { this.transparentOverlay = transparent; return this; }

        public Builder onDismissListener(OnDismissListener listener) { this.onDismissListener = listener; return this; }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
