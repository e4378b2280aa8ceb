/*
 * Immutable proto message that wraps one TimeWindow under tag 1. Builder leaves the window null
 * until setWindow is called, and build puts the current value into a new Session.
 */
package app.proto.log;

import com.google.firebase.encoders.proto.Protobuf;

public final class Session {

    private static final Session DEFAULT = newBuilder().build();

    private final TimeWindow window;

    Session(final TimeWindow window) {
        this.window = window;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Protobuf(tag=1)
    public TimeWindow getWindow() {
        return window;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private TimeWindow window = null;

        Builder() {
        }

        public Session build() {
            return new Session(
                    window
            );
        }

        public Builder setWindow(TimeWindow window) {
            this.window = window;
            return this;
        }
    }
}
