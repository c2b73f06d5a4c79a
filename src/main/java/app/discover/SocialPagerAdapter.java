/*
 * Supplies the three fragments of a ViewPager2 and keeps a public reference to each, so callers
 * can reach the live instances. Position 1 is a DiscoverFragment given the shared PageLists,
 * position 2 is a MyPagesFragment, and position 0 or any other value gives a FollowingFragment.
 * The fragment manager may already hold restored fragments, so the constructor picks those up
 * first and the references are set even before createFragment runs.
 */
package app.discover;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import net.bridanor.bridanor.Activities.MainActivity;

public class SocialPagerAdapter extends FragmentStateAdapter {
    private PageLists pageLists;
    /**
     * Holds the FollowingFragment made for position 0 or found in the fragment manager.
     */
    public FollowingFragment discoverFragment;
    public MyPagesFragment myPagesFragment;
    public DiscoverFragment followingFragment;

    public MainActivity mainActivity;

    public SocialPagerAdapter(FragmentActivity fa, PageLists pageLists) {
        super(fa);
        this.pageLists = pageLists;

        try {
            List<Fragment> fragments = fa.getSupportFragmentManager().getFragments();

            for (Fragment fragment : fragments) {
                try {
                    // Matching uses exact class equality, so a subclass is not picked up; a
                    // restored DiscoverFragment receives the current PageLists again.
                    if (fragment.getClass().equals(FollowingFragment.class)) {
                        discoverFragment = (FollowingFragment) fragment;
                    } else if (fragment.getClass().equals(MyPagesFragment.class)) {
                        myPagesFragment = (MyPagesFragment) fragment;
                    } else if (fragment.getClass().equals(DiscoverFragment.class)) {
                        followingFragment = (DiscoverFragment) fragment;
                        followingFragment.setState(pageLists);
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public Fragment createFragment(int i) {
        switch(i){
            case 1: {
                followingFragment = new DiscoverFragment();
                followingFragment.setState(pageLists);

                return followingFragment;
            }
            case 2:
                myPagesFragment = new MyPagesFragment();
                return myPagesFragment;
            default: {
                discoverFragment = new FollowingFragment();
                return discoverFragment;
            }
        }
    }

    @Override
    public int getItemCount() {
        return 3;
    }
}
