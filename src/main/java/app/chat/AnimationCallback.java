/*
 * Has a single method, so it can be passed to revertButton as a lambda.
 */
package app.chat;

/**
 * Told by Animator2 when a loading button has finished turning back into a plain button.
 */
public interface AnimationCallback {
    void onComplete();
}
