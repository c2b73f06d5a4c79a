// Stand-in for the tour library's dialog (the library is not served): shows the steps one after
// another over the screen; a tap moves to the next step and the last tap dismisses the dialog.
package tour;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class TourDialog extends Dialog {

    private final ArrayList<TourStep> steps;
    private final TextView textView;
    private int step = 0;

    public TourDialog(Activity activity, ArrayList<TourStep> steps) {
        super(activity);
        this.steps = steps;
        textView = new TextView(activity);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(48, 48, 48, 48);
        textView.setTextSize(18);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step++;
                if (step >= TourDialog.this.steps.size()) {
                    dismiss();
                } else {
                    showStep();
                }
            }
        });
        setContentView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(true);
        showStep();
    }

    /** Colour of the dimmed screen behind the steps. */
    public TourDialog setBackgroundColorRes(int colorRes) {
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), colorRes)));
        }
        return this;
    }

    /** Text colour of the steps. */
    public TourDialog setTextColorRes(int colorRes) {
        textView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        return this;
    }

    /** Colour of the step's title line; the stand-in draws the whole text in one colour. */
    public TourDialog setTitleColorRes(int colorRes) {
        return setTextColorRes(colorRes);
    }

    /** Colour of the step's description; the stand-in draws the whole text in one colour. */
    public TourDialog setDescriptionColorRes(int colorRes) {
        return setTextColorRes(colorRes);
    }

    private void showStep() {
        if (step < steps.size()) {
            textView.setText(steps.get(step).text);
        }
    }
}
