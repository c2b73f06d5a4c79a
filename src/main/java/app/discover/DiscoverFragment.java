/*
 * Builds the discover screen from five page lists and keeps it in step with fresh data.
 * onCreateView first copies any lists stored by setState into the fields through applySavedState,
 * then hands those list objects to the adapters of a snapping featured carousel, a rising grid, an
 * optional interest grid, a new-pages grid and three auto-scrolling discovery rows. A
 * pull-to-refresh calls loadDiscoverPages, and new lists arrive through setData, which diffs each
 * section against what is shown. The featured carousel advances one item every scrollDelayMs
 * through a Handler chain that onResume starts, onPause removes and a user drag pauses until the
 * scroll settles.
 */
package app.discover;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.socialNetwork.AutoScrollRecyclerView;

public class DiscoverFragment extends Fragment implements DataListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView featuredRecycler;
    private FeaturedAdapter featuredAdapter;
    private RecyclerView risingRecycler;
    private RisingCommunityAdapter risingAdapter;
    private RecyclerView interestRecycler;
    private InterestBasedAdapter interestAdapter;
    private RecyclerView newRecycler;
    private NewCommunityAdapter newAdapter;
    private AutoScrollRecyclerView firstDiscoveryRecycler;
    private AutoScrollRecyclerView secondDiscoveryRecycler;
    private AutoScrollRecyclerView thirdDiscoveryRecycler;
    private DiscoveryAdapter firstDiscoveryAdapter;
    private DiscoveryAdapter secondDiscoveryAdapter;
    private DiscoveryAdapter thirdDiscoveryAdapter;
    /**
     * Same object that onCreateView passes to FeaturedAdapter, so FeaturedAdapter.setPages
     * overwrites its contents in place.
     */
    private ArrayList<PageInfo> featuredList = new ArrayList<>();
    private ArrayList<PageInfo> risingList = new ArrayList<>();
    private ArrayList<PageInfo> interestList = new ArrayList<>();
    private ArrayList<PageInfo> newList = new ArrayList<>();
    /**
     * Pages behind the three discovery rows; applyData replaces it only after all diffs, so during
     * the diff it still holds the previously shown pages.
     */
    private ArrayList<PageInfo> discoveryList = new ArrayList<>();
    /**
     * New side of the discovery diffs, filled by splitList from the latest managedPages.
     */
    private ArrayList<PageInfo> firstSplitList, secondSplitList, thirdSplitList;

    /**
     * Old side of the discovery diffs, rebuilt by splitDiscoveryList from discoveryList.
     */
    private ArrayList<PageInfo> firstDiscoveryList = new ArrayList<>();
    private ArrayList<PageInfo> secondDiscoveryList = new ArrayList<>();
    private ArrayList<PageInfo> thirdDiscoveryList = new ArrayList<>();


    private Handler handler = new Handler();
    private Runnable autoScrollRunnable;
    /**
     * Adapter position of the featured item in view, advanced by the auto-scroll runnable and
     * reset by the scroll listener to the snapped item after every settle.
     */
    private int scrollPosition = 0;
    /**
     * False once a drag has removed the pending runnable; the next idle state reposts it and sets
     * this back to true.
     */
    private boolean autoScrolling = true;
    private int scrollDelayMs = 5000;

    private String logTag = "SocialNetworkDiscoverFragment";
    /**
     * Latest lists from setState or setData, read by applySavedState when the view is built.
     */
    private PageLists discoverState = new PageLists();

    /**
     * Copies each non-null list from discoverState into its section field, keeping the empty
     * default otherwise, then rebuilds the discovery rows; it runs before any adapter exists, so
     * the adapters receive these exact list objects.
     */
    private void applySavedState() {
        if (discoverState == null)
            return;

        if (discoverState.joinedPages != null)
            featuredList = discoverState.joinedPages;
        if (discoverState.pendingPages != null)
            risingList = discoverState.pendingPages;
        if (discoverState.suggestedPages != null)
            interestList = discoverState.suggestedPages;
        if (discoverState.followedPages != null)
            newList = discoverState.followedPages;
        if (discoverState.managedPages != null)
            discoveryList = discoverState.managedPages;
        splitDiscoveryList();
    }

    /**
     * Asks for up to 30 discovery pages of every kind; the reply goes to a DiscoverResponseHandler
     * built around this fragment.
     */
    private void loadDiscoverPages() {
        Map<String, Object> params = new HashMap<>();
        params.put("requestDiscoveryPages", "all");
        params.put("requestDiscoveryLimit", 30);

        ApiClient.request("getPageDiscover", params, new DiscoverResponseHandler(getSelf()));
    }

    /**
     * Rebinds the current featured item so its progress bar starts again, then posts a new
     * runnable after scrollDelayMs; each call replaces autoScrollRunnable, so only the latest
     * chain can be removed by onPause or a drag.
     */
    private void startAutoScroll() {
        featuredAdapter.notifyItemChanged(scrollPosition);
        // Moves one item per tick, turning around at the last and the first item
        autoScrollRunnable = new Runnable() {
            // Direction lives in each runnable, so a newly posted chain moves forward first unless
            // it starts on the last item.
            boolean forward = true;

            @Override
            public void run() {
                // The bounds come from featuredAdapter.getItemCount, which FeaturedAdapter reports
                // as Integer.MAX_VALUE, so in practice the position rises by one per tick: from 3
                // it scrolls to 4, then to 5 after another 5000 ms.
                if (scrollPosition < featuredAdapter.getItemCount()) {
                    if (scrollPosition == featuredAdapter.getItemCount() - 1) {
                        forward = false;
                    } else if (scrollPosition == 0) {
                        forward = true;
                    }

                    if (forward)
                        scrollPosition++;
                    else
                        scrollPosition--;

                    featuredRecycler.smoothScrollToPosition(scrollPosition);
                    // Reposting itself keeps the chain running until removeCallbacks is called
                    // with this same runnable.
                    handler.postDelayed(this, scrollDelayMs);
                }
            }
        };
        handler.postDelayed(autoScrollRunnable, scrollDelayMs);
    }

    /**
     * Inflates the help layout into a dialog that a touch outside it dismisses.
     */
    private void showHelpDialog() {
        AlertDialog.Builder addBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.layout_help, null);
        addBuilder.setView(v);
        AlertDialog addDialog = addBuilder.create();
        addDialog.setCanceledOnTouchOutside(true);
        addDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_network_discover, container, false);
        // Must run before the adapters below are created so they wrap the saved lists rather than
        // the empty defaults.
        applySavedState();
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.discoverSwipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner started by this gesture is turned off in the finally block of
                // applyData.
                loadDiscoverPages();
            }
        });

        featuredRecycler = view.findViewById(R.id.socialNetworkFeaturedCommunityRecycleView);
        featuredAdapter = new FeaturedAdapter(featuredList, (MainActivity) getActivity());
        featuredRecycler.setAdapter(featuredAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        featuredRecycler.setLayoutManager(linearLayoutManager);
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(featuredRecycler);
        // With three or more featured pages the carousel opens on position 1 instead of 0.
        if (featuredList.size() > 2)
            featuredRecycler.getLayoutManager().smoothScrollToPosition(featuredRecycler, new RecyclerView.State(), 1);
        featuredRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // When a scroll settles, the snapped item becomes scrollPosition and has
                // restricted set, which makes FeaturedAdapter show and run its progress bar, while
                // the item before it is cleared.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    View snappedView = snapHelper.findSnapView(linearLayoutManager);
                    if (snappedView == null)
                        return;
                    int position = linearLayoutManager.getPosition(snappedView);
                    scrollPosition = position;
                    if (featuredList.size() == 0)
                        return;
                    if (scrollPosition >= featuredList.size()) {
                        // Positions past the list wrap into it: with 5 pages, position 7 maps to
                        // page 2, which is marked, and page 1 is cleared; when the wrapped page is
                        // 0, the last page is cleared as the one before it in the loop.
                        int newPos = scrollPosition % featuredList.size();
                        featuredList.get(newPos).restricted = true;
                        if (newPos > 0)
                            featuredList.get(newPos - 1).restricted = false;
                        if (newPos == 0)
                            featuredList.get(featuredList.size() - 1).restricted = false;
                    } else {
                        // Inside the first pass no wrap is needed; at position 0 nothing before it
                        // is cleared here.
                        featuredList.get(scrollPosition).restricted = true;
                        if (scrollPosition > 0)
                            featuredList.get(scrollPosition - 1).restricted = false;
                    }
                    // Rebinds every visible holder, since with wrapped positions several holders
                    // may show the same page and its flag.
                    featuredAdapter.notifyDataSetChanged();
                    // Restarts the chain a drag stopped; without the flag check every settle would
                    // post another, parallel chain.
                    if (!autoScrolling) {
                        handler.postDelayed(autoScrollRunnable, scrollDelayMs);
                        autoScrolling = true;
                    }
                }
                // A drag removes the pending step; the idle branch above reposts it once the
                // scroll settles.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    autoScrolling = false;
                    handler.removeCallbacks(autoScrollRunnable);
                }
            }
        });

        risingRecycler = (RecyclerView) view.findViewById(R.id.socialNetworkRisingCommunityRecycleView);
        risingAdapter = new RisingCommunityAdapter(risingList, (MainActivity) getActivity());
        risingRecycler.setAdapter(risingAdapter);
        // Two-row horizontal grid that snaps with a PagerSnapHelper, as do the other grids below.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2, RecyclerView.HORIZONTAL, false);
        risingRecycler.setLayoutManager(gridLayoutManager);
        SnapHelper risingSnapHelper = new PagerSnapHelper();
        risingSnapHelper.attachToRecyclerView(risingRecycler);


        TextView yourInterestTitleTextView = (TextView) view.findViewById(R.id.yourInterestTitleTextView);
        interestRecycler = (RecyclerView) view.findViewById(R.id.socialNetworkInterestBasedRecycleView);
        // With no interest pages the title and list are hidden and no adapter is created, which is
        // why applyData checks interestAdapter for null.
        if (interestList.size() == 0) {
            yourInterestTitleTextView.setVisibility(View.GONE);
            interestRecycler.setVisibility(View.GONE);
        } else {
            yourInterestTitleTextView.setVisibility(View.VISIBLE);
            interestRecycler.setVisibility(View.VISIBLE);
            interestAdapter = new InterestBasedAdapter(interestList, (MainActivity) getActivity(), (MainActivity) getActivity());
            interestRecycler.setAdapter(interestAdapter);
            GridLayoutManager interestGridLayoutManager = new GridLayoutManager(getContext(), 3, RecyclerView.HORIZONTAL, false);
            interestRecycler.setLayoutManager(interestGridLayoutManager);
            SnapHelper interestSnapHelper = new PagerSnapHelper();
            interestSnapHelper.attachToRecyclerView(interestRecycler);
        }

        newRecycler = (RecyclerView) view.findViewById(R.id.socialNetworkNewCommunityRecycleView);
        newAdapter = new NewCommunityAdapter(newList, (MainActivity) getActivity(), (MainActivity) getActivity());
        newRecycler.setAdapter(newAdapter);
        GridLayoutManager newGridLayoutManager = new GridLayoutManager(getContext(), 2, RecyclerView.HORIZONTAL, false);
        newRecycler.setLayoutManager(newGridLayoutManager);
        SnapHelper newSnapHelper = new PagerSnapHelper();
        newSnapHelper.attachToRecyclerView(newRecycler);

        // Each of the three looping rows shows one third of the discovery pages, as split by
        // splitDiscoveryList in applySavedState.
        firstDiscoveryRecycler = (AutoScrollRecyclerView) view.findViewById(R.id.firstDiscoveryRecycleView);
        firstDiscoveryAdapter = new DiscoveryAdapter(firstDiscoveryList, (MainActivity) getActivity(), (MainActivity) getActivity());
        firstDiscoveryRecycler.setAdapter(firstDiscoveryAdapter);
        LinearLayoutManager firstDiscoveryLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        firstDiscoveryRecycler.setLayoutManager(firstDiscoveryLayoutManager);
        firstDiscoveryRecycler.startScrolling();
        firstDiscoveryRecycler.setLoopEnabled(true);
        secondDiscoveryRecycler = (AutoScrollRecyclerView) view.findViewById(R.id.secondDiscoveryRecycleView);
        secondDiscoveryAdapter = new DiscoveryAdapter(secondDiscoveryList, (MainActivity) getActivity(), (MainActivity) getActivity());
        secondDiscoveryRecycler.setAdapter(secondDiscoveryAdapter);
        LinearLayoutManager secondDiscoveryLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        secondDiscoveryRecycler.setLayoutManager(secondDiscoveryLayoutManager);
        secondDiscoveryRecycler.startScrollingAtSpeed(25, false);
        secondDiscoveryRecycler.setLoopEnabled(true);
        thirdDiscoveryRecycler = (AutoScrollRecyclerView) view.findViewById(R.id.thirdDiscoveryRecycleView);
        thirdDiscoveryAdapter = new DiscoveryAdapter(thirdDiscoveryList, (MainActivity) getActivity(), (MainActivity) getActivity());
        thirdDiscoveryRecycler.setAdapter(thirdDiscoveryAdapter);
        LinearLayoutManager thirdDiscoveryLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        thirdDiscoveryRecycler.setLayoutManager(thirdDiscoveryLayoutManager);
        thirdDiscoveryRecycler.startScrollingAtSpeed(35, false);
        thirdDiscoveryRecycler.setLoopEnabled(true);

        // Shown once; the seen flag stored through AccountManager suppresses it on later views.
        if (!AccountManager.isSocialNetworkHelpDiscoverSeen()) {
            showHelpDialog();
            AccountManager.setSocialNetworkHelpDiscoverSeen(true);
        }
        return view;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with startAutoScroll in onResume, which posts a new chain each time.
        handler.removeCallbacks(autoScrollRunnable);
    }


    @Override
    public void onResume() {
        super.onResume();
        startAutoScroll();
        // The rows are null until onCreateView has assigned them; these checks skip them then.
        if (firstDiscoveryRecycler != null)
            firstDiscoveryRecycler.startScrolling();
        if (secondDiscoveryRecycler != null)
            secondDiscoveryRecycler.startScrolling();
        if (thirdDiscoveryRecycler != null)
            thirdDiscoveryRecycler.startScrolling();

    }

    // Splits the discovery pages into three equal parts; the remainder is left out
    private void splitDiscoveryList() {
        // Fresh lists each time, so a call never appends to earlier rows; 10 pages give take 3,
        // filling the rows with indices 0 to 2, 3 to 5 and 6 to 8 and dropping 9, while 2 pages
        // give take 0 and leave all three rows empty.
        firstDiscoveryList = new ArrayList<>();
        secondDiscoveryList = new ArrayList<>();
        thirdDiscoveryList = new ArrayList<>();
        if (discoveryList == null || discoveryList.size() == 0)
            return;
        int take = Math.abs(discoveryList.size() / 3);
        for (int i = 0; i < discoveryList.size(); i++) {
            if (i < take) {
                firstDiscoveryList.add(discoveryList.get(i));
            } else if (i < take * 2) {
                secondDiscoveryList.add(discoveryList.get(i));
            } else if (i < take * 3)
                thirdDiscoveryList.add(discoveryList.get(i));
        }
    }

    /**
     * Same three-way split as splitDiscoveryList, but over any list and into the split fields,
     * which applyData uses as the new side of the discovery diffs.
     */
    private void splitList(ArrayList<PageInfo> targetPages) {
        firstSplitList = new ArrayList<>();
        secondSplitList = new ArrayList<>();
        thirdSplitList = new ArrayList<>();
        if (targetPages == null || targetPages.size() <= 0)
            return;
        int take = Math.abs(targetPages.size() / 3);
        for (int i = 0; i < targetPages.size(); i++) {
            if (i < take) {
                firstSplitList.add(targetPages.get(i));
            } else if (i < take * 2) {
                secondSplitList.add(targetPages.get(i));
            } else if (i < take * 3)
                thirdSplitList.add(targetPages.get(i));
        }
    }


    /**
     * Public entry point for fresh page lists; applyData does the work.
     */
    public void setData(PageLists pageList) {
        applyData(pageList);
    }

    /**
     * Stores the lists as state, then for each section computes a DiffUtil diff from the shown
     * list to the new one, gives the adapter the new items and dispatches the diff as item-level
     * change notifications.
     */
    private void applyData(PageLists pageList) {
        if (pageList == null)
            return;
        discoverState = pageList;
        try {
            // Rebuilds the old-side discovery rows from discoveryList, which still holds the
            // previous managedPages until the end of this block.
            splitDiscoveryList();


            PageDiffCallback featuredCallback = new PageDiffCallback(pageList.joinedPages, featuredList);
            // The diff has to be computed before setPages, because featuredList is the very list
            // FeaturedAdapter clears and refills; afterwards old and new would hold the same
            // items.
            DiffUtil.DiffResult featuredResult = DiffUtil.calculateDiff(featuredCallback);
            featuredAdapter.setPages(pageList.joinedPages);
            featuredResult.dispatchUpdatesTo(featuredAdapter);

            PageDiffCallback risingCallback = new PageDiffCallback(pageList.pendingPages, risingList);
            DiffUtil.DiffResult risingResult = DiffUtil.calculateDiff(risingCallback);
            risingAdapter.setItems(pageList.pendingPages);
            risingResult.dispatchUpdatesTo(risingAdapter);

            // Skipped when no suggested pages came or the interest section was hidden when the
            // view was built.
            if (pageList.suggestedPages != null && interestAdapter != null) {
                PageDiffCallback interestCallback = new PageDiffCallback(pageList.suggestedPages, interestList);
                DiffUtil.DiffResult interestResult = DiffUtil.calculateDiff(interestCallback);
                interestAdapter.setItems(pageList.suggestedPages);
                interestResult.dispatchUpdatesTo(interestAdapter);
            }

            PageDiffCallback newCallback = new PageDiffCallback(pageList.followedPages, newList);
            DiffUtil.DiffResult newResult = DiffUtil.calculateDiff(newCallback);
            newAdapter.setItems(pageList.followedPages);
            newResult.dispatchUpdatesTo(newAdapter);

            // Fills the split fields from the new managedPages to serve as the new side of the
            // three diffs below.
            splitList(pageList.managedPages);

            PageDiffCallback discoveryCallback1 = new PageDiffCallback(firstSplitList, firstDiscoveryList);
            DiffUtil.DiffResult discoveryResult1 = DiffUtil.calculateDiff(discoveryCallback1);
            firstDiscoveryAdapter.setItems(firstSplitList);
            discoveryResult1.dispatchUpdatesTo(firstDiscoveryAdapter);

            PageDiffCallback discoveryCallback2 = new PageDiffCallback(secondSplitList, secondDiscoveryList);
            DiffUtil.DiffResult discoveryResult2 = DiffUtil.calculateDiff(discoveryCallback2);
            secondDiscoveryAdapter.setItems(secondSplitList);
            discoveryResult2.dispatchUpdatesTo(secondDiscoveryAdapter);

            PageDiffCallback discoveryCallback3 = new PageDiffCallback(thirdSplitList, thirdDiscoveryList);
            DiffUtil.DiffResult discoveryResult3 = DiffUtil.calculateDiff(discoveryCallback3);
            thirdDiscoveryAdapter.setItems(thirdSplitList);
            discoveryResult3.dispatchUpdatesTo(thirdDiscoveryAdapter);
            // Saved last so the next applyData diffs against these pages.
            discoveryList = pageList.managedPages;
        } catch (Exception ex) {
            Log.e(logTag, "Failed to apply discover data", ex);
        } finally {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Stores lists without touching any view; they are shown when onCreateView runs
     * applySavedState.
     */
    public void setState(PageLists pageList) {
        if (pageList != null)
            discoverState = pageList;
    }


    private DiscoverFragment getSelf() {
        return this;
    }

}
