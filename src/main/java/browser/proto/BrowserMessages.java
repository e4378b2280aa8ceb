/*
 * Defines two protocol buffer message classes, Request and Response, each with an immutable
 * message, a mutable Builder, enums for its coded fields and a payload that holds either text or
 * raw bytes. Bytes reach a message through PARSER, which runs the streaming constructor to fill
 * fields, presence bits and unknown fields. writeTo and getSerializedSize send the same fields
 * back out in field-number order. Builders collect values through setters or mergeFrom and produce
 * messages with buildPartial; build also rejects messages whose required fields are missing. The
 * outer class holds the file descriptor and, from its static block, the per-message descriptors
 * and reflective accessor tables that the message and builder classes share.
 */
package browser.proto;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.util.Objects;

public final class BrowserMessages {
    /**
     * Returns the one file descriptor set up at class load; the static block at the end of the
     * class reads its message types by index.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Static initializers run in source order, so this field is assigned before the static block
     * at the end of the class reads from it. No other file descriptors are passed as dependencies.
     */
    private static Descriptors.FileDescriptor descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[] { "" }, new Descriptors.FileDescriptor[] {});
    /**
     * Assigned in the static block from the file descriptor's second message type;
     * Response.getDescriptor and the Response builder return it.
     */
    private static final Descriptors.Descriptor responseDescriptor;
    /**
     * Reflective field table for Response, shared by the message and its builder. Its accessors
     * are bound lazily by ensureFieldAccessorsInitialized.
     */
    private static final GeneratedMessageV3.FieldAccessorTable responseFieldAccessorTable;
    /**
     * Assigned in the static block from the file descriptor's first message type.
     */
    private static final Descriptors.Descriptor requestDescriptor;

    /**
     * Reflective field table for Request, shared by the message and its builder in the same way as
     * the Response table.
     */
    private static final GeneratedMessageV3.FieldAccessorTable requestFieldAccessorTable;


    /**
     * Immutable reply message with an optional type, a required status and a payload that holds at
     * most one of text (field 3) or bytes (field 4). Presence of the two enum fields is kept in
     * bitField0 and the active payload in payloadCase_. Validity, size and hash are memoized after
     * their first computation.
     */
    public static final class Response extends GeneratedMessageV3 implements MessageOrBuilder {
        /**
         * Used only for DEFAULT_INSTANCE and as the start of parsing. Both enums hold number 1,
         * which getType and getStatus map to REGISTER_BROWSER and SUCCESS, and no presence bits or
         * payload are set. A memoizedIsInitialized of -1 means validity has not been checked yet.
         */
        private Response() {
            this.type = 1;
            this.status = 1;
            this.payloadCase_ = 0;
            this.memoizedIsInitialized = -1;
        }

        // Reads the message from the wire format; enum values that are not known go to the unknown fields.
        private Response(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
            // Starts from the default field values, so fields absent from the input keep them.
            this();
            try {
                // A null registry fails here with NullPointerException before any bytes are read.
                Objects.requireNonNull(extensionRegistry);
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
                // done becomes 1 at the end of input or on a tag that parseUnknownField declines.
                // Each recognised field continues the loop instead.
                int done = 0;
                while (done == 0) {
                    try {
                        try {
                            // Lets the compiler accept the catch clause below.
                            if (false) {
                                throw (InvalidProtocolBufferException) null;
                            }
                            // readTag returns 0 at the end of input, which falls through to done =
                            // 1. Each tag is the field number shifted left by three, ORed with the
                            // wire type: 8 is field 1 varint, 16 field 2 varint, 26 field 3
                            // length-delimited and 34 field 4 length-delimited.
                            int tag = input.readTag();
                            if (tag != 0) {
                                if (tag == 8) {
                                    int rawValue = input.readEnum();
                                    // Example: bytes 08 07 carry number 7, which Type2 does not
                                    // define. It is kept as unknown varint field 1, the presence
                                    // bit stays clear, and getType later reports REGISTER_BROWSER.
                                    // Bytes 08 03 instead set bit 1 and store 3, DATA_TRANSMIT.
                                    if (Type2.valueOfNumber(rawValue) == null) {
                                        unknownFields.mergeVarintField(1, rawValue);
                                        continue;
                                    }
                                    this.bitField0 = 1 | this.bitField0;
                                    this.type = rawValue;
                                    continue;
                                }
                                if (tag == 16) {
                                    int rawValue = input.readEnum();
                                    // Handled like the type field, but checked against the Status2
                                    // numbers 1 to 3. An out-of-range status leaves hasStatus
                                    // false, so the result fails isInitialized.
                                    if (Status2.valueOfNumber(rawValue) == null) {
                                        unknownFields.mergeVarintField(2, rawValue);
                                        continue;
                                    }
                                    this.bitField0 |= 2;
                                    this.status = rawValue;
                                    continue;
                                }
                                // The text payload is kept as raw bytes, and getStringData decodes
                                // it on first read. Setting payloadCase_ replaces any byte payload
                                // read earlier, so when both fields 3 and 4 are on the wire the
                                // later one wins.
                                if (tag == 26) {
                                    ByteString bytes = input.readBytes();
                                    this.payloadCase_ = 3;
                                    this.payload = bytes;
                                    continue;
                                }
                                // The byte payload likewise overrides any earlier text payload.
                                if (tag == 34) {
                                    this.payload = input.readBytes();
                                    this.payloadCase_ = 4;
                                    continue;
                                }
                                // Any other field number is stored in unknownFields, so writeTo
                                // writes it back unchanged. A false result, as for an end-group
                                // tag, ends the loop.
                                if (this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    continue;
                                }
                            }
                            done = 1;
                        } catch (InvalidProtocolBufferException e) {
                            // Attaching this message lets callers such as Builder.mergeFrom
                            // recover the fields read before the failure.
                            throw e.setUnfinishedMessage(this);
                        } catch (UninitializedMessageException e) {
                            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(this);
                        } catch (IOException e) {
                            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
                        }
                    } catch (Throwable e) {
                        // Runs on every failure path as well, so the unfinished message attached
                        // to the exception has its unknown fields set rather than left at the base
                        // class value.
                        this.unknownFields = unknownFields.build();
                        this.makeExtensionsImmutable();
                        throw e;
                    }
                }
                // Reached only after a clean end of input.
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            } catch (Throwable undeclared) {
                // Passes any failure on as it was thrown, so PARSER callers see the
                // InvalidProtocolBufferException with its partial message.
                throw rethrow(undeclared);
            }
        }

        /**
         * Used by buildPartial, which fills every field right after; the payload case starts at 0
         * and validity is unchecked.
         */
        private Response(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.payloadCase_ = 0;
            this.memoizedIsInitialized = -1;
        }

        /**
         * Presence bits are 1 for type and 2 for status. The payload tracks presence through
         * payloadCase_ instead of a bit.
         */
        private int bitField0;
        public static final Descriptors.Descriptor getDescriptor() {
            return responseDescriptor;
        }

        public boolean hasType() {
            return (this.bitField0 & 1) != 0;
        }

        public boolean hasStatus() {
            return (this.bitField0 & 2) != 0;
        }

        /**
         * Stored as wire numbers, not enum constants, so getType and getStatus translate them on
         * each call.
         */
        private int type;
        private int status;

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * DEFAULT_INSTANCE.toBuilder takes its identity branch, so this always returns a fresh,
         * empty builder.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Parses a complete message. PARSER's base class rejects a result that fails
         * isInitialized, such as a Response without status.
         */
        public static Response parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            // Gives the builder a parent to notify through onChanged.
            return new Builder(parent);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            // Binds the table's reflective accessors on first use; later calls return the already
            // bound table.
            return responseFieldAccessorTable.ensureFieldAccessorsInitialized(Response.class, Builder.class);
        }

        // Throws a checked exception without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        @Override
        public final boolean isInitialized() {
            // memoizedIsInitialized caches the answer: -1 unknown, 0 false, 1 true. Only status is
            // checked, so a message with no type and no payload still counts as complete.
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;
            if (this.hasStatus()) {
                this.memoizedIsInitialized = 1;
                return true;
            } else {
                this.memoizedIsInitialized = 0;
                return false;
            }
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Fields go out in number order 1 to 4, with unset ones omitted and unknown fields
            // last. writeString accepts the payload either as a String or as the raw ByteString
            // left by parsing.
            if ((this.bitField0 & 1) != 0) output.writeEnum(1, this.type);
            if ((this.bitField0 & 2) != 0) output.writeEnum(2, this.status);
            if (this.payloadCase_ == 3) writeString(output, 3, this.payload);
            if (this.payloadCase_ == 4) output.writeBytes(4, (ByteString) this.payload);

            this.unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int number = 0;
            // A memoizedSize of -1 means the size is not yet computed, and the sum must cover
            // exactly what writeTo emits. Example: a Response with only status SUCCESS takes 2
            // bytes, one for tag 16 and one for the value 1.
            number = this.memoizedSize;
            if (number != -1) return number;
            number = 0;
            if ((this.bitField0 & 1) != 0) number += CodedOutputStream.computeEnumSize(1, this.type);
            if ((this.bitField0 & 2) != 0) number += CodedOutputStream.computeEnumSize(2, this.status);
            // computeStringSize handles both stored forms of the text payload, measuring a String
            // by its UTF-8 length.
            if (this.payloadCase_ == 3) number += computeStringSize(3, this.payload);
            if (this.payloadCase_ == 4) number += CodedOutputStream.computeBytesSize(4, (ByteString) this.payload);

            number += this.unknownFields.getSerializedSize();
            this.memoizedSize = number;
            return number;
        }

        @Override
        public boolean equals(Object input) {
            if (input == this) return true;
            // An argument that is not a Response goes to the base class comparison.
            if ((input instanceof Response) ^ true) return super.equals(input);
            Response input1 = (Response) input;
            // Presence must match before values are compared; the stored value of an unset field
            // is ignored.
            if (this.hasType() != input1.hasType()) return false;
            if (this.hasType() && this.type != input1.type) return false;
            if (this.hasStatus() != input1.hasStatus()) return false;
            if (this.hasStatus() && this.status != input1.status) return false;

            if (!this.getPayloadCase().equals(input1.getPayloadCase())) return false;

            // Text payloads are compared as decoded strings, so one holding raw bytes from parsing
            // equals one built from the same String.
            switch (this.payloadCase_) {
                case 3: {
                    if (!this.getStringData().equals(input1.getStringData())) return false;
                    break;
                }
                case 4: {
                    if (!this.getByteData().equals(input1.getByteData())) return false;
                    break;
                }
            }
            // Unknown fields take part, so two messages that parsed different unrecognised fields
            // are unequal.
            return (this.unknownFields.equals(input1.unknownFields)) ? true : false;
        }

        @Override
        public int hashCode() {
            // 0 means not yet computed, so a hash that really comes out as 0 is recomputed on each
            // call.
            int output = this.memoizedHashCode;
            if (output != 0) return output;
            int input = 779 + getDescriptor().hashCode();
            // Each present field mixes in its number and its value. Example: with running value h
            // and type 3 (DATA_TRANSMIT), h becomes (37h + 1) * 53 + 3 = 1961h + 56, wrapping in
            // int arithmetic.
            if (this.hasType()) input = (37 * (input) + 1) * 53 + this.type;
            if (this.hasStatus()) input = (37 * (input) + 2) * 53 + this.status;
            switch (this.payloadCase_) {
                case 3: {
                    input = 37 * (input) + 3;
                    input = 53 * (input) + this.getStringData().hashCode();
                    break;
                }
                case 4: {
                    input = 37 * (input) + 4;
                    input = 53 * (input) + this.getByteData().hashCode();
                    break;
                }
            }
            input = (29 * (input) + this.unknownFields.hashCode());
            this.memoizedHashCode = input;
            return input;
        }

        @Override
        public Parser<Response> getParserForType() {
            return PARSER;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            // Holds fields from parsing that this class does not recognise, including enum numbers
            // outside the known sets.
            return this.unknownFields;
        }

        public static Response getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public Response getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public Builder toBuilder() {
            // The default instance has nothing to copy, so an empty builder is returned. Otherwise
            // every set field, the payload and the unknown fields are merged in.
            return (this == DEFAULT_INSTANCE) ? new Builder() : (new Builder()).mergeFrom(this);
        }

        /**
         * Mutable counterpart of Response that holds the same fields and presence bits until
         * buildPartial copies them into a new message. Setters mark presence, store the enum
         * number and call onChanged, so a parent builder, if any, learns of the edit.
         */
        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements MessageOrBuilder {
            private int bitField0;
            private int payloadCase_;
            private Object payload;
            private int type;
            private int status;

            /**
             * Defaults mirror the message's: both enum numbers are 1 and there is no payload.
             */
            private Builder() {
                this.payloadCase_ = 0;
                this.type = 1;
                this.status = 1;
                this.maybeForceBuilderInitialization();
            }

            /**
             * Parent form, reached through newBuilderForType(parent) when this builder is nested
             * in another builder.
             */
            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.payloadCase_ = 0;
                this.type = 1;
                this.status = 1;
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                boolean alwaysUseFieldBuilders = GeneratedMessageV3.alwaysUseFieldBuilders;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return responseFieldAccessorTable.ensureFieldAccessorsInitialized(Response.class, Builder.class);
            }

            @Override
            public Builder setField(Descriptors.FieldDescriptor input, Object output) {
                // Reflective setter that routes through the accessor table.
                return super.setField(input, output);
            }

            @Override
            public Response build() {
                // buildPartial never checks. Here a builder without status triggers
                // UninitializedMessageException, while buildPartial would return the incomplete
                // message.
                Response input = this.buildPartial();
                if (!input.isInitialized()) throw AbstractMessage.Builder.newUninitializedMessageException(input);
                return input;
            }

            @Override
            public Response buildPartial() {
                Response result = new Response(this);
                // Builder presence bits are copied one by one into the message's layout. Values
                // are copied whether or not their bit is set, since unset values stay at their
                // default. Example: builder bits 3 give result bits 3, so both hasType and
                // hasStatus are true.
                int output = this.bitField0;
                int toBitField0 = 0;
                if ((output & 1) != 0) toBitField0 = 1;
                result.type = this.type;
                if ((output & 2) != 0) toBitField0 |= 2;

                result.status = this.status;
                // payload is copied only for case 3 or 4. With no payload, the message keeps a
                // null payload and case 0.
                if (this.payloadCase_ == 3) result.payload = this.payload;
                if (this.payloadCase_ == 4) result.payload = this.payload;
                result.bitField0 = toBitField0;
                result.payloadCase_ = this.payloadCase_;
                // onBuilt tells the base class that the builder's state has been handed to a
                // message.
                this.onBuilt();
                return result;
            }

            @Override
            public final boolean isInitialized() {
                // Not memoized, since the builder can still change; only the status bit decides.
                return (!this.hasStatus()) ? false : true;
            }

            @Override
            public Builder addRepeatedField(Descriptors.FieldDescriptor input, Object output) {
                return super.addRepeatedField(input, output);
            }

            public Builder setType(Type2 input) {
                // A null argument throws NullPointerException and leaves the builder unchanged.
                Objects.requireNonNull(input);
                this.bitField0 |= 1;
                this.type = input.getNumber();
                this.onChanged();
                return this;
            }

            public boolean hasStatus() {
                return (this.bitField0 & 2) != 0;
            }

            @Override
            public final Builder mergeUnknownFields(UnknownFieldSet input) {
                return super.mergeUnknownFields(input);
            }

            @Override
            public final Builder setUnknownFields(UnknownFieldSet input) {
                return super.setUnknownFields(input);
            }

            /**
             * Switches the payload to bytes, dropping any text payload previously held.
             */
            public Builder setByteData(ByteString input) {
                Objects.requireNonNull(input);
                this.payloadCase_ = 4;
                this.payload = input;
                this.onChanged();
                return this;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            /**
             * Setting status is what lets build succeed.
             */
            public Builder setStatus(Status2 input) {
                Objects.requireNonNull(input);
                this.bitField0 |= 2;
                this.status = input.getNumber();
                this.onChanged();
                return this;
            }

            @Override
            public Response getDefaultInstanceForType() {
                return Response.getDefaultInstance();
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return responseDescriptor;
            }

            @Override
            public Builder mergeFrom(Message input) {
                // Other message types go through the base class's descriptor-driven merge.
                if (input instanceof Response) return this.mergeFrom((Response) input);
                super.mergeFrom(input);
                return this;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite output) {
                try {
                    Response partial = null;
                    Response parsed;
                    try {
                        try {
                            // Lets the compiler accept the catch clause below.
                            if (false) {
                                throw (InvalidProtocolBufferException) null;
                            }
                            parsed = Response.PARSER.parsePartialFrom(input, output);
                        } catch (InvalidProtocolBufferException e) {
                            partial = (Response) e.getUnfinishedMessage();
                            throw e.unwrapIOException();
                        }
                    } catch (Throwable e) {
                        // partial stays null when the failure carried no unfinished message.
                        if (partial != null) this.mergeFrom(partial);
                        throw e;
                    }
                    if (parsed != null) this.mergeFrom(parsed);
                    return this;
                } catch (Throwable undeclared) {
                    throw rethrow(undeclared);
                }
            }

            public Builder mergeFrom(Response input) {
                // Merging the default instance would change nothing, so the method returns early.
                if (input == Response.getDefaultInstance()) return this;
                // Only fields present in input overwrite this builder; absent ones leave it as it
                // is.
                if (input.hasType()) this.setType(input.getType());
                if (input.hasStatus()) this.setStatus(input.getStatus());
                switch (input.getPayloadCase()) {
                    // The text payload is copied as stored, String or raw ByteString, without
                    // decoding. Either way it replaces any payload already in the builder.
                    case STRINGDATA: {
                        this.payloadCase_ = 3;
                        this.payload = input.payload;
                        this.onChanged();
                        break;
                    }
                    case BYTEDATA: {
                        this.setByteData(input.getByteData());
                        break;
                    }
                    default:
                        break;
                }
                // Unknown fields from input are added to this builder's own.
                this.mergeUnknownFields(input.unknownFields);
                this.onChanged();
                return this;
            }

            // Throws a checked exception without declaring it.
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        /**
         * Status codes numbered 1 to 3. Declaration order differs from number order, so ordinal()
         * and VALUES[i] do not match getNumber: VALUES[1] is INVALID_REQUEST, number 3.
         */
        public enum Status2 implements Internal.EnumLite {
            SUCCESS(1), INVALID_REQUEST(3), UNKNOWN_ERROR(2);


            @Override
            public final int getNumber() {
                return this.value;
            }

            @Deprecated
            public static Status2 valueOfNumber(int value) {
                return forNumber(value);
            }

            /**
             * Returns null for any number outside 1 to 3; parsing uses that null to send the value
             * to the unknown fields.
             */
            public static Status2 forNumber(int value) {
                switch (value) {
                    case 1:
                        return SUCCESS;
                    case 2:
                        return UNKNOWN_ERROR;
                    case 3:
                        return INVALID_REQUEST;
                }
                return null;
            }

            /**
             * Looks up a constant by number through forNumber, returning the same null for unknown
             * numbers.
             */
            private static final Internal.EnumLiteMap<Status2> internalValueMap = (new Internal.EnumLiteMap<Status2>() {
                public Status2 findValueByNumber(int number) {
                    return Status2.forNumber(number);
                }
            });
            private static final Status2[] VALUES = values();
            private final int value;

            private Status2(int value) {
                this.value = value;
            }


        }

        /**
         * Response message kinds numbered 0 to 4. This set includes BROWSER_OFFLINE (4), which
         * Request.Type2 lacks. As with Status2, VALUES[0] is REGISTER_BROWSER, number 1, not
         * QR_SCAN, number 0.
         */
        public enum Type2 implements Internal.EnumLite {
            REGISTER_BROWSER(1), QR_SCAN(0), DATA_TRANSMIT(3), BROWSER_TOKEN(2), BROWSER_OFFLINE(4);


            @Override
            public final int getNumber() {
                return this.value;
            }

            @Deprecated
            public static Type2 valueOfNumber(int value) {
                return forNumber(value);
            }

            /**
             * Returns null for numbers other than 0 to 4.
             */
            public static Type2 forNumber(int value) {
                switch (value) {
                    case 0:
                        return QR_SCAN;
                    case 1:
                        return REGISTER_BROWSER;
                    case 2:
                        return BROWSER_TOKEN;
                    case 3:
                        return DATA_TRANSMIT;
                    case 4:
                        return BROWSER_OFFLINE;
                }
                return null;
            }

            private static final Internal.EnumLiteMap<Type2> internalValueMap = (new Internal.EnumLiteMap<Type2>() {
                public Type2 findValueByNumber(int number) {
                    return Type2.forNumber(number);
                }
            });
            private static final Type2[] VALUES = values();
            private final int value;

            private Type2(int value) {
                this.value = value;
            }

        }


        /**
         * Returns the text payload, or "" when the payload is bytes or unset. Parsed text arrives
         * as a ByteString. The first call decodes it as UTF-8 and, if the bytes are valid, stores
         * the String back so later calls skip decoding. Invalid bytes are decoded again on every
         * call, with malformed sequences replaced by the decoder.
         */
        public String getStringData() {
            Object ref;
            if (this.payloadCase_ == 3) {
                ref = this.payload;
            } else {
                ref = "";
            }
            if (ref instanceof String) return (String) ref;
            ByteString bytes = (ByteString) ref;
            String text = bytes.toStringUtf8();
            if (bytes.isValidUtf8() && this.payloadCase_ == 3) this.payload = text;
            return text;
        }

        /**
         * Falls back to REGISTER_BROWSER for a number Type2 does not define. When type is unset,
         * the stored default 1 gives the same constant.
         */
        public Type2 getType() {
            Type2 input = Type2.valueOfNumber(this.type);
            return (input == null) ? Type2.REGISTER_BROWSER : input;
        }

        /**
         * Falls back to SUCCESS in the same way, which is also the unset default.
         */
        public Status2 getStatus() {
            Status2 input = Status2.valueOfNumber(this.status);
            return (input == null) ? Status2.SUCCESS : input;
        }

        /**
         * payloadCase_ is only ever assigned 0, 3 or 4, so this lookup always finds a constant.
         */
        public PayloadCase getPayloadCase() {
            return PayloadCase.forNumber(this.payloadCase_);
        }

        /**
         * Returns empty rather than null when the payload is text or unset.
         */
        public ByteString getByteData() {
            if (this.payloadCase_ == 4) return (ByteString) this.payload;
            return ByteString.EMPTY;
        }

        /**
         * Tells which payload field is set: the values equal the field numbers 3 and 4, with 0 for
         * none.
         */
        public enum PayloadCase implements Internal.EnumLite {
            STRINGDATA(3), BYTEDATA(4), PAYLOAD_NOT_SET(0);


            @Override
            public int getNumber() {
                return this.value;
            }

            public static PayloadCase forNumber(int payloadCase) {
                switch (payloadCase) {
                    case 0:
                        return PAYLOAD_NOT_SET;
                    case 3:
                        return STRINGDATA;
                    case 4:
                        return BYTEDATA;
                }
                return null;
            }

            private final int value;

            private PayloadCase(int value) {
                this.value = value;
            }


        }


        /**
         * Holds a String or ByteString for case 3, a ByteString for case 4, and nothing meaningful
         * for case 0.
         */
        private Object payload;
        private int payloadCase_;
        @Deprecated
        public static final Parser<Response> PARSER = new AbstractParser<Response>() {
            @Override
            public Response parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
                return new Response(input, extensionRegistry);
            }
        };
        /**
         * Shared empty message; newBuilder, toBuilder and mergeFrom compare against it by
         * identity.
         */
        private static final Response DEFAULT_INSTANCE = new Response();
        /**
         * Set to -1 by every constructor; isInitialized then writes 0 or 1.
         */
        private byte memoizedIsInitialized;
    }

    /**
     * Immutable request message with a required type, sender identifier and device type, plus the
     * same text-or-bytes payload choice as Response. Presence bits are 1 for type, 8 for sender
     * identifier and 16 for device type.
     */
    public static final class Request extends GeneratedMessageV3 implements MessageOrBuilder {
        /**
         * Starts with type 1 (REGISTER_BROWSER), an empty sender identifier and device type 0
         * (BROWSER), none marked present.
         */
        private Request() {
            this.type = 1;
            this.senderIdentifier = "";
            this.deviceType = 0;
            this.payloadCase_ = 0;
            this.memoizedIsInitialized = -1;
        }

        // Reads the message from the wire format; enum values that are not known go to the unknown fields.
        private Request(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
            this();
            try {
                Objects.requireNonNull(extensionRegistry);

                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
                int done = 0;

                while (done == 0) {
                    try {
                        try {
                            // Lets the compiler accept the catch clause below.
                            if (false) {
                                throw (InvalidProtocolBufferException) null;
                            }
                            // Besides the tags Response also reads, this reads 18 (field 2
                            // length-delimited) for the sender identifier and 40 (field 5 varint)
                            // for the device type.
                            int tag = input.readTag();
                            if (tag != 0) {
                                if (tag == 8) {
                                    int rawValue = input.readEnum();
                                    // Checked against Request.Type2, which stops at 3. Bytes 08 04
                                    // therefore end up in the unknown fields here, although
                                    // Response accepts 4.
                                    if (Type2.valueOf(rawValue) == null) {
                                        unknownFields.mergeVarintField(1, rawValue);
                                        continue;
                                    }
                                    this.bitField0 = 1 | this.bitField0;
                                    this.type = rawValue;
                                    continue;
                                }
                                if (tag == 18) {
                                    // The identifier is kept as raw bytes in the Object field, and
                                    // getSenderIdentifier decodes it on first read.
                                    ByteString bytes = input.readBytes();
                                    this.bitField0 |= 8;
                                    this.senderIdentifier = bytes;
                                    continue;
                                }
                                if (tag == 26) {
                                    ByteString bytes = input.readBytes();
                                    this.payloadCase_ = 3;
                                    this.payload = bytes;
                                    continue;
                                }
                                if (tag == 34) {
                                    this.payload = input.readBytes();
                                    this.payloadCase_ = 4;
                                    continue;
                                }
                                if (tag == 40) {
                                    int rawValue = input.readEnum();
                                    // Device types 0 and 1 are known. Other numbers go to unknown
                                    // field 5 and leave hasDeviceType false.
                                    if (DeviceType.valueOfNumber(rawValue) == null) {
                                        unknownFields.mergeVarintField(5, rawValue);
                                        continue;
                                    }
                                    this.bitField0 |= 16;
                                    this.deviceType = rawValue;
                                    continue;
                                }
                                if (this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    continue;
                                }
                            }
                            done = 1;
                        } catch (InvalidProtocolBufferException e) {
                            throw e.setUnfinishedMessage(this);
                        } catch (UninitializedMessageException e) {
                            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(this);
                        } catch (IOException e) {
                            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
                        }
                    } catch (Throwable e) {
                        // Unknown fields are set on failure too, so the partial message attached
                        // to the exception is complete as far as it goes.
                        this.unknownFields = unknownFields.build();
                        this.makeExtensionsImmutable();
                        throw e;
                    }
                }
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        /**
         * Used by buildPartial, which fills every field right after.
         */
        private Request(GeneratedMessageV3.Builder<?> input) {
            super(input);
            this.payloadCase_ = 0;
            this.memoizedIsInitialized = -1;
        }

        private int bitField0;
        public static final Descriptors.Descriptor getDescriptor() {
            return requestDescriptor;
        }

        public boolean hasType() {
            return (this.bitField0 & 1) != 0;
        }

        public boolean hasSenderIdentifier() {
            return (this.bitField0 & 8) != 0;
        }

        public boolean hasDeviceType() {
            return (this.bitField0 & 16) != 0;
        }

        private int type;
        /**
         * volatile, so the String that getSenderIdentifier caches is seen by other threads reading
         * the same message.
         */
        private volatile Object senderIdentifier;
        private int deviceType;

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent input) {
            return new Builder(input);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return requestFieldAccessorTable.ensureFieldAccessorsInitialized(Request.class, Builder.class);
        }

        // Throws a checked exception without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable input) throws T {
            throw (T) input;
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;
            // Type, sender identifier and device type must all be present; the payload is never
            // required. The result is cached in memoizedIsInitialized.
            if (this.hasType() && this.hasSenderIdentifier()) {
                if (this.hasDeviceType()) {
                    this.memoizedIsInitialized = 1;
                    return true;
                } else {
                    this.memoizedIsInitialized = 0;
                    return false;
                }
            } else {
                this.memoizedIsInitialized = 0;
                return false;
            }
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Written in field order 1 to 5, with the payload between the sender identifier and
            // the device type and unknown fields last. getSerializedSize follows the same
            // conditions.
            if ((this.bitField0 & 1) != 0) output.writeEnum(1, this.type);
            if ((this.bitField0 & 8) != 0) writeString(output, 2, this.senderIdentifier);
            if (this.payloadCase_ == 3) writeString(output, 3, this.payload);
            if (this.payloadCase_ == 4) output.writeBytes(4, (ByteString) this.payload);
            if ((this.bitField0 & 16) != 0) output.writeEnum(5, this.deviceType);

            this.unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int number = 0;
            // Example: a Request with type QR_SCAN, sender identifier "ab" and device type BROWSER
            // sums 2 + 4 + 2 = 8 bytes: tag plus varint 0, then tag plus length plus two bytes,
            // then tag plus varint 0.
            number = this.memoizedSize;
            if (number != -1) return number;
            number = 0;
            if ((this.bitField0 & 1) != 0) number += CodedOutputStream.computeEnumSize(1, this.type);
            if ((this.bitField0 & 8) != 0) number += computeStringSize(2, this.senderIdentifier);
            if (this.payloadCase_ == 3) number += computeStringSize(3, this.payload);
            if (this.payloadCase_ == 4) number += CodedOutputStream.computeBytesSize(4, (ByteString) this.payload);
            if ((this.bitField0 & 16) != 0) number += CodedOutputStream.computeEnumSize(5, this.deviceType);

            number += this.unknownFields.getSerializedSize();
            this.memoizedSize = number;
            return number;
        }

        @Override
        public boolean equals(Object input) {
            if (input == this) return true;
            if (!(input instanceof Request)) return super.equals(input);
            Request other = (Request) input;
            if (this.hasType() != other.hasType()) return false;
            if (this.hasType() && this.type != other.type) return false;
            if (this.hasSenderIdentifier() != other.hasSenderIdentifier()) return false;
            // Sender identifiers are compared as decoded Strings, so raw and decoded forms of the
            // same text are equal.
            if (this.hasSenderIdentifier() && !this.getSenderIdentifier().equals(other.getSenderIdentifier())) return false;
            if (this.hasDeviceType() != other.hasDeviceType()) return false;
            if (this.hasDeviceType() && this.deviceType != other.deviceType) return false;

            if (!this.getPayloadCase().equals(other.getPayloadCase())) return false;

            switch (this.payloadCase_) {
                case 3: {
                    if (!this.getStringData().equals(other.getStringData())) return false;
                    break;
                }
                case 4: {
                    if (!this.getByteData().equals(other.getByteData())) return false;
                    break;
                }
            }
            return this.unknownFields.equals(other.unknownFields);
        }

        @Override
        public int hashCode() {
            int number = 0;
            number = this.memoizedHashCode;
            if (number != 0) return number;
            number = 779 + getDescriptor().hashCode();
            // Fields are mixed in the order type, sender identifier, device type, payload. Equal
            // messages still hash alike, because every input here is also compared by equals.
            if (this.hasType()) number = (37 * (number) + 1) * 53 + this.type;
            if (this.hasSenderIdentifier()) number = (37 * (number) + 2) * 53 + this.getSenderIdentifier().hashCode();
            if (this.hasDeviceType()) number = (37 * (number) + 5) * 53 + this.deviceType;

            switch (this.payloadCase_) {
                case 3:
                    number = 37 * (number) + 3;
                    number = 53 * (number) + this.getStringData().hashCode();
                    break;
                case 4:
                    number = 37 * (number) + 4;
                    number = 53 * (number) + this.getByteData().hashCode();
            }

            number = (29 * (number) + this.unknownFields.hashCode());
            this.memoizedHashCode = number;
            return number;
        }

        @Override
        public Parser<Request> getParserForType() {
            return PARSER;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static Request getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public Request getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public Builder toBuilder() {
            // The default instance maps to an empty builder; any other message is merged into a
            // new one.
            return (this == DEFAULT_INSTANCE) ? new Builder() : (new Builder()).mergeFrom(this);
        }

        /**
         * Mutable counterpart of Request. Its presence bits and defaults match the message, and
         * buildPartial copies them across.
         */
        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements MessageOrBuilder {
            private int bitField0;
            private int payloadCase_;
            private Object payload;
            private int type;
            private Object senderIdentifier;
            private int deviceType;

            private Builder() {
                this.payloadCase_ = 0;
                this.type = 1;
                this.senderIdentifier = "";
                this.deviceType = 0;
                this.maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent input) {
                super(input);
                this.payloadCase_ = 0;
                this.type = 1;
                this.senderIdentifier = "";
                this.deviceType = 0;
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                boolean alwaysUseFieldBuilders = GeneratedMessageV3.alwaysUseFieldBuilders;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return requestFieldAccessorTable.ensureFieldAccessorsInitialized(Request.class, Builder.class);
            }

            @Override
            public Builder setField(Descriptors.FieldDescriptor input, Object output) {
                return super.setField(input, output);
            }

            @Override
            public Request build() {
                Request result = this.buildPartial();
                // A missing type, sender identifier or device type makes build throw
                // UninitializedMessageException.
                if (!result.isInitialized()) throw AbstractMessage.Builder.newUninitializedMessageException(result);
                return result;
            }

            @Override
            public Request buildPartial() {
                // Example: a builder with only type and device type set has bits 17. The message
                // gets bits 1 | 16 = 17 and hasSenderIdentifier is false, while senderIdentifier
                // still holds the default "".
                Request request = new Request(this);
                int output = this.bitField0;
                int toBitField0 = 0;
                if ((output & 1) != 0) toBitField0 = 1;
                request.type = this.type;
                if (this.payloadCase_ == 3) request.payload = this.payload;
                if (this.payloadCase_ == 4) request.payload = this.payload;
                if ((output & 8) != 0) toBitField0 |= 8;
                request.senderIdentifier = this.senderIdentifier;
                if ((output & 16) != 0) toBitField0 |= 16;
                request.deviceType = this.deviceType;
                request.bitField0 = toBitField0;
                request.payloadCase_ = this.payloadCase_;
                this.onBuilt();
                return request;
            }

            @Override
            public final boolean isInitialized() {
                // Checks the same three presence bits as the message, without caching.
                return (!this.hasType()) ? false : (!this.hasSenderIdentifier()) ? false : (!this.hasDeviceType()) ? false : true;
            }

            @Override
            public Builder addRepeatedField(Descriptors.FieldDescriptor input, Object output) {
                return super.addRepeatedField(input, output);
            }

            public Builder setType(Type2 input) {
                Objects.requireNonNull(input);
                this.bitField0 |= 1;
                this.type = input.getNumber();
                this.onChanged();
                return this;
            }

            public boolean hasSenderIdentifier() {
                return (this.bitField0 & 8) != 0;
            }

            @Override
            public final Builder setUnknownFields(UnknownFieldSet input) {
                return super.setUnknownFields(input);
            }

            @Override
            public final Builder mergeUnknownFields(UnknownFieldSet input) {
                return super.mergeUnknownFields(input);
            }

            public boolean hasType() {
                return (this.bitField0 & 1) != 0;
            }

            /**
             * Switches the payload to text, replacing any byte payload.
             */
            public Builder setStringData(String input) {
                Objects.requireNonNull(input);
                this.payloadCase_ = 3;
                this.payload = input;
                this.onChanged();
                return this;
            }

            public Builder setByteData(ByteString input) {
                Objects.requireNonNull(input);
                this.payloadCase_ = 4;
                this.payload = input;
                this.onChanged();
                return this;
            }

            public boolean hasDeviceType() {
                return (this.bitField0 & 16) != 0;
            }

            /**
             * Stores the enum's number, 0 or 1, and marks bit 16.
             */
            public Builder setDeviceType(DeviceType input) {
                Objects.requireNonNull(input);
                this.bitField0 |= 16;
                this.deviceType = input.getNumber();
                this.onChanged();
                return this;
            }

            /**
             * Requires a non-null String and marks presence bit 8.
             */
            public Builder setSenderIdentifier(String input) {
                Objects.requireNonNull(input);
                this.bitField0 |= 8;
                this.senderIdentifier = input;
                this.onChanged();
                return this;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Request getDefaultInstanceForType() {
                return Request.getDefaultInstance();
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return requestDescriptor;
            }

            @Override
            public Builder mergeFrom(Message input) {
                if (input instanceof Request) return this.mergeFrom((Request) input);
                super.mergeFrom(input);
                return this;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite output) {
                try {
                    Request partial = null;
                    Request parsed;
                    try {
                        try {
                            // Lets the compiler accept the catch clause below.
                            if (false) {
                                throw (InvalidProtocolBufferException) null;
                            }
                            parsed = Request.PARSER.parsePartialFrom(input, output);
                        } catch (InvalidProtocolBufferException e) {
                            partial = (Request) e.getUnfinishedMessage();
                            throw e.unwrapIOException();
                        }
                    } catch (Throwable e) {
                        if (partial != null) this.mergeFrom(partial);
                        throw e;
                    }
                    if (parsed != null) this.mergeFrom(parsed);
                    return this;
                } catch (Throwable undeclared) {
                    throw rethrow(undeclared);
                }
            }

            public Builder mergeFrom(Request input) {
                if (input == Request.getDefaultInstance()) return this;
                if (input.hasType()) this.setType(input.getType());
                // Copied raw, String or ByteString, so no decoding happens during the merge.
                if (input.hasSenderIdentifier()) {
                    this.bitField0 |= 8;
                    this.senderIdentifier = input.senderIdentifier;
                    this.onChanged();
                }

                if (input.hasDeviceType()) this.setDeviceType(input.getDeviceType());
                // The incoming payload, if any, replaces this builder's. An unset payload in input
                // leaves the builder's payload in place.
                switch (input.getPayloadCase()) {
                    case STRINGDATA:
                        this.payloadCase_ = 3;
                        this.payload = input.payload;
                        this.onChanged();
                        break;
                    case BYTEDATA:
                        // Bytes are set again through setByteData, which also sets the case to 4.
                        this.setByteData(input.getByteData());
                        break;
                    default:
                        break;
                }

                this.mergeUnknownFields(input.unknownFields);
                this.onChanged();
                return this;
            }

            // Throws a checked exception without declaring it.
            private static <T extends Throwable> RuntimeException rethrow(Throwable input) throws T {
                throw (T) input;
            }
        }

        /**
         * Request kinds numbered 0 to 3; number 4 is not defined here. VALUES[0] is
         * REGISTER_BROWSER, number 1.
         */
        public enum Type2 implements Internal.EnumLite {
            REGISTER_BROWSER(1), QR_SCAN(0), DATA_TRANSMIT(3), BROWSER_TOKEN(2);


            @Override
            public final int getNumber() {
                return this.value;
            }

            /**
             * Same as forNumber, returning null for unknown numbers; the streaming constructor and
             * getType call this form.
             */
            @Deprecated
            public static Type2 valueOf(int value) {
                return forNumber(value);
            }

            public static Type2 forNumber(int value) {
                switch (value) {
                    case 0:
                        return QR_SCAN;
                    case 1:
                        return REGISTER_BROWSER;
                    case 2:
                        return BROWSER_TOKEN;
                    case 3:
                        return DATA_TRANSMIT;
                    default:
                        return null;
                }
            }

            private static final Internal.EnumLiteMap<Type2> internalValueMap = new Internal.EnumLiteMap<Type2>() {
                public Type2 findValueByNumber(int number) {
                    return Type2.forNumber(number);
                }
            };

            private static final Type2[] VALUES = values();
            private final int value;

            private Type2(int value) {
                this.value = value;
            }


        }

        /**
         * Falls back to REGISTER_BROWSER for undefined numbers, and gives the same constant when
         * type is unset.
         */
        public Type2 getType() {
            Type2 input = Type2.valueOf(this.type);
            return (input == null) ? Type2.REGISTER_BROWSER : input;
        }

        /**
         * Falls back to BROWSER, number 0, which is also the unset default.
         */
        public DeviceType getDeviceType() {
            DeviceType input = DeviceType.valueOfNumber(this.deviceType);
            return (input == null) ? DeviceType.BROWSER : input;
        }

        /**
         * Device kinds BROWSER 0 and PHONE 1; here declaration order and number order agree.
         */
        public enum DeviceType implements Internal.EnumLite {
            BROWSER(0), PHONE(1);


            @Override
            public final int getNumber() {
                return this.value;
            }

            @Deprecated
            public static DeviceType valueOfNumber(int value) {
                return forNumber(value);
            }

            public static DeviceType forNumber(int value) {
                switch (value) {
                    case 0:
                        return BROWSER;
                    case 1:
                        return PHONE;
                    default:
                        return null;
                }
            }

            private static final Internal.EnumLiteMap<DeviceType> internalValueMap = new Internal.EnumLiteMap<DeviceType>() {
                public DeviceType findValueByNumber(int number) {
                    return DeviceType.forNumber(number);
                }
            };

            private static final DeviceType[] VALUES = values();
            private final int value;

            private DeviceType(int value) {
                this.value = value;
            }


        }

        public PayloadCase getPayloadCase() {
            return PayloadCase.forNumber(this.payloadCase_);
        }

        public enum PayloadCase implements Internal.EnumLite {
            STRINGDATA(3), BYTEDATA(4), PAYLOAD_NOT_SET(0);


            @Override
            public int getNumber() {
                return this.value;
            }

            /**
             * Returns null for any number but 0, 3 or 4; payloadCase_ is only ever assigned those.
             */
            public static PayloadCase forNumber(int payloadCase) {
                PayloadCase result;
                switch (payloadCase) {
                    case 0:
                        result = PAYLOAD_NOT_SET;
                        break;
                    case 3:
                        result = STRINGDATA;
                        break;
                    case 4:
                        result = BYTEDATA;
                        break;
                    default:
                        result = null;
                }

                return result;
            }

            private final int value;

            private PayloadCase(int value) {
                this.value = value;
            }


        }

        /**
         * Holds a String after a setter or a ByteString after parsing. Valid UTF-8 is decoded once
         * and cached in the volatile field; invalid bytes are decoded again on each call.
         */
        public String getSenderIdentifier() {
            Object ref = this.senderIdentifier;
            if (ref instanceof String) return (String) ref;
            ByteString bytes = (ByteString) ref;
            String text = bytes.toStringUtf8();
            if (bytes.isValidUtf8()) this.senderIdentifier = text;
            return text;
        }

        /**
         * Decodes lazily in the same way as Response.getStringData, returning "" unless the
         * payload is text.
         */
        public String getStringData() {
            Object ref;
            if (this.payloadCase_ == 3) {
                ref = this.payload;
            } else {
                ref = "";
            }
            if (ref instanceof String) return (String) ref;
            else {
                ByteString bytes = (ByteString) ref;
                String text = bytes.toStringUtf8();
                if (bytes.isValidUtf8() && this.payloadCase_ == 3) this.payload = text;
                return text;
            }
        }

        /**
         * Returns empty, never null, unless the payload is bytes.
         */
        public ByteString getByteData() {
            ByteString bytes = ByteString.EMPTY;
            if (this.payloadCase_ == 4) bytes = (ByteString) this.payload;
            return bytes;
        }

        private Object payload;
        private int payloadCase_;
        @Deprecated
        public static final Parser<Request> PARSER = new AbstractParser<Request>() {
            @Override
            public Request parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
                return new Request(input, extensionRegistry);
            }
        };
        /**
         * Shared empty Request, used by newBuilder, toBuilder and the early return in mergeFrom.
         */
        private static final Request DEFAULT_INSTANCE = new Request();
        private byte memoizedIsInitialized;
    }

    static {
        // Message types are taken by position, Request at 0 and Response at 1. The name lists are
        // matched to each descriptor's fields and then its oneofs. Each name becomes accessor
        // lookups such as getType and setType when ensureFieldAccessorsInitialized first runs.
        requestDescriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(0);
        String[] number = new String[] { "Type", "StringData", "ByteData", "SenderIdentifier", "DeviceType", "Payload" };
        requestFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(requestDescriptor, number);

        responseDescriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(1);
        // Response's table lists its four fields followed by the Payload oneof.
        number = new String[] { "Type", "Status", "StringData", "ByteData", "Payload" };
        responseFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(responseDescriptor, number);
    }
}
