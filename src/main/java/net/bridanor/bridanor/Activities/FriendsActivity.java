package net.bridanor.bridanor.Activities;

import android.os.Bundle;

import net.bridanor.bridanor.R;
import net.bridanor.bridanor.ui.BaseActivity;

/**
 * Hosts FriendsNewFragment on its own screen. The fragment reads this screen's intent: displayType
 * 1 sends a message with the forwarded extras, 2 and 3 pick friends (excludedUids, lockedUids) for
 * a group or a conversation.
 */
public class FriendsActivity extends BaseActivity {

    private FriendsNewFragment friendsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_host);

        friendsFragment = (FriendsNewFragment) getSupportFragmentManager().findFragmentById(R.id.friendsHostContainer);
        if (friendsFragment == null) {
            friendsFragment = new FriendsNewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.friendsHostContainer, friendsFragment).commit();
        }
    }

    public void refreshFriends() {
        if (friendsFragment != null) {
            friendsFragment.refreshFriends();
        }
    }
}
