/*
 * Keeps a page id and password for one page check request and hands each successful result to a
 * new background thread.
 */
package net.bridanor.bridanor;

import com.android.volley.VolleyError;

class PageCheckCallback implements ApiClient.ApiCallback {

    final int pageId;
    final String password;

    PageCheckCallback(int pageId, String password) {
        this.pageId = pageId;
        this.password = password;
    }

    @Override
    public void onSuccess(Object result) {
        new Thread(new PageCheckTask(this, result)).start();
    }

    @Override
    public void onError(VolleyError error) {
    }

}
