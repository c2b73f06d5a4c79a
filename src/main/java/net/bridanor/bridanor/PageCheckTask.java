/*
 * Runnable that passes a page check result, with its callback's page id and password, to
 * PageHelper.handlePageCheckResult on the thread that runs it.
 */
package net.bridanor.bridanor;

class PageCheckTask implements Runnable {

    final PageCheckCallback owner;
    final Object result;

    PageCheckTask(PageCheckCallback owner, Object result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        Object result = this.result;
        PageCheckCallback owner = this.owner;
        PageHelper.handlePageCheckResult(result, owner.pageId, owner.password);
    }

}
