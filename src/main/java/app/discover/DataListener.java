package app.discover;

/**
 * Marks a receiver of discover page lists (MainActivity, DiscoverFragment); DiscoverResponseHandler
 * checks the concrete type before handing the lists on.
 */
public interface DataListener {
}
