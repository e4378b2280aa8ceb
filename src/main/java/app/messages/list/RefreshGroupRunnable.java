/*
 * Redraws the group row at the listener's position when run; GroupCheckedListener posts it after
 * all recipient refreshes.
 */
package app.messages.list;

class RefreshGroupRunnable implements Runnable {
    final GroupCheckedListener outer;

    RefreshGroupRunnable(GroupCheckedListener checkedListener) {
        outer = checkedListener;
    }

    @Override
    public void run() {
        outer.adapter.notifyParentChanged(outer.position);
    }

}
