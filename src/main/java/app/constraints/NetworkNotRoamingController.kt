/*
 * Gates work that needs a NOT_ROAMING network: from API 24 it requires a connected, non-roaming
 * network, and below that only connectivity is checked.
 */
package app.constraints

import android.os.Build
import androidx.work.Logger
import androidx.work.NetworkType
import androidx.work.impl.constraints.NetworkState
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

/**
 * A [ConstraintController] for non-roaming [NetworkType].
 */
class NetworkNotRoamingController(tracker: ConstraintTracker<NetworkState>) :
    ConstraintController<NetworkState>(tracker) {
    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiredNetworkType == NetworkType.NOT_ROAMING
    }

    override fun isConstrained(value: NetworkState): Boolean {
        return if (Build.VERSION.SDK_INT >= 24) {
            !value.isConnected || !value.isNotRoaming
        } else {
            // Logged each time isConstrained runs below API 24, not just once.
            Logger.get().warning(
                TAG, "Not-roaming network constraint is not supported before API 24, only checking for connected state."
            )
            !value.isConnected
        }
    }

    companion object {
        /**
         * Logger-prefixed tag used only by that fallback warning.
         */
        private val TAG: String = Logger.tagWithPrefix("NetworkNotRoamingCtrlr")
    }
}
