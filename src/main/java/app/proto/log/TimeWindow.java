/*
 * Immutable proto message shaped like TimeSpan, with start under tag 1 and end under tag 2, both 0
 * until set through Builder. Session carries one as its window. build copies the current builder
 * values, so one Builder can produce several instances if its values change between builds.
 */
package app.proto.log;

import com.google.firebase.encoders.proto.Protobuf;

public final class TimeWindow {

    private static final TimeWindow DEFAULT = newBuilder().build();

    private final long start;
    private final long end;

    TimeWindow(final long start,
               final long end) {
        this.start = start;
        this.end = end;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Protobuf(tag=1)
    public long getStart() {
        return start;
    }

    @Protobuf(tag=2)
    public long getEnd() {
        return end;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private long start = 0L;
        private long end = 0L;

        Builder() {
        }

        public TimeWindow build() {
            return new TimeWindow(
                    start,
                    end
            );
        }

        public Builder setStart(long start) {
            this.start = start;
            return this;
        }

        public Builder setEnd(long end) {
            this.end = end;
            return this;
        }
    }
}
