/*
 * Shows the pages list in a swipe-to-refresh RecyclerView backed by a PageListAdapter in mode 1,
 * which reads its ids and page data from the hosting MainActivity. A pull-down asks
 * MainActivity.fetchPages to reload. New data reaches the screen only when refreshPageList is
 * called later: it stops the spinner and redraws every row. The fragment therefore assumes its
 * host is a MainActivity.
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

public class MyPagesFragment extends Fragment{
    private RecyclerView pagesRecyclerView;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private PageListAdapter pagesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_social_network_my_pages, container, false);

        refreshLayout = view.findViewById(R.id.myPagesSwipeRefreshLayout);
        layoutManager = new LinearLayoutManager(getContext());
        pagesRecyclerView = (RecyclerView) view.findViewById(R.id.socialNetworkMyPagesRecycleView);

        // Mode 1 makes the adapter read MainActivity.userIds whenever that list is non-null, and
        // conversationIds otherwise.
        pagesAdapter = new PageListAdapter((MainActivity)getActivity(), 1);
        // Stable ids must be turned on before setAdapter, because RecyclerView rejects the change
        // once the adapter has observers; the ids are the page ids returned by getItemId.
        pagesAdapter.setHasStableIds(true);
        pagesRecyclerView.setAdapter(pagesAdapter);
        pagesRecyclerView.setLayoutManager(layoutManager);

        DividerDecoration divider = new DividerDecoration(pagesRecyclerView.getContext(), R.drawable.recycler_divider);
        pagesRecyclerView.addItemDecoration(divider);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPages();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Runs on each pull-to-refresh; the cast assumes the host is MainActivity, and any exception
     * from it is caught and nothing else happens.
     */
    private void refreshPages() {
        try {
            ((MainActivity) getActivity()).fetchPages();
        } catch(Exception ex) {
        }
    }

    /**
     * Both fields are null until onCreateView has run, so a call made before then does nothing.
     */
    public void refreshPageList() {
        if(refreshLayout != null)
            refreshLayout.setRefreshing(false);

        if(pagesAdapter != null)
            pagesAdapter.notifyDataSetChanged();
    }
}//MyPagesFragment
