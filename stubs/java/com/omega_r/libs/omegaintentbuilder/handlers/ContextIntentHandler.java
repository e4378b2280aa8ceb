// Stand-in for OmegaIntentBuilder's ContextIntentHandler (com.omega_r.libs:omegaintentbuilder, not on
// Maven Central): holds a built intent and starts it from its context.
package com.omega_r.libs.omegaintentbuilder.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ContextIntentHandler {
    private final Context context;
    private final Intent intent;

    public ContextIntentHandler(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /** Starts the intent; outside an activity it is started as a new task. */
    public void startActivity() {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
