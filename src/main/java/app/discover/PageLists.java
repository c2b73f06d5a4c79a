/*
 * Holds five page lists behind plain getters and setters that return and store the same list
 * objects, not copies. Joined, pending and suggested start empty, while managed and followed stay
 * null until set, so code that reads those two must handle null. SocialPagerAdapter passes one
 * shared instance to DiscoverFragment through setState.
 */
package app.discover;

import java.util.ArrayList;

import net.bridanor.bridanor.PageInfo;

public class PageLists {
    ArrayList<PageInfo> managedPages;
    ArrayList<PageInfo> joinedPages = new ArrayList<PageInfo>();
    ArrayList<PageInfo> pendingPages = new ArrayList<PageInfo>();
    ArrayList<PageInfo> suggestedPages = new ArrayList<PageInfo>();
    ArrayList<PageInfo> followedPages;

    public ArrayList<PageInfo> getManagedPages() { return managedPages; }
    public ArrayList<PageInfo> getJoinedPages() { return joinedPages; }
    public ArrayList<PageInfo> getSuggestedPages() { return suggestedPages; }
    public ArrayList<PageInfo> getFollowedPages() { return followedPages; }
    public ArrayList<PageInfo> getPendingPages() { return pendingPages; }

    public void setManagedPages(ArrayList<PageInfo> managedPages) { this.managedPages = managedPages; }
    public void setJoinedPages(ArrayList<PageInfo> joinedPages) { this.joinedPages = joinedPages;}
    public void setSuggestedPages(ArrayList<PageInfo> suggestedPages) { this.suggestedPages = suggestedPages; }
    public void setFollowedPages(ArrayList<PageInfo> followedPages) { this.followedPages = followedPages; }
    public void setPendingPages(ArrayList<PageInfo> pendingPages) { this.pendingPages = pendingPages; }
}
