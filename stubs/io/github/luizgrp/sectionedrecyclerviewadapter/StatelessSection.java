// Stand-in for the SectionedRecyclerViewAdapter library's StatelessSection (1.x constructors),
// which the package registry does not serve.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(int itemResourceId) {
        super(null, itemResourceId);
    }

    public StatelessSection(int headerResourceId, int itemResourceId) {
        super(headerResourceId, itemResourceId);
    }
}
