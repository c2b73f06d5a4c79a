/*
 * Pairs a group name with its picker entries. It holds the list it was given, not a copy, plus a
 * selected flag that callers set.
 */
package media;

import java.util.List;

/**
 * A named group of picker entries, such as one album.
 */
public class ItemGroup {
    private final String name;
    private final List<ListItem> items;
    private boolean selected;

    public ItemGroup(String name, List<ListItem> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public List<ListItem> getItems() {
        return items;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
