package app.capability;

import android.content.Context;

import common.Ensure;
import common.Require;
import common.ResultTasks;
import tasks.PendingTask;
import wear.Capability;
import wear.CapabilityService;
import wear.WearMessenger;

public final class CapabilityClient extends WearMessenger {
    /**
     * One service per client; both calls cast it to CapabilityServiceImpl, which holds because it
     * is created here as one.
     */
    private final CapabilityService capabilityService = new CapabilityServiceImpl();

    public CapabilityClient(Context context, com.google.android.gms.common.api.b_2.a_2 settings) {
        super(context, settings);
    }

    @Override
    public final PendingTask<Void> applyCapability(String str) {
        // A null capability is rejected with this message before any call is built.
        Ensure.present(str, "capability must not be null");
        CapabilityService service = this.capabilityService;
        com.google.android.gms.common.api.c_2 client = this.b();
        return ResultTasks.toVoidTask(client.a(new ApplyCapabilityCall((CapabilityServiceImpl) service, client, str)));
    }

    @Override
    public final PendingTask<Capability> getCapability(String s, int n) {
        Ensure.present(s, "capability must not be null");
        CapabilityService service = this.capabilityService;
        com.google.android.gms.common.api.c_2 client = this.b();
        boolean valid = true;

        // only 0 and 1 are accepted
        if (n != 0) {
            if (n == 1) {
                n = 1;
            } else {
                valid = false;
            }
        }

        // Any n other than 0 or 1 reaches Require.argument as false, before client.a is called.
        Require.argument(valid);
        return ResultTasks.toTask(client.a(new GetCapabilityCall((CapabilityServiceImpl) service, client, s, n)), CapabilityService.CapabilityResult::toCapability);
    }
}
