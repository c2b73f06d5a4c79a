/*
 * Exercises the picker's group dialog and its selection adapter under Robolectric, laying views
 * out so that view holders exist. One test checks that choosing a group selects only that group,
 * calls the listener and closes the dialog, and that choosing the already selected group again
 * does not call it. The other checks that a leading row shifts adapter positions while the check
 * listener still receives the item's own index.
 */
package app.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bridanor.bridanor.R;

import media.ItemGroup;
import media.ListItem;
import theme.ThemeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    /**
     * An activity taken through its full setup gives the dialog a window to show in.
     */
    private final Context context = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();

    private static ListItem item(int type) {
        // Every item shares this Uri and number; only the type differs between calls.
        return new ListItem(type, Uri.parse("file:///picture.jpg"), 90000);
    }

    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // Measuring and laying out at a fixed 480x1600 makes the RecyclerView bind its rows, so
        // findViewHolderForAdapterPosition returns holders instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    @Test
    public void choosingAnotherGroupSelectsOnlyItTellsOnceAndCloses() {
        List<ItemGroup> groups = Arrays.asList(new ItemGroup("Photos", Arrays.asList(item(1))), new ItemGroup("Videos", Arrays.asList(item(2))));
        groups.get(0).setSelected(true);
        List<Integer> told = new ArrayList<>();
        PickerDialog dialog = new PickerDialog(context, new ThemeConfig(ColorStateList.valueOf(0xFF3366CC), 0), groups, (v, position) -> told.add(position));
        dialog.show();
        // Idling the main looper runs the posted show and layout work, so the list's rows exist
        // before one is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.groupList);
        // Position 1 is the Videos group, while Photos starts selected.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertFalse(groups.get(0).isSelected());
        assertTrue(groups.get(1).isSelected());
        assertFalse(dialog.isShowing());
        // The dialog is reopened and the now-selected group clicked again; told staying [1] proves
        // this second click never reaches the listener.
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Arrays.asList(1), told);
    }

    @Test
    public void rowsBelowTheHeaderReportTheirItemIndex() {
        SelectionAdapter adapter = new SelectionAdapter(context, true, 1, ColorStateList.valueOf(0xFF3366CC));
        adapter.setItems(Arrays.asList(item(1), item(2)));
        List<Integer> checked = new ArrayList<>();
        adapter.setCheckListener((v, position) -> checked.add(position));
        // The click listener does nothing; only check events are recorded.
        adapter.setItemClickListener((v, position) -> { });
        RecyclerView list = show(adapter);
        // Two items plus one leading row give three rows.
        assertEquals(3, adapter.getItemCount());
        assertEquals(3, adapter.getItemViewType(2));
        View videoRow = list.findViewHolderForAdapterPosition(2).itemView;
        AppCompatCheckBox box = videoRow.findViewById(R.id.itemCheckBox);
        assertEquals(View.VISIBLE, box.getVisibility());
        // The box sits on adapter row 2, yet the listener receives 1, the item's index in the list
        // given to setItems.
        box.performClick();
        assertEquals(Arrays.asList(1), checked);
        assertTrue(videoRow.findViewById(R.id.itemDetail) != null);
        assertEquals(View.GONE, ((FrameLayout) videoRow.findViewById(R.id.itemOverlay)).getVisibility());
    }
}
