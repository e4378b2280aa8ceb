/*
 * Wraps the library's revertAnimation, whose Kotlin callback must return Unit, so that Java
 * callers can pass a plain AnimationCallback instead.
 */
package app.chat;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import kotlin.Unit;

/**
 * Ends the progress animation of a loading button (started with startAnimation), so the button
 * shows its label again, and then runs the callback.
 */
public class Animator2 {

    public void revertButton(CircularProgressButton button, AnimationCallback callback) {
        button.revertAnimation(() -> {
            callback.onComplete();
            return Unit.INSTANCE;
        });
    }
}
