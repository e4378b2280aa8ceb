/*
 * Immutable log message that names one source and carries its client errors under proto tags 1 and
 * 2. Builder starts with an empty name and an empty list. setErrors replaces the list outright,
 * and build wraps whichever list is current in an unmodifiable view.
 */
package app.proto.log;

import com.google.firebase.encoders.proto.Protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LogEntry {

    private static final LogEntry DEFAULT = newBuilder().build();

    private final String name;
    private final List<ClientError> errors;

    LogEntry(final String name,
             final List<ClientError> errors) {
        this.name = name;
        this.errors = errors;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Protobuf(tag=1)
    public String getName() {
        return name;
    }

    @Protobuf(tag=2)
    public List<ClientError> getErrors() {
        return errors;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private String name = "";
        private List<ClientError> errors = new ArrayList<>();

        Builder() {
        }

        public LogEntry build() {
            return new LogEntry(
                    name,
                    Collections.unmodifiableList(errors)
            );
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * The list is kept as given, not copied. Passing null makes the later build call fail,
         * because Collections.unmodifiableList throws NullPointerException on null.
         */
        public Builder setErrors(List<ClientError> errors) {
            this.errors = errors;
            return this;
        }
    }
}
