/*
 * Shows a list of item groups in a bottom sheet, where tapping a row makes it the single selection
 * and closes the sheet. The constructor builds the list with a SingleChoiceAdapter and installs a
 * click callback through which the dialog tracks the selected index itself, updates the groups'
 * selected flags and forwards changed selections to the caller's listener. onCreate then sizes the
 * window to the shorter screen side and, on newer systems, sets the status and navigation bar
 * colors.
 */
package app.picker;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import net.bridanor.bridanor.R;

import listener.OnItemClickListener;
import media.ItemGroup;
import theme.ThemeConfig;

public class PickerDialog extends BottomSheetDialog {


    private SingleChoiceAdapter  adapter    ;
    private List<ItemGroup>      items      ;
    /**
     * Index the dialog treats as selected; it starts at 0 whatever the groups' own flags say.
     */
    private int                  selectedIndex = 0;
    private OnItemClickListener  listener   ;
    private ThemeConfig          config     ;

    public PickerDialog(@NonNull Context ctx, ThemeConfig config, List<ItemGroup> items, OnItemClickListener l) {
        super(ctx, R.style.groupDialogTheme);
        setContentView(R.layout.picker_group_dialog);

        this.config = config;
        this.items = items;
        this.listener = l;

        // setContentView above must run first so the list view exists to be found.
        RecyclerView recyclerView = getDelegate().findViewById(R.id.groupList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new SingleChoiceAdapter(ctx, this.items, config.getTintList());
        adapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                // The adapter calls this before its own selection check, so the flag set here
                // makes the adapter see the tapped group as already selected and skip its own
                // update.
                if (selectedIndex != position) {

                    items.get(selectedIndex).setSelected(false);
                    adapter.notifyItemChanged(selectedIndex);
                    selectedIndex = position;

                    items.get(selectedIndex).setSelected(true);
                    adapter.notifyItemChanged(selectedIndex);

                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }

                // Closes on every tap, including a tap on the row already selected, which does not
                // reach the caller's listener.
                dismiss();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {

            Display display = window.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();

            int SDK_INT = Build.VERSION.SDK_INT;
            if (SDK_INT >= 17) {
                // Real metrics give the full display size including system decoration areas; below
                // API 17 the usable area is used instead.
                display.getRealMetrics(metrics);
            } else {
                display.getMetrics(metrics);
            }

            // Width follows the shorter screen side regardless of orientation.
            int horzRes = metrics.widthPixels;
            int vertRes = metrics.heightPixels;
            // E.g. a 1080 x 2340 screen gives a width of 1080 in either orientation.
            window.setLayout(Math.min(horzRes, vertRes), WindowManager.LayoutParams.MATCH_PARENT);

            if(SDK_INT >= 21) {
                // A color value of 0 makes the status bar fully transparent.
                window.setStatusBarColor(0);

                // Navigation bar takes the theme's color.
                window.setNavigationBarColor(config.getNavigationBarColor());
            }

        }
    }
}
