package app.constraints

import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

/**
 * A ConstraintController is responsible for determining whether work can be scheduled and
 * executed based on a particular [Constraints].
 *
 * @param <T> The type of data associated with the constraint.
 */
abstract class ConstraintController<T> internal constructor(// ConstraintTracker to query the data associated with the Constraint
    private val tracker: ConstraintTracker<T>
) : ConstraintListener<T> {
    // A list of WorkSpec IDs that are constrained by a particular Constraint.  This list contains
    // all WorkSpecs that would be constrained without the current data.
    private val matchingWorkSpecIds: MutableList<String>

    // ConstraintListener to notify of a Constraint change.
    private var listener: ConstraintListener? = null

    // Current value of the Constraint
    private var currentValue: T? = null

    init {
        matchingWorkSpecIds = ArrayList()
    }

    interface ConstraintListener {
        /**
         * Called when a [ConstraintController] is met after not being met.
         */
        fun onConstraintMet(workSpecIds: List<String>)

        /**
         * Called when a [ConstraintController] is not met after previously
         * being met.
         */
        fun onConstraintNotMet(workSpecIds: List<String>)
    }

    /**
     * @return `true` if a [WorkSpec] has the correct
     * [Constraints] that the tracker listens to.
     */
    abstract fun hasConstraint(workSpec: WorkSpec): Boolean

    /**
     * @param value The value to check against the constraint.
     * @return `true` if the constraint value is constrained.
     */
    abstract fun isConstrained(value: T): Boolean

    /**
     * @param workSpecId The [WorkSpec] id to check
     * @return `true` if the [WorkSpec] id is constrained.
     */
    fun isWorkSpecConstrained(workSpecId: String): Boolean {
        // Copied to a local so it can be smart-cast. A value that has not been reported yet makes
        // this return false.
        val value = currentValue
        return value != null && isConstrained(value) && matchingWorkSpecIds.contains(workSpecId)
    }

    /**
     * Replaces the [WorkSpec] to track for constraints.
     *
     * @param workSpecs [WorkSpec] to listen for.
     */
    fun replaceWorkSpecs(workSpecs: Iterable<WorkSpec>) {
        // The list is replaced, not merged. WorkSpecs whose hasConstraint is false are dropped.
        matchingWorkSpecIds.clear()
        for (workSpec in workSpecs) {
            if (hasConstraint(workSpec)) matchingWorkSpecIds.add(workSpec.id)
        }
        // The tracker runs only while at least one WorkSpec id matches.
        if (matchingWorkSpecIds.isEmpty()) tracker.removeListener(this) else tracker.addListener(this)

        // We may already have a constraint immediately available to us.
        notifyCallback(listener, currentValue)
    }

    /**
     * The listener and currentValue are kept. When no ids are tracked, this does nothing.
     */
    fun reset() {
        if (matchingWorkSpecIds.isNotEmpty()) {
            matchingWorkSpecIds.clear()
            tracker.removeListener(this)
        }
    }

    fun setCallback(listener: ConstraintListener?) {
        // This compares by identity. Setting the same listener again does not re-notify, while a
        // new listener receives the current state at once.
        if (this.listener !== listener) {
            this.listener = listener
            notifyCallback(listener, currentValue)
        }
    }

    // Tells the listener whether the constraint is currently met for the matching WorkSpecs;
    // an unknown (null) value counts as not met.
    private fun notifyCallback(listener: ConstraintListener?, value: T?) {
        // With no ids or no listener there is nothing to report.
        if (matchingWorkSpecIds.isEmpty() || listener == null) {
            return
        }
        if (value == null || isConstrained(value)) {
            listener.onConstraintNotMet(matchingWorkSpecIds)
        } else {
            listener.onConstraintMet(matchingWorkSpecIds)
        }
    }

    override fun onConstraintChanged(newValue: T?) {
        // Stored before notifying, so isWorkSpecConstrained already sees the new value during the
        // callback.
        currentValue = newValue
        notifyCallback(listener, newValue)
    }
}
