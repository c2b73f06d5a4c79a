/*
 * Shows a panel for choosing how a message is pinned: a standard pin, or an announcement whose
 * colour scheme and comment and vote options are picked here. initViews inflates the layout,
 * styles the icon buttons and wires click listeners that update the preview card and the selection
 * fields selectedColorIndex, textColor, backgroundColor, borderColor, commentsEnabled and
 * votesEnabled. The two pin buttons hide the panel and pass pinId and those fields to
 * pageActivity. hide restores the preview visuals while show resets the selection fields, so a
 * reopened panel starts at the first colour with comments on and votes off.
 */
package net.bridanor.bridanor.pinPost;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.bridanor.bridanor.Activities.PageActivity;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;

public class BuyPinTypeView extends RelativeLayout {
    private final Context context;
    private AttributeSet attrs;
    private LayoutInflater layoutInflater;

    private RelativeLayout rootLayout;

    /**
     * pinId and pageActivity must be set by the caller before a pin button is tapped; with
     * pageActivity null the panel still hides but nothing is sent.
     */
    public int pinId;
    public PageActivity pageActivity;

    // Buttons and announcement sample views
    private Button standardPinButton;
    private Button announcementPinButton;
    private Button commentEnableButton;
    private Button voteEnableButton;
    private CardView announcementCard;
    private TextView firstAnnouncementText;
    private TextView secondAnnouncementText;

    /**
     * Stroke colours for selected and unselected buttons; initViews replaces the unselected and
     * enabled values with dark-mode or light-mode ones.
     */
    private String accentColor = "#4295F7";
    private String unselectedColor = "#DDDDDD";
    private String unselectedTextColor = "DDDDDD";
    private String enabledTextColor = "#4295F7";
    private String cardColor = "#FFFFFF";
    /**
     * Announcement colours sent with the pin request, written as hex without a leading #; the
     * white button and resetState set them back to empty.
     */
    private String borderColor = "";
    private String backgroundColor = "";
    private String textColor = "";

    /**
     * Toggled by the comment and vote buttons and sent as "1" or "0".
     */
    private boolean commentsEnabled = true;
    private boolean votesEnabled = false;

    /**
     * Position in pinTypeButtons of the chosen colour, sent with the announcement request.
     */
    private int selectedColorIndex = 0;

    /**
     * The six colour buttons in the order white, yellow, green, orange, aqua, pink; null until
     * initViews reaches its end.
     */
    Button[] pinTypeButtons;

    public BuyPinTypeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.attrs = attributeSet;
        initViews();
    }

    /**
     * Gives the button at index the accent stroke and the icon glyph and clears the others, so an
     * index outside 0 to 5 leaves all of them unselected. Returns early if initViews never built
     * the array.
     */
    private void highlightButton(int index){
        if(pinTypeButtons == null) return;
        for(int i = 0; i < pinTypeButtons.length; i++){
            Button button = pinTypeButtons[i];
            if(i == index){
                setButtonStroke(button, accentColor);
                pinTypeButtons[i].setText("\uf270");
            } else {
                setButtonStroke(button, unselectedColor);
                pinTypeButtons[i].setText("");
            }
        }
    }

    private void setTextViewBackgroundColor (TextView textView, String color){
        try {
            if(textView != null){
                // mutate gives this view its own drawable, so recolouring it does not change other
                // views loaded from the same resource; a background that is not a
                // GradientDrawable, or a bad colour string, throws and is ignored.
                GradientDrawable textBackground = (GradientDrawable) textView.getBackground().mutate();
                textBackground.setColor(Color.parseColor(color));
                textView.setBackground(textBackground);
            }
        } catch (Exception ignored){}
    }

    /**
     * Restores only the preview visuals: default card colours, the first colour button
     * highlighted, comments shown on and votes shown off. The selection fields are left alone,
     * which lets the announcement button read them after calling hide.
     */
    private void resetColors(){
        String announcementBackgroundColor = "#eeeeee";
        if(AppStorage.isDarkMode(this.context)){
            announcementBackgroundColor = "#2C2C2C";
        }
        applyAnnouncementColors(cardColor, announcementBackgroundColor);
        highlightButton(0);

        if (commentEnableButton != null) {
            commentEnableButton.setTextColor(Color.parseColor(enabledTextColor));
            setButtonStroke(commentEnableButton, accentColor);
        }
        if (voteEnableButton != null) {
            voteEnableButton.setTextColor(Color.parseColor(unselectedTextColor));
            setButtonStroke(voteEnableButton, unselectedColor);
        }
    }

    /**
     * commentsEnabled and votesEnabled return to comments on and votes off, matching the buttons.
     */
    private void resetState(){
        // Called from show, so values chosen before a hide stay readable until the panel opens
        // again.
        selectedColorIndex = 0;
        commentsEnabled = true;
        votesEnabled = false;
        borderColor = "";
        backgroundColor = "";
        textColor = "";
    }

    /**
     * Both colours are parsed inside one try, so a bad card colour also skips the text
     * backgrounds.
     */
    private void applyAnnouncementColors (String cardBackground, String textBackground){
        if (announcementCard != null) {
            try {
                int c = Color.parseColor(cardBackground);
                announcementCard.setCardBackgroundColor(c);
                setTextViewBackgroundColor(firstAnnouncementText, textBackground);
                setTextViewBackgroundColor(secondAnnouncementText, textBackground);
            } catch (Exception ignored){}
        }
    }

    private void setButtonStroke(Button button, String strokeColor) {
        styleButton(button, strokeColor, false, "");
    }

    /**
     * Shared by stroke-only and filled styling; the stroke is 4 px in dark mode and 2 px
     * otherwise, and with setFill false the current fill is kept.
     */
    private void styleButton(Button button, String strokeColor, boolean setFill, String fillColor) {
        if(button != null) {
            try {
                GradientDrawable btnBackground = (GradientDrawable) button.getBackground().mutate();
                int strokeWidth = AppStorage.isDarkMode(this.context) ? 4 : 2;
                btnBackground.setStroke(strokeWidth, Color.parseColor(strokeColor));
                if(setFill) {
                    btnBackground.setColor(Color.parseColor(fillColor));
                }
                button.setBackground(btnBackground);
            } catch (Exception ignored){}
        }
    }

    /**
     * Hides the panel and resets its look; the pin buttons call this before sending, and a tap on
     * the top area calls it to dismiss the panel.
     */
    public void hide(){
        this.setVisibility(GONE);
        resetColors();
    }

    /**
     * Makes the panel visible with fresh selection values; the visuals come from initViews or from
     * the last hide.
     */
    public void show(){
        this.setVisibility(VISIBLE);
        resetState();
    }

    /**
     * Runs once from the constructor. Everything sits in one try, so a missing view aborts the
     * rest and leaves later fields null, which the null checks in the styling methods tolerate.
     */
    public void initViews(){
        try {
            // With attachToRoot true the layout is added to this view, so view is this panel and
            // the lookups search its new children.
            View view = layoutInflater.inflate(R.layout.view_pin_post_buy_type, this, true);
            rootLayout = view.findViewById(R.id.buyPinTypeRootRelativeLayout);

            RelativeLayout topLayout = view.findViewById(R.id.mainPinTypeTopRelativeLayout);

            TextView titleIcon = view.findViewById(R.id.pinTypeHeaderTitleIconTextView);
            titleIcon.setTypeface(BridaNor.getIconFont());

            CardView normalPinPostCard = view.findViewById(R.id.itemPinPostRootCardView);
            // The sample pin card is shown with no margins inside this panel.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) normalPinPostCard.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            normalPinPostCard.requestLayout();

            TextView upArrowIcon = view.findViewById(R.id.buyArrowUpTextView);
            upArrowIcon.setTypeface(BridaNor.getIconFont());

            TextView downArrowIcon = view.findViewById(R.id.buyArrowDownTextView);
            downArrowIcon.setTypeface(BridaNor.getIconFont());

            // Announcement sample
            announcementCard = view.findViewById(R.id.itemPinPostAnnouncementRootCardView);
            firstAnnouncementText = view.findViewById(R.id.itemAnnouncementFirstTextView);
            String firstTextBackgroundColor = "#eeeeee";
            if(AppStorage.isDarkMode(this.context)) {
                firstTextBackgroundColor = "#1F1F1F";
            }
            setTextViewBackgroundColor(firstAnnouncementText, firstTextBackgroundColor);
            secondAnnouncementText = view.findViewById(R.id.itemAnnouncementSecondTextView);
            String secondTextBackgroundColor = "#eeeeee";
            if(AppStorage.isDarkMode(this.context)) {
                secondTextBackgroundColor = "#1F1F1F";
            }
            setTextViewBackgroundColor(secondAnnouncementText, secondTextBackgroundColor);

            // Comment and vote button
            enabledTextColor = AppStorage.isDarkMode(this.context) ? "#ffffff" : "#4295F7";
            // Dark mode uses one grey for unselected strokes and text and white for enabled text;
            // light mode uses a pale grey and the accent blue.
            unselectedColor = AppStorage.isDarkMode(this.context) ? "#707070" : "#dddddd";
            unselectedTextColor = AppStorage.isDarkMode(this.context) ? "#707070" : "#dddddd";
            commentEnableButton = view.findViewById(R.id.pinPostCommentEnableButton);
            commentEnableButton.setTypeface(BridaNor.getIconFont());
            // Comments start enabled, so the button starts with the accent look to match
            // commentsEnabled.
            commentEnableButton.setTextColor(Color.parseColor(enabledTextColor));
            setButtonStroke(commentEnableButton, accentColor);
            commentEnableButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the flag and restyles the button to match it.
                    commentsEnabled = !commentsEnabled;
                    if(commentsEnabled) {
                        commentEnableButton.setTextColor(Color.parseColor(enabledTextColor));
                        setButtonStroke(commentEnableButton, accentColor);
                    }else {
                        commentEnableButton.setTextColor(Color.parseColor(unselectedTextColor));
                        setButtonStroke(commentEnableButton, unselectedColor);
                    }
                }
            });
            voteEnableButton = view.findViewById(R.id.pinPostVoteEnableButton);
            voteEnableButton.setTypeface(BridaNor.getIconFont());
            voteEnableButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same toggle as for comments, applied to votesEnabled.
                    votesEnabled = !votesEnabled;
                    if(votesEnabled) {
                        voteEnableButton.setTextColor(Color.parseColor(enabledTextColor));
                        setButtonStroke(voteEnableButton, accentColor);
                    }else {
                        voteEnableButton.setTextColor(Color.parseColor(unselectedTextColor));
                        setButtonStroke(voteEnableButton, unselectedColor);
                    }
                }
            });

            // In dark mode the card colour and two of the request colours start dark; the white
            // button and resetState set the request colours back to empty.
            if(AppStorage.isDarkMode(this.context)){
                borderColor = "2C2C2C";
                backgroundColor = "1F1F1F";
                cardColor = "#1F1F1F";
            }

            String announcementBackgroundColor = "#eeeeee";
            if(AppStorage.isDarkMode(this.context)){
                announcementBackgroundColor = "#2C2C2C";
            }

            // Background color application of announcement sections
            applyAnnouncementColors(cardColor,announcementBackgroundColor);

            // Announcement colors buttons
            Button whiteColorButton = view.findViewById(R.id.pinPostAnnouncementWhiteColorButton);
            whiteColorButton.setTypeface(BridaNor.getIconFont());

            // The white button starts selected with the accent stroke and is filled with
            // cardColor, which is dark in dark mode.
            styleButton(whiteColorButton, accentColor, true, cardColor);
            whiteColorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first choice sends empty colours and restores the card and text
                    // backgrounds used at start-up.
                    selectedColorIndex = 0;
                    textColor = "";
                    backgroundColor = "";
                    borderColor = "";
                    String textBackgroundColor = "#eeeeee";
                    if(AppStorage.isDarkMode(context)){
                        textBackgroundColor = "#2C2C2C";
                    }
                    applyAnnouncementColors(cardColor, textBackgroundColor);
                    highlightButton(0);
                }
            });

            Button yellowColorButton = view.findViewById(R.id.pinPostAnnouncementYellowColorButton);
            yellowColorButton.setTypeface(BridaNor.getIconFont());
            // Unselected choices get the unselected stroke and are filled with their own card
            // colour.
            styleButton(yellowColorButton, unselectedColor, true,"#ffFEFFAC");
            yellowColorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each coloured choice stores the request colours without # and previews them
                    // with #. The card takes the background colour and the text blocks take the
                    // border colour; for example, yellow sends backgroundColor ffFEFFAC while the
                    // preview parses #ffFEFFAC.
                    selectedColorIndex = 1;
                    textColor = "ff3D3D3D";
                    backgroundColor = "ffFEFFAC";
                    borderColor = "ffF0C505";
                    applyAnnouncementColors("#ffFEFFAC","#ffF0C505");
                    highlightButton(1);
                }
            });

            Button greenColorButton = view.findViewById(R.id.pinPostAnnouncementGreenColorButton);
            greenColorButton.setTypeface(BridaNor.getIconFont());
            styleButton(greenColorButton, unselectedColor, true, "#ff94FDC5");
            greenColorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedColorIndex = 2;
                    textColor = "ff3D3D3D";
                    backgroundColor = "ff94FDC5";
                    borderColor = "ff4BA474";
                    applyAnnouncementColors("#ff94FDC5","#ff4BA474");
                    highlightButton(2);
                }
            });

            Button orangeColorButton = view.findViewById(R.id.pinPostAnnouncementOrangeColorButton);
            orangeColorButton.setTypeface(BridaNor.getIconFont());
            styleButton(orangeColorButton,unselectedColor, true,"#ffFED180");
            orangeColorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedColorIndex = 3;
                    textColor = "ff3D3D3D";
                    backgroundColor = "ffFED180";
                    borderColor = "ffFF973B";
                    applyAnnouncementColors("#ffFED180","#ffFF973B");
                    highlightButton(3);
                }
            });

            Button aquaColorButton = view.findViewById(R.id.pinPostAnnouncementAquaColorButton);
            aquaColorButton.setTypeface(BridaNor.getIconFont());
            styleButton(aquaColorButton,unselectedColor,true,"#ff11EFF7");
            aquaColorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedColorIndex = 4;
                    // Aqua and pink follow the same pattern but send their own text colour instead
                    // of the shared dark grey.
                    textColor = "ff0E3465";
                    backgroundColor = "ff11EFF7";
                    borderColor = "FF0F91AD";
                    applyAnnouncementColors("#ff11EFF7","#FF0F91AD");
                    highlightButton(4);
                }
            });

            Button pinkColorButton = view.findViewById(R.id.pinPostAnnouncementPinkColorButton);
            pinkColorButton.setTypeface(BridaNor.getIconFont());
            styleButton(pinkColorButton, unselectedColor, true,"#ffFFD8D8");
            pinkColorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedColorIndex = 5;
                    textColor = "ff8B0F4C";
                    backgroundColor = "ffFFD8D8";
                    borderColor = "FFF5A2A2";
                    applyAnnouncementColors("#ffFFD8D8","#FFF5A2A2");
                    highlightButton(5);
                }
            });

            // The order must match the indices set by the click handlers, because highlightButton
            // selects by position.
            pinTypeButtons = new Button[] {
                whiteColorButton,
                yellowColorButton,
                greenColorButton,
                orangeColorButton,
                aquaColorButton,
                pinkColorButton
            };

            // Tapping the top area dismisses the panel without pinning.
            topLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

            standardPinButton = view.findViewById(R.id.standardPinButton);
            // Both pin buttons use the same tint list, read through the app-wide context.
            ColorStateList tintList3 = ResourcesCompat.getColorStateList(BridaNor.getContext().getResources(), R.color.blue_down_button_pinpost, null);
            standardPinButton.setBackgroundTintList(tintList3);
            standardPinButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A standard pin sends only pinId.
                    hide();
                    if(pageActivity != null) {
                        pageActivity.pinMessage(pinId);
                    }
                }
            });

            announcementPinButton = view.findViewById(R.id.announcementPinButton);
            ColorStateList tintList2 = ResourcesCompat.getColorStateList(BridaNor.getContext().getResources(), R.color.blue_down_button_pinpost, null);
            announcementPinButton.setBackgroundTintList(tintList2);
            announcementPinButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // hide runs first but only resets the visuals, so the colour and toggle fields
                    // read below still hold the user's choices; the next show resets them.
                    hide();
                    if(pageActivity != null) {
                        String commentsValue = commentsEnabled ? "1" : "0";
                        String votesValue = votesEnabled ? "1" : "0";
                        pageActivity.sendPinRequest(pinId, 0, 1, backgroundColor, borderColor, textColor, selectedColorIndex, commentsValue, votesValue);
                    }
                }
            });
        } catch (Exception ignored){}
    }


}
