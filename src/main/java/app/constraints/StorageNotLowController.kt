/*
 * Holds back work that requires storage-not-low while the tracker reports false; the constructor
 * takes the storage tracker type, not any Boolean tracker.
 */
package app.constraints

import androidx.work.impl.constraints.trackers.StorageNotLowTracker
import androidx.work.impl.model.WorkSpec

class StorageNotLowController(tracker: StorageNotLowTracker) :
    ConstraintController<Boolean>(tracker) {
    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresStorageNotLow()
    }

    override fun isConstrained(value: Boolean): Boolean {
        return !value
    }
}
