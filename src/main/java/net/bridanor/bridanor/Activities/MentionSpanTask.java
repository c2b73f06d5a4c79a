/*
 * Runs 500 ms after SpanInsertTask puts a link spannable into the editor. It takes the first
 * MentionSpan of that spannable, finds where it now sits in the message editor, and replaces
 * everything after the span's first character with the link's host. If no mention query is set
 * yet, the link becomes the query and a preview fetch starts. The link preview is then shown, and
 * send loading is turned on unless both pending flags are set.
 */
package net.bridanor.bridanor.Activities;

class MentionSpanTask implements Runnable {
    final SpanInsertTask spanTask; final android.text.SpannableString spannable;
    MentionSpanTask(SpanInsertTask spanTask, android.text.SpannableString spannable) {
        this.spanTask = spanTask; this.spannable = spannable;
    }
    @Override public void run() {
        PageNewMessageActivity.MentionSpan[] spans = spannable.getSpans(0, spannable.length(), PageNewMessageActivity.MentionSpan.class);
        if (spans.length > 0) {
            PageNewMessageActivity.MentionSpan span = spans[0];
            int s = spanTask.activity.messageEditText.getText().getSpanStart(span);
            int e = spanTask.activity.messageEditText.getText().getSpanEnd(span);
            // getSpanStart returns -1 for a span that is no longer in the editor, so in that case
            // nothing is replaced.
            if (s >= 0 && e > s) {
                String host = PageNewMessageActivity.getHostFromUrl(spanTask.link);
                spanTask.editable.replace(s + 1, e, host);
                if (spanTask.activity.mentionQuery == null || spanTask.activity.mentionQuery.length() == 0) {
                    spanTask.activity.mentionQuery = spanTask.link;
                    if (spanTask.activity.linkPreviewLoader != null) {
                        spanTask.activity.linkPreviewLoader.fetchPreview(spanTask.link, false);
                    }
                }
                spanTask.activity.setLinkPreviewVisible(true);
                if (!spanTask.activity.mentionUserPending || !spanTask.activity.mentionPagePending) {
                    spanTask.activity.setSendLoading(true);
                }
            }
        }
    }
}
