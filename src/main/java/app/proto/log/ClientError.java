/*
 * Immutable protobuf message that pairs a timestamp with a failure reason. It is built through
 * Builder and encoded by the Firebase proto encoder, which reads the @Protobuf tags on its
 * getters. Builder starts at timestamp 0 and REASON_UNKNOWN, so any field left unset keeps that
 * value. build makes a new instance on each call. The reason goes under tag 3, and tag 2 is not
 * used in this class. Wire values come from getNumber, so they are the explicit codes 0 to 6.
 */
package app.proto.log;

import com.google.firebase.encoders.proto.ProtoEnum;
import com.google.firebase.encoders.proto.Protobuf;

public final class ClientError {

    /**
     * Built once from an untouched Builder, so it holds timestamp 0 and REASON_UNKNOWN.
     */
    private static final ClientError DEFAULT = newBuilder().build();

    private final long timestamp;
    private final FailureReason reason;

    ClientError(final long timestamp,
                final FailureReason reason) {
        this.timestamp = timestamp;
        this.reason = reason;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Protobuf(tag=1)
    public long getTimestamp() {
        return timestamp;
    }

    @Protobuf(tag=3)
    public FailureReason getReason() {
        return reason;
    }

    public enum FailureReason implements ProtoEnum {

        /**
         * Codes are set explicitly and match declaration order. getNumber() returns the code rather than
         * ordinal(), so reordering keeps each code.
         */
        REASON_UNKNOWN(0),
        MESSAGE_TOO_OLD(1),
        CACHE_FULL(2),
        PAYLOAD_TOO_BIG(3),
        MAX_RETRIES_REACHED(4),
        INVALID_PAYLOD(5),
        SERVER_ERROR(6);

        private final int code;

        FailureReason(final int code) {
            this.code = code;
        }

        @Override
        public int getNumber() {
            return code;
        }
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private long timestamp = 0L;
        private FailureReason reason = FailureReason.REASON_UNKNOWN;

        Builder() {
        }

        public ClientError build() {
            return new ClientError(
                    timestamp,
                    reason
            );
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * No null check is made here, and build copies whatever reason was set.
         */
        public Builder setReason(FailureReason reason) {
            this.reason = reason;
            return this;
        }
    }
}
