/*
 * Redraws one recipient row, at the listener's group position and the given index, when the posted
 * task runs.
 */
package app.messages.list;

class RefreshItemRunnable implements Runnable {
    final GroupCheckedListener outer;
    final int index;

    RefreshItemRunnable(GroupCheckedListener checkedListener, int i) {
        outer = checkedListener;
        index = i;
    }

    @Override
    public void run() {
        outer.adapter.notifyChildChanged(outer.position, index);
    }

}
