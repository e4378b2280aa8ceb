/*
 * Holds back work that requires device idle while the tracked Boolean is false, and releases it
 * once the tracker reports true.
 */
package app.constraints

import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

/**
 * A [ConstraintController] for [Constraints].
 */
class DeviceIdleController(tracker: ConstraintTracker<Boolean>) :
    ConstraintController<Boolean>(tracker) {
    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresDeviceIdle()
    }

    override fun isConstrained(value: Boolean): Boolean {
        return !value
    }
}
