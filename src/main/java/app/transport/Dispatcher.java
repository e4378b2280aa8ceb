/*
 * Contract for handing over an event for a transport context to be scheduled, with the outcome
 * reported to a callback.
 */
package app.transport;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

public interface Dispatcher {
    void send(TransportContext transportContext, EventInternal event, com.google.android.datatransport.TransportScheduleCallback callback);
}
