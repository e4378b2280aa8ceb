/*
 * Schedules transport events away from the caller's thread. send queues a task on the executor,
 * which looks up the backend named by the context and lets it decorate the event. Then, inside the
 * guard's critical section, the task persists the event and asks the work scheduler to schedule
 * the context. The callback gets null on success, or the exception that stopped scheduling,
 * including an IllegalArgumentException for an unknown backend.
 */
package app.transport;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public class TransportScheduler implements Dispatcher {
    /**
     * Logger is named after TransportRuntime, not this class.
     */
    private final static Logger LOG = Logger.getLogger(TransportRuntime.class.getName());
    private final Executor executor;
    private final BackendRegistry backends;
    private final WorkScheduler workScheduler;
    private final EventStore eventStore;
    private final SynchronizationGuard guard;

    public TransportScheduler(Executor executor, BackendRegistry backends, WorkScheduler workScheduler, EventStore eventStore, SynchronizationGuard guard) {
        this.executor = executor;
        this.backends = backends;
        this.workScheduler = workScheduler;
        this.eventStore = eventStore;
        this.guard = guard;
    }

    /**
     * Order: eventStore.persist first, then workScheduler.schedule with 1; null is the unit-of-work result.
     */
    private Object persistEvent(TransportContext transportContext, EventInternal event) {
        /* Runs as a unit of work on the event queue. */
        eventStore.persist(transportContext, event);
        workScheduler.schedule(transportContext, 1);
        return null;
    }

    private void scheduleEvent(TransportContext transportContext, com.google.android.datatransport.TransportScheduleCallback callback, EventInternal event) {
        try {
            // The lookup runs on the executor thread, so registration is checked when the task
            // runs, not when send is called.
            TransportBackend backend = backends.get(transportContext.getBackendName());
            if (backend == null) {
                String error = String.format("Transport backend '%s' is not registered", transportContext.getBackendName());
                LOG.warning(error);
                // An unknown backend ends the task here: nothing is persisted, and the error goes
                // to the callback instead of being thrown.
                callback.onSchedule(new IllegalArgumentException(error));
                return;
            }

            // The decorated event, not the original, is the one persisted.
            final EventInternal decoratedEvent = backend.decorate(event);

            // Success is signalled with null once the work has been handed to the guard.
            guard.runCriticalSection(() -> this.persistEvent(transportContext, decoratedEvent));
            callback.onSchedule(null);
        } catch (Exception e) {
            LOG.warning("Error scheduling event " + e.getMessage());
            callback.onSchedule(e);
        }
    }

    @Override
    public void send(TransportContext transportContext, EventInternal event, com.google.android.datatransport.TransportScheduleCallback callback) {
        // Returns once the task is queued, and the callback runs later on the executor's thread.
        executor.execute(() -> scheduleEvent(transportContext, callback, event));
    }
}
