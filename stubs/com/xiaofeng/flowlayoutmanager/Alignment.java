// Stand-in for the FlowLayoutManager library (not served by the package registry): the alignment
// of each row of items.
package com.xiaofeng.flowlayoutmanager;

public enum Alignment {
    LEFT
}
