/*
 * Pops up over a page or message screen so the user can pick one of four sort orders or one of two
 * author filters. show decides which of the two option groups is visible. Tapping a row records
 * the choice through setSortType or setFilterType, which recolours the rows and refreshes the
 * public label, pushes it to whichever of pageActivity or messageActivity is set, and hides the
 * menu. Tapping the backdrop only asks those screens to redraw and hides the menu.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import net.bridanor.bridanor.Activities.PageActivity;
import net.bridanor.bridanor.Activities.PageMessageActivity;

public class PageSortFilterMenu extends RelativeLayout {

    private LinearLayout filterOptions;
    private LinearLayout sortOptions;
    private RelativeLayout mostRecentRow;
    private TextView mostRecentIcon;
    private TextView mostRecentTitle;
    private RelativeLayout oldestRow;
    private TextView oldestIcon;
    private TextView oldestTitle;

    private RelativeLayout highestRow;
    private TextView highestIcon;
    private TextView highestTitle;

    private RelativeLayout lowestRow;
    private TextView lowestIcon;
    private TextView lowestTitle;

    private RelativeLayout allUsersRow;
    private TextView allUsersIcon;
    private TextView allUsersTitle;

    private RelativeLayout adminModsRow;
    private TextView adminModsIcon;
    private TextView adminModsTitle;

    /**
     * Each setSortType or setFilterType call rewrites these texts so the host screens can read the
     * current choice.
     */
    public String sortLabel;
    public String filterLabel;

    private RelativeLayout rootView;

    /**
     * sortType is 0 for newest, 1 for oldest, 2 for highest score and 3 for lowest score.
     * filterType is 0 for all users and 1 for mods/admins.
     */
    public int sortType = 0;
    public int filterType = 0;

    /**
     * Either host may be null, and apply and backdrop calls go to each host that is set.
     */
    public PageActivity pageActivity;
    public PageMessageActivity messageActivity;

    /**
     * Starts from the all-users text, so a filterType other than 0 or 1, such as 5, still yields
     * that label.
     */
    private String getFilterTypeText() {
        filterLabel = AppStorage.getStringRes(context, R.string.text_all_users_caps);
        switch (filterType) {
            case 0:
                filterLabel = AppStorage.getStringRes(context, R.string.text_all_users_caps);
                break;
            case 1:
                filterLabel = AppStorage.getStringRes(context, R.string.text_mods_admin_caps);
                break;
        }
        return filterLabel;
    }

    /**
     * A sortType outside 0 to 3 falls back to the newest text, even though setSortType then
     * highlights no row.
     */
    private String getSortTypeText() {
        sortLabel = AppStorage.getStringRes(context, R.string.text_newest);
        switch (sortType) {
            case 0:
                sortLabel = AppStorage.getStringRes(context, R.string.text_newest);
                break;
            case 1:
                sortLabel = AppStorage.getStringRes(context, R.string.text_oldest);
                break;
            case 2:
                sortLabel = AppStorage.getStringRes(context, R.string.text_highest_score);
                break;
            case 3:
                sortLabel = AppStorage.getStringRes(context, R.string.text_lowest_score);
                break;
        }
        return sortLabel;
    }

    /**
     * On the page screen the filter value goes to setSortMode and the like views are redrawn. On
     * the message screen it goes to setFilterType and the filter label is refreshed.
     */
    private void applyFilter() {

        if (pageActivity != null) {
            pageActivity.setSortMode(filterType, true);
            pageActivity.updateLikeViews(false);
        }

        if (messageActivity != null) {
            messageActivity.setFilterType(filterType, true);
            messageActivity.updateFilterLabel(false);
        }

    }

    /**
     * On the page screen the sort value goes to setInfoMode and the score views are redrawn. On
     * the message screen it goes to setSortType and the sort label is refreshed.
     */
    private void applySort() {

        if (pageActivity != null) {
            pageActivity.setInfoMode(sortType, true);
            pageActivity.updateScoreViews(false);
        }

        if (messageActivity != null) {
            messageActivity.setSortType(sortType, true);
            messageActivity.updateSortLabel(false);
        }

    }

    private LayoutInflater inflater;
    private Context context;
    private AttributeSet attrs;

    public PageSortFilterMenu(Context context, AttributeSet attrs){
        super(context, attrs);

        inflater = LayoutInflater.from(context);

        this.context = context;
        this.attrs = attrs;

        initViews();

    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Inflates the menu into this layout and wires each row to its fixed value. Every setSortType
     * or setFilterType call comes after the views it recolours have been found; moving
     * setFilterType(0) above the filter rows would reach unassigned fields.
     */
    public void initViews() {

        try {
            View view = inflater.inflate(R.layout.item_sort_menu, this, true);

            filterOptions = view.findViewById(R.id.sortFilerMenuFilterOptions);
            sortOptions = view.findViewById(R.id.sortFilerMenuSortOptions);

            mostRecentRow = view.findViewById(R.id.sortFilterMenuMostRecent);
            mostRecentIcon = view.findViewById(R.id.sortFilterMenuMostRecentIcon);
            mostRecentTitle = view.findViewById(R.id.sortFilterMenuMostRecentTitle);

            mostRecentRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSortType(0);
                    applySort();
                    hide();
                }
            });

            mostRecentIcon.setTypeface(BridaNor.getIconFont());

            oldestRow = view.findViewById(R.id.sortFilterMenuOldest);
            oldestIcon = view.findViewById(R.id.sortFilterMenuOldestIcon);
            oldestTitle = view.findViewById(R.id.sortFilterMenuOldestTitle);
            oldestRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSortType(1);
                    applySort();
                    hide();
                }
            });

            oldestIcon.setTypeface(BridaNor.getIconFont());

            highestRow = view.findViewById(R.id.sortFilterMenuScoreHighest);
            highestIcon = view.findViewById(R.id.sortFilterMenuScoreHighestIcon);
            highestTitle = view.findViewById(R.id.sortFilterMenuScoreHighestTitle);
            highestRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSortType(2);
                    applySort();
                    hide();
                }
            });

            highestIcon.setTypeface(BridaNor.getIconFont());

            lowestRow = view.findViewById(R.id.sortFilterMenuScoreLowest);
            lowestIcon = view.findViewById(R.id.sortFilterMenuScoreLowestIcon);
            lowestTitle = view.findViewById(R.id.sortFilterMenuScoreLowestTitle);
            lowestRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSortType(3);
                    applySort();
                    hide();
                }
            });

            lowestIcon.setTypeface(BridaNor.getIconFont());

            // Newest is the starting sort, and this call needs only the four sort rows found
            // above.
            setSortType(0);

            allUsersRow = view.findViewById(R.id.sortFilterMenuAllUsers);
            allUsersIcon = view.findViewById(R.id.sortFilterMenuAllUsersIcon);
            allUsersTitle = view.findViewById(R.id.sortFilterMenuAllUsersTitle);
            allUsersRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    setFilterType(0);
                    applyFilter();
                    hide();
                }
            });

            allUsersIcon.setTypeface(BridaNor.getIconFont());

            adminModsRow = view.findViewById(R.id.sortFilterMenuAdminMods);
            adminModsIcon = view.findViewById(R.id.sortFilterMenuAdminModsIcon);
            adminModsTitle = view.findViewById(R.id.sortFilterMenuAdminModsTitle);
            adminModsRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    setFilterType(1);
                    applyFilter();
                    hide();
                }
            });

            adminModsIcon.setTypeface(BridaNor.getIconFont());

            // All users is the starting filter, now that both filter rows exist.
            setFilterType(0);

            rootView = view.findViewById(R.id.sortFilerMenuRootView);
            // A backdrop tap changes neither value; it asks the host screens to refresh their
            // views and then closes the menu.
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageActivity != null) {
                        pageActivity.updateLikeViews(false);
                        pageActivity.updateScoreViews(false);
                    }
                    if (messageActivity != null) {
                        messageActivity.updateFilterLabel(false);
                        messageActivity.updateSortLabel(false);
                    }
                    hide();
                }
            });


        } catch (Exception ex) {

        }
    }

    /**
     * Selects which option group show reveals.
     */
    public enum SortFilterType {
        TYPE_FILTER,
        TYPE_SORT
    }

    /**
     * Only one group is shown at a time. A null type makes the menu visible with both groups left
     * as they were.
     */
    public void show(SortFilterType type) {
        setVisibility(VISIBLE);
        if (type == SortFilterType.TYPE_SORT) {
            sortOptions.setVisibility(VISIBLE);
            filterOptions.setVisibility(GONE);
        } else if (type == SortFilterType.TYPE_FILTER) {
            sortOptions.setVisibility(GONE);
            filterOptions.setVisibility(VISIBLE);
        }
    }

    /**
     * Stores the value, refreshes sortLabel and gives the selected colour to the matching row's
     * icon and title, the unselected colour to the rest. It does not notify the hosts; row clicks
     * follow it with applySort.
     */
    public void setSortType(int sortType) {
        this.sortType = sortType;
        getSortTypeText();

        ColorStateList colorUnselected = ResourcesCompat.getColorStateList(context.getResources(), R.color.bottom_bar_unselected_button, null);
        ColorStateList colorSelected = ResourcesCompat.getColorStateList(context.getResources(), R.color.bottom_bar_selected_button, null);

        mostRecentIcon.setTextColor(sortType == 0 ? colorSelected : colorUnselected);
        mostRecentTitle.setTextColor(sortType == 0 ? colorSelected : colorUnselected);

        oldestIcon.setTextColor(sortType == 1 ? colorSelected : colorUnselected);
        oldestTitle.setTextColor(sortType == 1 ? colorSelected : colorUnselected);

        highestIcon.setTextColor(sortType == 2 ? colorSelected : colorUnselected);
        highestTitle.setTextColor(sortType == 2 ? colorSelected : colorUnselected);

        lowestIcon.setTextColor(sortType == 3 ? colorSelected : colorUnselected);
        lowestTitle.setTextColor(sortType == 3 ? colorSelected : colorUnselected);

    }

    /**
     * Works like setSortType for the two filter rows, and row clicks follow it with applyFilter.
     */
    public void setFilterType(int filterType) {
        this.filterType = filterType;
        getFilterTypeText();

        ColorStateList colorUnselected = ResourcesCompat.getColorStateList(context.getResources(), R.color.bottom_bar_unselected_button, null);
        ColorStateList colorSelected = ResourcesCompat.getColorStateList(context.getResources(), R.color.bottom_bar_selected_button, null);

        allUsersIcon.setTextColor(filterType == 0 ? colorSelected : colorUnselected);
        allUsersTitle.setTextColor(filterType == 0 ? colorSelected : colorUnselected);

        adminModsIcon.setTextColor(filterType == 1 ? colorSelected : colorUnselected);
        adminModsTitle.setTextColor(filterType == 1 ? colorSelected : colorUnselected);

    }

}
