/*
 * Immutable top-level log message holding a time span, a list of entries, a session and a name
 * under proto tags 1 to 4. Builder collects entries one at a time through addEntry, and build
 * wraps the list in an unmodifiable view. encode passes the whole tree of LogEntry, ClientError,
 * Session and TimeSpan messages to ProtoEncoderDoNotUse to produce the bytes. The span and session
 * default to null and the name to an empty string.
 */
package app.proto.log;

import com.google.android.datatransport.runtime.ProtoEncoderDoNotUse;
import com.google.firebase.encoders.proto.Protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LogBatch {

    private static final LogBatch DEFAULT = newBuilder().build();

    private final TimeSpan span;
    private final List<LogEntry> entries;
    private final Session session;
    private final String name;

    LogBatch(final TimeSpan span,
             final List<LogEntry> entries,
             final Session session,
             final String name) {
        this.span = span;
        this.entries = entries;
        this.session = session;
        this.name = name;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Protobuf(tag=1)
    public TimeSpan getSpan() {
        return span;
    }

    @Protobuf(tag=2)
    public List<LogEntry> getEntries() {
        return entries;
    }

    @Protobuf(tag=3)
    public Session getSession() {
        return session;
    }

    @Protobuf(tag=4)
    public String getName() {
        return name;
    }

    // Serialize
    public byte[] encode() {
        return ProtoEncoderDoNotUse.encode(this);
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private TimeSpan span = null;
        private List<LogEntry> entries = new ArrayList<>();
        private Session session = null;
        private String name = "";

        Builder() {
        }

        /**
         * unmodifiableList wraps the builder's list rather than copying it, so addEntry calls made
         * after build still show up in the batch that was already built.
         */
        public LogBatch build() {
            return new LogBatch(
                    span,
                    Collections.unmodifiableList(entries),
                    session,
                    name
            );
        }

        public Builder setSpan(TimeSpan span) {
            this.span = span;
            return this;
        }

        public Builder addEntry(LogEntry entry) {
            entries.add(entry);
            return this;
        }

        public Builder setSession(Session session) {
            this.session = session;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }
    }
}
