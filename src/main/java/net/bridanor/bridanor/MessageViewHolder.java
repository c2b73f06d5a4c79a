/*
 * Holds the subviews of one message row for a RecyclerView. The constructor looks each subview up
 * once by its resource id and keeps it in a field, so binding code can reuse the references
 * instead of searching the view tree on every bind. The fields are protected and read directly by
 * code in the package or in subclasses. Three public getters return the image view, its hint and
 * the video loading holder. When the inflated layout lacks an id, findViewById returns null and
 * the matching field stays null.
 */
package net.bridanor.bridanor;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    public int index = 0;
    protected TextView messageText;
    protected Button interactionButton;
    protected View bubbleLayout;
    protected LinearLayout detailsLayout;
    protected ImageView profileImage;
    protected TextView usernameView;
    protected TextView dateView;
    protected TextView viewsView;
    protected View topView;
    protected ImageView imageView;
    protected TextView imageViewLoader;
    protected TextView imageViewHint;
    protected TextView videoSmallPreload;
    protected RelativeLayout videoButtonHolder;
    protected TextView videoPlayPreloadText;
    protected RelativeLayout videoLoadingHolder;
    protected View videoProgressView;
    protected TextView videoLoadingText;

    protected RelativeLayout videoResumeHolder;
    /**
     * Declared as AppCompatTextView, so the layout element with this id must be of that type or a
     * subclass, or construction fails with a cast error.
     */
    protected AppCompatTextView videoResumeTitle;
    protected TextView videoResumePosition;
    protected TextView videoResumeDuration;
    protected View videoResumeProgressPercent;
    protected TextView countdownLabel;
    protected TextView countText;
    protected View actionsView;
    protected View controlsView;
    protected LinearLayout audioLayout;
    /**
     * Id of the message last bound to this row.
     */
    protected int boundMessageId = 0;

    /**
     * The hint and the loading holder are returned as plain View, so callers can change visibility
     * or layout but not the TextView or RelativeLayout methods.
     */
    public ImageView getImageView() { return imageView; }
    public View getImageHint() { return imageViewHint; }
    public View getVideoLoadingHolder() { return videoLoadingHolder; }

    /**
     * The view must be the inflated row itself, because every lookup searches only below it. The
     * lookups are generic, so each result is cast to its field's type at assignment, and a layout
     * element of the wrong class fails here rather than at bind time. Binding code should check
     * for null on any view that some row layouts may leave out.
     */
    public MessageViewHolder(View view) {
        super(view);
        messageText = view.findViewById(R.id.userMessageMessageView);
        interactionButton = view.findViewById(R.id.userMessageInteractionButton);
        bubbleLayout = view.findViewById(R.id.userMessageBubbleLayout);
        detailsLayout = view.findViewById(R.id.userMessageDetailsLayout);
        profileImage = view.findViewById(R.id.userMessageProfileImage);
        usernameView = view.findViewById(R.id.userMessageUsername);
        dateView = view.findViewById(R.id.userMessageDate);
        viewsView = view.findViewById(R.id.userMessageViews);
        topView = view.findViewById(R.id.userMessageTopView);
        imageView = view.findViewById(R.id.userMessageImageView);
        imageViewLoader = view.findViewById(R.id.userMessageImageViewLoader);
        imageViewHint = view.findViewById(R.id.userMessageImageViewHint);
        videoSmallPreload = view.findViewById(R.id.userMessageVideoSmallPreload);
        videoButtonHolder = view.findViewById(R.id.userMessageVideoButtonHolder);
        videoPlayPreloadText = view.findViewById(R.id.userMessageVideoPlayPreloadTextView);
        videoLoadingHolder = view.findViewById(R.id.userMessageVideoLoadingHolder);
        videoProgressView = view.findViewById(R.id.userMessageVideoProgressView);
        videoLoadingText = view.findViewById(R.id.userMessageVideoLoadingTextView);
        videoResumeHolder = view.findViewById(R.id.userMessageVideoResumeHolder);
        videoResumeTitle = view.findViewById(R.id.userMessageVideoResumeTitle);
        videoResumePosition = view.findViewById(R.id.userMessageVideoResumePosition);
        videoResumeDuration = view.findViewById(R.id.userMessageVideoResumeDuration);
        videoResumeProgressPercent = view.findViewById(R.id.userMessageVideoResumeProgressPercent);
        countdownLabel = view.findViewById(R.id.userMessageCountdownLabel);
        countText = view.findViewById(R.id.userMessageCountText);
        actionsView = view.findViewById(R.id.userMessageActionsView);
        controlsView = view.findViewById(R.id.userMessageControlsView);
        audioLayout = view.findViewById(R.id.userMessageAudioLayout);
    }
}
