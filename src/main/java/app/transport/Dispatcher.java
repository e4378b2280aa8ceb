package app.transport;

import ic.i_2;
import ic.o_2;

public interface Dispatcher {
    /**
     * Completion is reported through callback rather than a return value.
     */
    void send(o_2 message, i_2 group, gc.h_2 callback);
}
