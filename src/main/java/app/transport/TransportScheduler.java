package app.transport;

import ic.i_2;
import ic.o_2;
import ic.t_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import jc.m_2;

import qc.x_2;

import sc.a_2;

public class TransportScheduler implements Dispatcher {
    /**
     * Logger is named after t_2, not this class.
     */
    private final static Logger LOG = Logger.getLogger(t_2.class.getName());
    private final Executor executor;
    private final jc.e_2 backends;
    private final x_2 eventStore;
    private final rc.d_2 scheduler;
    private final a_2 eventQueue;

    public TransportScheduler(Executor executor, jc.e_2 backends, x_2 eventStore, rc.d_2 scheduler, a_2 eventQueue) {
        this.executor = executor;
        this.backends = backends;
        this.eventStore = eventStore;
        this.scheduler = scheduler;
        this.eventQueue = eventQueue;
    }

    /**
     * Order: q0 first, then eventStore.a with 1; null is the unit-of-work result.
     */
    private Object persistEvent(o_2 event, i_2 notification) {
        /* Runs as a unit of work on the event queue. */
        scheduler.q0(event, notification);
        eventStore.a(event, 1);
        return null;
    }

    private void scheduleEvent(o_2 event, gc.h_2 callback, i_2 deviceGroup) {
        try {
            m_2 backend = backends.a(event.b());
            // An unknown backend name fails the callback with IllegalArgumentException instead of
            // throwing.
            if (backend == null) {
                String error = String.format("Transport backend '%s' is not registered", event.b());
                LOG.warning(error);
                callback.a(new IllegalArgumentException(error));
                return;
            }

            final i_2 notificationGroup = backend.a(deviceGroup);

            // Success is signalled with null once the work has been handed to eventQueue.
            eventQueue.b(() -> this.persistEvent(event, notificationGroup));
            callback.a(null);
        } catch (Exception e) {
            LOG.warning("Error scheduling event " + e.getMessage());
            callback.a(e);
        }
    }

    @Override
    public void send(o_2 notification, i_2 deviceGroup, gc.h_2 callback) {
        // Returns at once; lookup and queuing run on the executor and report through callback.
        executor.execute(() -> scheduleEvent(notification, callback, deviceGroup));
    }
}
