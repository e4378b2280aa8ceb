/*
 * Shows one status line as the progress sheet's message; SessionStatusCallback posts one to the
 * main thread for each status event.
 */
package app.settings3;

class ShowMessageRunnable implements Runnable {
    final SessionStatusCallback callback;
    final String message;

    ShowMessageRunnable(SessionStatusCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        this.callback.sheet.setMessage(this.message);
    }
}
