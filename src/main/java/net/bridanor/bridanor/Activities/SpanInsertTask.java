/*
 * Replaces the raw link text at start with a link spannable built by the activity, then after 500
 * ms runs MentionSpanTask to swap the span's text for the link's host. For example, a 20-character
 * link at 5 replaces the range 5 to 25.
 */
package net.bridanor.bridanor.Activities;

class SpanInsertTask implements Runnable {
    final PageNewMessageActivity activity; final String link; final int start;
    final boolean withPreview; final android.text.Editable editable;
    SpanInsertTask(PageNewMessageActivity activity, String link, int start,
                   boolean withPreview, android.text.Editable editable) {
        this.activity = activity; this.link = link; this.start = start;
        this.withPreview = withPreview; this.editable = editable;
    }
    @Override public void run() {
        int end = start + link.length();
        android.text.SpannableString spannable = activity.createLinkSpannable(link, withPreview);
        editable.replace(start, end, spannable);
        new android.os.Handler().postDelayed(new MentionSpanTask(this, spannable), 500L);
    }
}
