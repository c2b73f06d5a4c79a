/*
 * Receives the page a user taps in a discover adapter.
 */
package app.discover;

import net.bridanor.bridanor.PageInfo;

public interface PageSelectListener {
    void onPageSelected(PageInfo page);
}
