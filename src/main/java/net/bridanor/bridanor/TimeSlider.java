/*
 * Picks a duration in seconds with a SeekBar whose positions index into a fixed list of durations.
 * The basic list has 47 values from 5 seconds to 10 days; the pro list has 87 values, extending it
 * by whole days up to 50. Both lists are built lazily and cached in static fields shared by every
 * instance. showWithPro sets the mode and range, makes this view and its parent visible and moves
 * the thumb to the given duration. The okay button reports the selected seconds to the listener,
 * and both buttons hide the panel again.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class TimeSlider extends RelativeLayout {

    /**
     * Static caches filled by the getters; reassigning them changes the lists every slider uses.
     */
    public static ArrayList<Integer> basicDurations;
    public static ArrayList<Integer> proDurations;
    private boolean pro = false;
    private SeekBar seekBar;
    private Button okayButton;
    private Button cancelButton;
    private TextView titleView;
    private TextView subTitleView;
    private TextView valueView;
    private OnTimeSelectedListener selectedListener;

    LayoutInflater layoutInflater;
    Context context;
    /**
     * Always searches the pro list. Because that list begins with the basic list, a basic value
     * has the same index in both, and a value in neither list maps to 0, the 5-second entry. The
     * comparison unboxes the Integer, so it compares numbers rather than references.
     */
    private int indexOfDuration(int duration) {
        for (int i = 0; i < getProDurations().size(); i++) {
            if (getProDurations().get(i) == duration) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Rebuilds when the cache is null or empty; otherwise returns the cached list.
     */
    public static ArrayList<Integer> getProDurations() {
        if (proDurations == null || proDurations.size() <= 0) {
            proDurations = buildProDurations();
        } else {
            return proDurations;
        }

        return proDurations;
    }

    /**
     * Appends days 11 to 50 as seconds after the basic list; 50 days is 4,320,000, well inside int
     * range.
     */
    public static ArrayList<Integer> buildProDurations() {
        ArrayList<Integer> result = buildBaseDurations();
        for (int i = 11; i <= 50; i++) {
            int inDays = (i * 24 * 60 * 60);
            result.add(inDays);
        }

        return result;
    }

    public TimeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = LayoutInflater.from(context);
        this.context = context;

        initViews();
    }

    public static ArrayList<Integer> getBasicDurations() {
        if (basicDurations == null || basicDurations.size() <= 0) {
            basicDurations = buildBaseDurations();
        } else {
            return basicDurations;
        }

        return basicDurations;
    }

    /**
     * Ascending seconds: 5 to 60 seconds, 2 to 45 minutes, 1 to 24 hours, then 2 to 10 days, for
     * 47 entries.
     */
    public static ArrayList<Integer> buildBaseDurations() {
        ArrayList<Integer> timeItems = new ArrayList<Integer>();
        timeItems.add(5);
        timeItems.add(10);
        timeItems.add(20);
        timeItems.add(30);
        timeItems.add(45);
        timeItems.add(60);
        timeItems.add(2 * 60);
        timeItems.add(3 * 60);
        timeItems.add(4 * 60);
        timeItems.add(5 * 60);
        timeItems.add(10 * 60);
        timeItems.add(15 * 60);
        timeItems.add(30 * 60);
        timeItems.add(45 * 60);
        timeItems.add(60 * 60);
        timeItems.add(2 * 60 * 60);
        timeItems.add(3 * 60 * 60);
        timeItems.add(4 * 60 * 60);
        timeItems.add(5 * 60 * 60);
        timeItems.add(6 * 60 * 60);
        timeItems.add(7 * 60 * 60);
        timeItems.add(8 * 60 * 60);
        timeItems.add(9 * 60 * 60);
        timeItems.add(10 * 60 * 60);
        timeItems.add(11 * 60 * 60);
        timeItems.add(12 * 60 * 60);
        timeItems.add(13 * 60 * 60);
        timeItems.add(14 * 60 * 60);
        timeItems.add(15 * 60 * 60);
        timeItems.add(16 * 60 * 60);
        timeItems.add(17 * 60 * 60);
        timeItems.add(18 * 60 * 60);
        timeItems.add(19 * 60 * 60);
        timeItems.add(20 * 60 * 60);
        timeItems.add(21 * 60 * 60);
        timeItems.add(22 * 60 * 60);
        timeItems.add(23 * 60 * 60);
        timeItems.add(24 * 60 * 60);

        timeItems.add(2 * 24 * 60 * 60);
        timeItems.add(3 * 24 * 60 * 60);
        timeItems.add(4 * 24 * 60 * 60);
        timeItems.add(5 * 24 * 60 * 60);
        timeItems.add(6 * 24 * 60 * 60);
        timeItems.add(7 * 24 * 60 * 60);
        timeItems.add(8 * 24 * 60 * 60);
        timeItems.add(9 * 24 * 60 * 60);
        timeItems.add(10 * 24 * 60 * 60);

        return timeItems;
    }

    /**
     * Picks the largest unit that fits and truncates: 45 gives "45 seconds", 90 gives "1 minute",
     * 5400 gives "1 hour" and 200000 gives "2 days". With proSeconds the second and minute words
     * are shortened, so 90 gives "1 min" and 150 gives "2 mins"; hours and days read the same in
     * both modes.
     */
    public static String formatDuration(int seconds, boolean proSeconds) {
        String result = "";
        String sec = "seconds";
        String minute = "minute";
        if (proSeconds) {
            sec = "secs";
            minute = "min";
        }

        if (seconds < 60) {
            result = seconds + " " + sec;
        } else if (seconds < 60 * 60) {
            result = (seconds / 60) + " "+ minute + ((seconds / 60) == 1 ? "" : "s");
        } else if (seconds < 24 * 60 * 60) {
            result = (seconds / (60 * 60)) + " hour" + ((seconds / (60 * 60)) == 1 ? "" : "s");
        } else {
            result = (seconds / (24 * 60 * 60)) + " day" + ((seconds / (24 * 60 * 60)) == 1 ? "" : "s");
        }
        return result;
    }

    public void onCancel() {
        hide();
    }

    /**
     * Hides the parent too, so the slider must have a parent View when this runs.
     */
    public void hide() {
        this.setVisibility(GONE);
        ((View)this.getParent()).setVisibility(GONE);
    }

    public void initViews() {
        layoutInflater.inflate(R.layout.time_slider_view, this, true);
        valueView  = (TextView) findViewById(R.id.timeSliderValue);
        titleView = (TextView) findViewById(R.id.timeSliderTitle);
        subTitleView = (TextView) findViewById(R.id.timeSliderSubTitle);
        titleView.setTypeface(BridaNor.getIconFont());
        okayButton = (Button) findViewById(R.id.timeSliderOkay);
        cancelButton = (Button) findViewById(R.id.timeSliderCancel);
        okayButton.setTypeface(BridaNor.getIconFont());
        cancelButton.setTypeface(BridaNor.getIconFont());

        okayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onOkay();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        setupSeekBar();
    }

    public boolean isSliderVisible() {
        return (this.getVisibility() == VISIBLE);
    }

    /**
     * Reads the value from the list that matches the current mode, so the progress index must lie
     * within that list. The panel hides even when no listener is set.
     */
    public void onOkay() {
        if (selectedListener != null) {
            selectedListener.onTimeSelected(pro ? getProDurations().get(seekBar.getProgress()) : getBasicDurations().get(seekBar.getProgress()));
        }
        hide();
    }

    /**
     * Runs during construction, when pro is still false, so the initial range is the basic list
     * with max 46.
     */
    public void setupSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.timeSliderSeekBar);

        int maxValue = (pro) ? getProDurations().size() - 1 : getBasicDurations().size() - 1;
        seekBar.setMax(maxValue);
        seekBar.incrementProgressBy(1);
        seekBar.setProgressTintList(ColorStateList.valueOf(Color.DKGRAY));
        Drawable thumbDrawable = seekBar.getThumb();
        // The thumb drawable from the layout must be a LayerDrawable containing the
        // sliderThumbBomb layer, or this cast or the lookup fails.
        LayerDrawable thumbLayerDrawable = (LayerDrawable) thumbDrawable;
        thumbLayerDrawable.findDrawableByLayerId(R.id.sliderThumbBomb).setTint(Color.WHITE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Keeps valueView in step with each progress change, always using the long unit
                // words.
                valueView.setText(formatSeconds(pro ? getProDurations().get(i) : getBasicDurations().get(i)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBar.setProgress(0);
    }

    public void show(int seconds) {
        showWithPro(seconds, false);
    }

    /**
     * The new max is set before setProgress so the target index is checked against the list for
     * this mode. A pro-only duration shown in basic mode yields an index above max, which SeekBar
     * clamps to max.
     */
    public void showWithPro(int seconds, boolean pro) {
        this.pro = pro;

        if (pro) {
            seekBar.setMax(getProDurations().size() - 1);
        } else {
            seekBar.setMax(getBasicDurations().size() - 1);
        }

        this.setVisibility(VISIBLE);
        ((View)this.getParent()).setVisibility(VISIBLE);
        int foundValue = this.indexOfDuration(seconds);
        seekBar.setProgress(foundValue);
    }

    /**
     * Always uses the long unit words.
     */
    public String formatSeconds(int value) {
        return formatDuration(value, false);
    }

    public void setOnTimeSelectedListener(OnTimeSelectedListener listener) {
        this.selectedListener = listener;
    }

    public interface OnTimeSelectedListener {
        void onTimeSelected(int newValue);
    }

}
