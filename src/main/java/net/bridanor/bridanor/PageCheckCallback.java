package net.bridanor.bridanor;

import network.ApiError;

class PageCheckCallback implements ApiClient.ApiCallback {

    final int pageId;
    final String password;

    PageCheckCallback(int pageId, String password) {
        this.pageId = pageId;
        this.password = password;
    }

    @Override
    public void onResult(Object result) {
        new Thread(new PageCheckTask(this, result)).start();
    }

    @Override
    public void onError(ApiError error) {
    }

}
