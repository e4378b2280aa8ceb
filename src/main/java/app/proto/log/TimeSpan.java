/*
 * Immutable proto message holding two longs, start under tag 1 and end under tag 2, both of which
 * default to 0 in Builder. The getters are declared end first, but the tags fix the field numbers,
 * so declaration order does not affect the encoding. Nothing relates start to end, and build
 * accepts any pair.
 */
package app.proto.log;

import com.google.firebase.encoders.proto.Protobuf;

public final class TimeSpan {

    private static final TimeSpan DEFAULT = newBuilder().build();

    private final long start;
    private final long end;

    /* package */ TimeSpan(final long start,
                              final long end) {
        this.start = start;
        this.end = end;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Protobuf(tag=2)
    public long getEnd() {
        return end;
    }

    @Protobuf(tag=1)
    public long getStart() {
        return start;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private long start = 0L;
        private long end = 0L;

        Builder() {
        }

        public TimeSpan build() {
            return new TimeSpan(
                    start,
                    end
            );
        }

        public Builder setEnd(long end) {
            this.end = end;
            return this;
        }

        public Builder setStart(final long start) {
            this.start = start;
            return this;
        }
    }
}
