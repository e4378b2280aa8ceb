/*
 * Holds back work that requires battery-not-low whenever the tracker reports false, and releases
 * it once the tracker reports true.
 */
package app.constraints

import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

/**
 * A [ConstraintController] for [Constraints].
 */
class BatteryNotLowController(tracker: ConstraintTracker<Boolean>) :
    ConstraintController<Boolean>(tracker) {
    /**
     * Only work whose constraints ask for battery-not-low is tracked here.
     */
    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresBatteryNotLow()
    }

    override fun isConstrained(value: Boolean): Boolean {
        return !value
    }
}
