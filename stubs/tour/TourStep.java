// Stand-in for the tour library's target (the library is not served): one step of the tour,
// the view it points at and the text shown for it ("Title \n description").
package tour;

import android.view.View;

public class TourStep {

    public final View view;
    public final String text;

    public TourStep(View view, String text) {
        this.view = view;
        this.text = text;
    }
}
