/*
 * Gates work that needs unmetered networking: it runs only on a connected network that is not
 * metered.
 */
package app.constraints

import android.os.Build
import androidx.work.NetworkType
import androidx.work.impl.constraints.NetworkState
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

class NetworkUnmeteredController(tracker: ConstraintTracker<NetworkState>) :
    ConstraintController<NetworkState>(tracker) {
    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        val type = workSpec.constraints.requiredNetworkType
        // On API 30 and up, TEMPORARILY_UNMETERED work is tracked here too and held to the same
        // connected-and-unmetered test.
        return type == NetworkType.UNMETERED ||
                (Build.VERSION.SDK_INT >= 30 &&
                        type == NetworkType.TEMPORARILY_UNMETERED)
    }

    override fun isConstrained(value: NetworkState): Boolean {
        return !value.isConnected || value.isMetered
    }
}
