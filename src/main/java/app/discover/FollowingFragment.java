/*
 * Shows a swipe-to-refresh list of pages backed by a PageListAdapter built from the host
 * MainActivity. A pull to refresh asks that activity to fetch pages. stopRefreshing hides the
 * spinner and rebinds every row.
 */
package app.discover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.DividerDecoration;
import net.bridanor.bridanor.R;

public class FollowingFragment extends Fragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;
    private PageListAdapter adapter;


    /**
     * If getActivity() is not a MainActivity the cast throws, the exception is swallowed and no fetch
     * starts.
     */
    private void refreshFeed() {
        try {
            ((MainActivity) getActivity()).fetchPages();
        } catch (Exception ignore) {

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_network_following, container, false);

        // Any failure while wiring the views, such as a host that is not a MainActivity, is
        // caught. The inflated layout is still returned, possibly without an adapter or refresh
        // listener.
        try {
            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.followingSwipeRefreshLayout);

            // Use a linear layout manager
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView = (RecyclerView)view.findViewById(R.id.socialNetworkFollowingRecycleView);
            recyclerView.setLayoutManager(layoutManager);

            // Specify an adapter
            adapter = new PageListAdapter((MainActivity) getActivity());

            // Stable ids must be enabled before setAdapter, because RecyclerView rejects the
            // change once an adapter has observers.
            adapter.setHasStableIds(true);

            recyclerView.setAdapter(adapter);

            DividerDecoration dividerDecoration = new DividerDecoration(recyclerView.getContext(), R.drawable.recycler_divider);
            recyclerView.addItemDecoration(dividerDecoration);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshFeed();
                }
            });
        } catch (Exception ignore) { }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    public void stopRefreshing() {

        // Both fields stay null if this is called before onCreateView or after a failed setup, and
        // these checks allow for that.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (adapter != null) {
            // Rebinds every row, since the adapter is not told which items changed.
            adapter.notifyDataSetChanged();
        }
    }

}
