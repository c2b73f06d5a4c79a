/*
 * Posted by ExpandClickListener onto the bubble view's queue, it smooth-scrolls the recycler view
 * to the row's current layout position; any exception from the scroll is swallowed.
 */
package net.bridanor.bridanor;

class ExpandPostRunnable implements Runnable {

    final ExpandClickListener listener;

    ExpandPostRunnable(ExpandClickListener l) {
        this.listener = l;
    }

    @Override
    public void run() {

        if (listener.holder != null && listener.adapter.recyclerView != null) {
            try {
                listener.adapter.recyclerView.smoothScrollToPosition(listener.holder.getLayoutPosition());
            } catch (Exception e) {
            }
        }
    }
}
