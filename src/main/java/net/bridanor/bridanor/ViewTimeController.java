/*
 * A compound control that switches between choosing a view count and choosing a time. Mode 0
 * selects the views button and shows a spinner over viewCountsWithUnlimited. Any other mode
 * selects the time button and shows a label with timeIndex formatted by TimeSlider. Picking a
 * spinner entry stores the position and notifies the views listener; a tap on the label notifies
 * the time listener only outside mode 0. The constructor runs setup, which inflates the layout and
 * finds the subviews that updateViews needs.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public class ViewTimeController extends RelativeLayout {
    /**
     * Spinner entries: position 0 means unlimited and position n means n views. For example,
     * viewIndex 3 shows "3 Views".
     */
    public static String[] viewCountsWithUnlimited = new String[] {
        "Unlimited",
        "1 View",
        "2 Views",
        "3 Views",
        "4 Views",
        "5 Views",
        "6 Views",
        "7 Views",
        "8 Views",
        "9 Views",
        "10 Views",
        "11 Views",
        "12 Views",
        "13 Views",
        "14 Views",
        "15 Views",
        "16 Views",
        "17 Views",
        "18 Views",
        "19 Views",
        "20 Views",
        "21 Views",
        "22 Views",
        "23 Views",
        "24 Views",
        "25 Views",
        "26 Views",
        "27 Views",
        "28 Views",
        "29 Views",
        "30 Views",
        "31 Views",
        "32 Views",
        "33 Views",
        "34 Views",
        "35 Views",
        "36 Views",
        "37 Views",
        "38 Views",
        "39 Views",
        "40 Views",
        "41 Views",
        "42 Views",
        "43 Views",
        "44 Views",
        "45 Views",
        "46 Views",
        "47 Views",
        "48 Views",
        "49 Views",
        "50 Views"
    };

    /**
     * The same labels without the unlimited entry, so index i stands for i + 1 views. The spinner
     * here does not use this array.
     */
    public static String[] viewCounts = new String[] {
            "1 View",
            "2 Views",
            "3 Views",
            "4 Views",
            "5 Views",
            "6 Views",
            "7 Views",
            "8 Views",
            "9 Views",
            "10 Views",
            "11 Views",
            "12 Views",
            "13 Views",
            "14 Views",
            "15 Views",
            "16 Views",
            "17 Views",
            "18 Views",
            "19 Views",
            "20 Views",
            "21 Views",
            "22 Views",
            "23 Views",
            "24 Views",
            "25 Views",
            "26 Views",
            "27 Views",
            "28 Views",
            "29 Views",
            "30 Views",
            "31 Views",
            "32 Views",
            "33 Views",
            "34 Views",
            "35 Views",
            "36 Views",
            "37 Views",
            "38 Views",
            "39 Views",
            "40 Views",
            "41 Views",
            "42 Views",
            "43 Views",
            "44 Views",
            "45 Views",
            "46 Views",
            "47 Views",
            "48 Views",
            "49 Views",
            "50 Views"
    };

    /**
     * updateViews treats 0 as the views tab and any other value as the time tab.
     */
    public int mode = 0;
    public int viewIndex = 0;
    /**
     * Read only in updateViews to build the label, so a caller that changes it must call
     * updateViews or setMode to refresh the text.
     */
    public int timeIndex = 0;
    LayoutInflater layoutInflater;
    private Button  viewsButton, timeButton, labelButton;
    private Spinner spinner;
    Context context;
    private OnViewsChangedListener viewsChangedListener;
    private OnTimeClickedListener timeClickedListener;

    public interface OnViewsChangedListener {
        void onViewsChanged(int i);
    }

    /** Registers a callback to be invoked when user clicks the time button */
    public void setOnTimeValueClickedListener(OnTimeClickedListener listener) {
        timeClickedListener = listener;
    }

    /** Registers a callback to be invoked when the selected view count changes */
    public void setOnViewsValueClickedListener(OnViewsChangedListener listener) {
        viewsChangedListener = listener;
    }

    public interface OnTimeClickedListener {
        void onTimeValueClicked();
    }

    public ViewTimeController(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        setup();
    }

    /**
     * Fires for every spinner selection, even when the position has not changed.
     */
    private void setViews(int index) {
        viewIndex = index;
        if (viewsChangedListener != null) {
            viewsChangedListener.onViewsChanged(index);
        }
    }

    public void setMode(int m) {
        mode = m;
        // Restyles at once, so a mode change is visible without another call.
        updateViews();
    }

    public void setup() {
        layoutInflater.inflate(R.layout.view_time_controller_view, this, true);

        spinner = findViewById(R.id.viewTimeSpinner);
        // bringToFront moves the spinner to the end of its parent's child list, so it is drawn
        // above its siblings.
        spinner.bringToFront();
        labelButton = findViewById(R.id.viewTimeControllerLabel);
        viewsButton = findViewById(R.id.viewTimeControllerViews);
        timeButton = findViewById(R.id.viewTimeControllerTime);

        viewsButton.setTypeface(BridaNor.getIconFont());
        timeButton.setTypeface(BridaNor.getIconFont());

        // Runs inside the constructor, before any caller can register a listener, so the initial
        // styling reaches no callbacks.
        setMode(0);

        viewsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(0);
            }
        });
        timeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(1);
            }
        });

        labelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimeClicked();
            }
        });

        labelButton.setTypeface(BridaNor.getGlyphFont());

        // The base adapter inflates view_spinner_layout for each row. Both overrides cast that row
        // to TextView, so the layout's root must be a TextView.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.view_spinner_layout, viewCountsWithUnlimited) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textViewDropDown = (TextView) view;
                textViewDropDown.setTypeface(BridaNor.getGlyphFont());
                return view;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textViewSelected = (TextView) view;
                textViewSelected.setTypeface(BridaNor.getGlyphFont());
                return view;
            }
        };

        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the index into viewCountsWithUnlimited.
                setViews(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // ignore.
            }
        });
    }

    public void onTimeClicked() {
        // In mode 0 the label is GONE, and this check also ignores taps made through code there.
        if (mode != 0) {
            notifyTimeClicked();
        }
    }

    public void updateViews() {
        if (mode == 0) {
            viewsButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_gray_button, null));
            timeButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gray_black_button, null));
            viewsButton.setBackground(ContextCompat.getDrawable(context, R.drawable.view_time_views_selected));
            timeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.view_time_time_unselected));
            spinner.setVisibility(View.VISIBLE);
            labelButton.setVisibility(View.GONE);
        }
        else {
            timeButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_gray_button, null));
            viewsButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gray_black_button, null));
            timeButton.setBackground(ContextCompat.getDrawable(context,R.drawable.view_time_time_selected));
            viewsButton.setBackground(ContextCompat.getDrawable(context,R.drawable.view_time_views_unselected));
            spinner.setVisibility(View.GONE);
            labelButton.setVisibility(View.VISIBLE);
        }
        // Both branches then sync the spinner selection and the label text, so switching modes
        // shows the current viewIndex and timeIndex.
        spinner.setSelection(viewIndex, true);
        labelButton.setText(TimeSlider.formatDuration(timeIndex, false));
    }

    public void notifyTimeClicked() {
        // Does nothing when no time listener is registered.
        if (timeClickedListener != null) {
            timeClickedListener.onTimeValueClicked();

        }
    }
}
