/*
 * Gates work that needs a METERED network: from API 26 it runs only on a connected, metered
 * network, and older versions fall back to a connectivity check.
 */
package app.constraints

import android.os.Build
import androidx.work.Logger
import androidx.work.NetworkType
import androidx.work.impl.constraints.NetworkState
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

/**
 * A [ConstraintController] for metered [NetworkType].
 */
class NetworkMeteredController(tracker: ConstraintTracker<NetworkState>) :
    ConstraintController<NetworkState>(tracker) {
    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiredNetworkType == NetworkType.METERED
    }

    override fun isConstrained(value: NetworkState): Boolean {
        return if (Build.VERSION.SDK_INT >= 26) {
            !value.isConnected || !value.isMetered
        } else {
            // The warning is logged on every check below API 26, not just once.
            Logger.get()
                .warning(TAG, "Metered network constraint is not supported before API 26, only checking for connected state.")
            !value.isConnected
        }
    }

    companion object {
        /**
         * Logger-prefixed tag used only by that fallback warning.
         */
        private val TAG: String = Logger.tagWithPrefix("NetworkMeteredCtrlr")
    }
}
