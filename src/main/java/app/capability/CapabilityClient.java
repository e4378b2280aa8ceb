/*
 * Wearable capability client that turns each request into a call enqueued on its own
 * GoogleApiClient view and returns the pending result as a Task. Both methods share one
 * CapabilityServiceImpl. addLocalCapability gives a Task<Void>, and getCapability maps its result
 * to the CapabilityInfo inside.
 */
package app.capability;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.PendingResultUtil;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityApi;

public final class CapabilityClient extends com.google.android.gms.wearable.CapabilityClient {
    /**
     * Each call casts this field to CapabilityServiceImpl, so it must stay that type.
     */
    private final CapabilityApi capabilityService = new CapabilityServiceImpl();

    public CapabilityClient(Context context, GoogleApi.Settings settings) {
        super(context, settings);
    }

    @Override
    public final Task<Void> addLocalCapability(String str) {
        // A null capability name throws here, before anything is enqueued.
        Preconditions.checkNotNull(str, "capability must not be null");
        CapabilityApi service = this.capabilityService;
        GoogleApiClient client = this.asGoogleApiClient();
        return PendingResultUtil.toVoidTask(client.enqueue(new ApplyCapabilityCall((CapabilityServiceImpl) service, client, str)));
    }

    @Override
    public final Task<com.google.android.gms.wearable.CapabilityInfo> getCapability(String s, int n) {
        Preconditions.checkNotNull(s, "capability must not be null");
        CapabilityApi service = this.capabilityService;
        GoogleApiClient client = this.asGoogleApiClient();
        boolean valid = true;

        // only 0 and 1 are accepted
        if (n != 0) {
            if (n == 1) {
                n = 1;
            } else {
                valid = false;
            }
        }

        // For example, n = 2 leaves valid false, and checkArgument throws IllegalArgumentException
        // before any call is enqueued.
        Preconditions.checkArgument(valid);
        // The method reference pulls the CapabilityInfo out of the GetCapabilityResult when the
        // task completes.
        return PendingResultUtil.toTask(client.enqueue(new GetCapabilityCall((CapabilityServiceImpl) service, client, s, n)), CapabilityApi.GetCapabilityResult::getCapability);
    }
}
