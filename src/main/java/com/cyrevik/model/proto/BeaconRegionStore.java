/*
 * Nano protocol buffer messages for the beacon campaign configuration. RegionFilter sits at the
 * top, and BeaconRegion nests CampaignAction, which in turn nests BeaconTrigger, ActionItem and
 * RegionRule. Each message pairs writeTo with computeSerializedSize, and the two must agree field
 * by field. Its mergeFrom reads tags until 0: it appends repeated values, merges map entries and
 * skips unknown fields. The static helpers at the top do the repeated-field writing, sizing and
 * array growth that every message shares, and decoding starts at RegionFilter.fromBytes.
 */
package com.cyrevik.model.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MapFactories;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Protocol buffer (nano) messages of the beacon configuration that the config service sends.
 */
public final class BeaconRegionStore {

    /**
     * The class is never instantiated; it only groups the messages and helpers.
     */
    private BeaconRegionStore() {
    }

    /**
     * Returns a new array one element longer, with the value at the end, and leaves the input as
     * it was, so callers must assign the result. Reading n repeated elements this way copies about
     * n squared over two references.
     */
    static <T> T[] append(T[] array, T value) {
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = value;
        return result;
    }

    /**
     * Writes each string as its own entry under the same field number, the unpacked repeated form;
     * an empty array writes nothing.
     */
    static void writeStrings(CodedOutputByteBufferNano output, int field, String[] values) throws IOException {
        for (String value : values) {
            output.writeString(field, value);
        }
    }

    /**
     * Sums exactly the entries that writeStrings writes, so that the message's size matches its
     * output.
     */
    static int stringsSize(int field, String[] values) {
        int size = 0;
        for (String value : values) {
            size += CodedOutputByteBufferNano.computeStringSize(field, value);
        }
        return size;
    }

    /**
     * Each element goes out length-prefixed under the same field number, one entry per element.
     */
    static void writeMessages(CodedOutputByteBufferNano output, int field, MessageNano[] values) throws IOException {
        for (MessageNano value : values) {
            output.writeMessage(field, value);
        }
    }

    /**
     * Sizing counterpart of writeMessages; the two must cover the same elements.
     */
    static int messagesSize(int field, MessageNano[] values) {
        int size = 0;
        for (MessageNano value : values) {
            size += CodedOutputByteBufferNano.computeMessageSize(field, value);
        }
        return size;
    }

    /** The whole configuration: allowed UUIDs, campaigns by beacon id, rules and geofence records. */
    public static final class RegionFilter extends MessageNano {
        /**
         * Starts as an empty array rather than null, so the writers and loops need no null check.
         * Reading replaces the reference through append, never the shared empty array itself.
         */
        public String[] uuids = WireFormatNano.EMPTY_STRING_ARRAY;
        /**
         * Null until the first entry is read, and writeTo and computeSerializedSize skip a null
         * map. The same holds for records.
         */
        public Map<String, Campaign> campaigns;
        public BeaconRegion[] rules = new BeaconRegion[0];
        public Map<String, BeaconRecord> records;

        /**
         * Parses a whole byte array into a fresh RegionFilter; malformed input throws
         * InvalidProtocolBufferNanoException.
         */
        public static RegionFilter fromBytes(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new RegionFilter(), data);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Fields are written in number order 1 to 4; empty uuids or rules add no bytes.
            writeStrings(output, 1, uuids);
            if (campaigns != null) {
                InternalNano.serializeMapField(output, campaigns, 2, InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
            }
            writeMessages(output, 3, rules);
            if (records != null) {
                InternalNano.serializeMapField(output, records, 4, InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
            }
        }

        @Override
        protected int computeSerializedSize() {
            // Must sum the same fields as writeTo. If a field is added to one and not the other,
            // the size used to allocate the output no longer matches the bytes written.
            int size = stringsSize(1, uuids) + messagesSize(3, rules);
            if (campaigns != null) {
                size += InternalNano.computeMapFieldSize(campaigns, 2, InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
            }
            if (records != null) {
                size += InternalNano.computeMapFieldSize(records, 4, InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
            }
            return size;
        }

        @Override
        public RegionFilter mergeFrom(CodedInputByteBufferNano input) throws IOException {
            // Fetched once per merge and shared by both map fields.
            MapFactories.MapFactory mapFactory = MapFactories.getMapFactory();
            while (true) {
                // A tag is the field number shifted left three bits plus the wire type, and 0
                // means the input has ended. For example, 10 is (1 << 3) | 2, field 1
                // length-delimited, and 34 is field 4 length-delimited.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        // Repeated fields accumulate, so merging the same bytes twice lists each
                        // UUID twice.
                        uuids = append(uuids, input.readString());
                        break;
                    case 18:
                        // Each map entry is a small nested message with its key at tag 10 and its
                        // value at tag 18, and a new Campaign is given as the value prototype. The
                        // result is stored back because the field may still be null.
                        campaigns = InternalNano.mergeMapEntry(input, campaigns, mapFactory,
                                InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE, new Campaign(), 10, 18);
                        break;
                    // The braces scope the local, so each case can declare its own.
                    case 26: {
                        BeaconRegion rule = new BeaconRegion();
                        // Reads the length prefix and merges that many bytes into the new rule.
                        input.readMessage(rule);
                        rules = append(rules, rule);
                        break;
                    }
                    case 34:
                        records = InternalNano.mergeMapEntry(input, records, mapFactory,
                                InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE, new BeaconRecord(), 10, 18);
                        break;
                    // Fields this message does not know are skipped; a false result ends the
                    // message.
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }
    }

    /** A campaign: its beacon targets by UUID, and fields handed on with region broadcasts. */
    public static final class Campaign extends MessageNano {
        /**
         * Keyed by UUID string, as the class comment says; each value lists that UUID's targeted
         * beacons.
         */
        public Map<String, CampaignTarget> targets;
        public Map<String, String> fields;

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (targets != null) {
                InternalNano.serializeMapField(output, targets, 1, InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
            }
            if (fields != null) {
                // The key and value types given here must match those given to mergeMapEntry
                // below, or the bytes will not read back.
                InternalNano.serializeMapField(output, fields, 2, InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
            }
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (targets != null) {
                size += InternalNano.computeMapFieldSize(targets, 1, InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
            }
            if (fields != null) {
                size += InternalNano.computeMapFieldSize(fields, 2, InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
            }
            return size;
        }

        @Override
        public Campaign mergeFrom(CodedInputByteBufferNano input) throws IOException {
            // One factory serves both maps of this message.
            MapFactories.MapFactory mapFactory = MapFactories.getMapFactory();
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        targets = InternalNano.mergeMapEntry(input, targets, mapFactory,
                                InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE, new CampaignTarget(), 10, 18);
                        break;
                    case 18:
                        // String values need no prototype message, hence null.
                        fields = InternalNano.mergeMapEntry(input, fields, mapFactory,
                                InternalNano.TYPE_STRING, InternalNano.TYPE_STRING, null, 10, 18);
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }
    }

    /** The beacons of one UUID that a campaign targets, as (major << 16) + minor keys. */
    public static final class CampaignTarget extends MessageNano {
        /**
         * For example, major 1 and minor 2 give (1 << 16) + 2 = 65538.
         */
        public int[] indices = WireFormatNano.EMPTY_INT_ARRAY;

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            for (int index : indices) {
                // Majors of 32768 and above make the shifted key negative, and the varint encoding
                // of a negative int32 takes ten bytes.
                output.writeInt32(1, index);
            }
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            for (int index : indices) {
                // Adds the same per-value size that writeInt32 produces, one term for each index.
                size += CodedOutputByteBufferNano.computeInt32Size(1, index);
            }
            return size;
        }

        @Override
        public CampaignTarget mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 8 is field 1 as a varint; values arrive one per entry and are appended one
                    // at a time.
                    case 8:
                        indices = Arrays.copyOf(indices, indices.length + 1);
                        indices[indices.length - 1] = input.readInt32();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }
    }

    /** A campaign rule: its actions, the context expression it needs and how often it may show. */
    public static final class BeaconRegion extends MessageNano {
        /**
         * The key under which CampaignGuard stores the last display time and BeaconLimiter tracks
         * range.
         */
        public String id = "";
        public CampaignAction[] actions = new CampaignAction[0];
        /**
         * When empty, CampaignGuard.matchesProvider treats the rule as always matching.
         */
        public String expression = "";
        /**
         * In seconds, since CampaignGuard multiplies it by 1000; with 0 or less, a campaign that
         * has been shown once is not shown again.
         */
        public int displayInterval;

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // All four fields are written even at their defaults, so computeSerializedSize must
            // count all four as well.
            output.writeString(1, id);
            writeMessages(output, 2, actions);
            output.writeString(3, expression);
            output.writeInt32(4, displayInterval);
        }

        @Override
        protected int computeSerializedSize() {
            // Mirrors writeTo term by term.
            return CodedOutputByteBufferNano.computeStringSize(1, id) + messagesSize(2, actions)
                    + CodedOutputByteBufferNano.computeStringSize(3, expression)
                    + CodedOutputByteBufferNano.computeInt32Size(4, displayInterval);
        }

        @Override
        public BeaconRegion mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        // Singular fields are overwritten, so the last value read wins.
                        id = input.readString();
                        break;
                    // Each tag 18 entry adds one action, in wire order.
                    case 18: {
                        CampaignAction action = new CampaignAction();
                        input.readMessage(action);
                        actions = append(actions, action);
                        break;
                    }
                    case 26:
                        expression = input.readString();
                        break;
                    // 32 is field 4 as a varint.
                    case 32:
                        displayInterval = input.readInt32();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }

        /** What sets a campaign off (beacons in range, geofence rules) and what it shows. */
        public static final class CampaignAction extends MessageNano {
            /**
             * beaconIds holds trigger messages, not plain ids, and campaign holds the action items
             * to show.
             */
            public BeaconTrigger[] beaconIds = new BeaconTrigger[0];
            public ActionItem[] campaign = new ActionItem[0];
            public RegionRule[] rules = new RegionRule[0];

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                // Each of the three repeated message fields is written in full, one entry per
                // element.
                writeMessages(output, 1, beaconIds);
                writeMessages(output, 2, campaign);
                writeMessages(output, 3, rules);
            }

            @Override
            protected int computeSerializedSize() {
                // Same three fields and numbers as writeTo.
                return messagesSize(1, beaconIds) + messagesSize(2, campaign) + messagesSize(3, rules);
            }

            @Override
            public CampaignAction mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10: {
                            // Each trigger is read into its own instance before it is appended.
                            BeaconTrigger trigger = new BeaconTrigger();
                            input.readMessage(trigger);
                            beaconIds = append(beaconIds, trigger);
                            break;
                        }
                        case 18: {
                            ActionItem item = new ActionItem();
                            input.readMessage(item);
                            campaign = append(campaign, item);
                            break;
                        }
                        case 26: {
                            RegionRule rule = new RegionRule();
                            input.readMessage(rule);
                            rules = append(rules, rule);
                            break;
                        }
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                    }
                }
            }

            /** Beacon ids that trigger the action, and the proximity they must be in. */
            public static final class BeaconTrigger extends MessageNano {
                /**
                 * The same field name here holds plain strings.
                 */
                public String[] identifiers = WireFormatNano.EMPTY_STRING_ARRAY;
                public int proximity;

                @Override
                public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                    writeStrings(output, 1, identifiers);
                    // proximity is written even when it is 0.
                    output.writeInt32(2, proximity);
                }

                @Override
                protected int computeSerializedSize() {
                    return stringsSize(1, identifiers) + CodedOutputByteBufferNano.computeInt32Size(2, proximity);
                }

                @Override
                public BeaconTrigger mergeFrom(CodedInputByteBufferNano input) throws IOException {
                    while (true) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                return this;
                            case 10:
                                identifiers = append(identifiers, input.readString());
                                break;
                            // 16 is field 2 as a varint.
                            case 16:
                                proximity = input.readInt32();
                                break;
                            default:
                                if (!WireFormatNano.parseUnknownField(input, tag)) {
                                    return this;
                                }
                        }
                    }
                }
            }

            /** The notification data of an action ("text", "target_url", ...). */
            public static final class ActionItem extends MessageNano {
                /**
                 * Null until an entry is read; computeSerializedSize then gives 0 and writeTo
                 * writes nothing.
                 */
                public Map<String, String> data;

                @Override
                public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                    if (data != null) {
                        InternalNano.serializeMapField(output, data, 1, InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
                    }
                }

                @Override
                protected int computeSerializedSize() {
                    return data == null ? 0 : InternalNano.computeMapFieldSize(data, 1, InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
                }

                @Override
                public ActionItem mergeFrom(CodedInputByteBufferNano input) throws IOException {
                    while (true) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                return this;
                            case 10:
                                // Here the factory is fetched for each entry, not once per merge.
                                data = InternalNano.mergeMapEntry(input, data, MapFactories.getMapFactory(),
                                        InternalNano.TYPE_STRING, InternalNano.TYPE_STRING, null, 10, 18);
                                break;
                            default:
                                if (!WireFormatNano.parseUnknownField(input, tag)) {
                                    return this;
                                }
                        }
                    }
                }
            }

            /** Geofence transitions that trigger the action. */
            public static final class RegionRule extends MessageNano {
                /**
                 * The three flags and the dwell time are written even at their defaults, as
                 * computeSerializedSize also assumes.
                 */
                public boolean onEnter;
                public boolean onExit;
                public int dwellTime;
                public String[] geofenceIds = WireFormatNano.EMPTY_STRING_ARRAY;

                @Override
                public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                    output.writeBool(1, onEnter);
                    output.writeBool(2, onExit);
                    output.writeInt32(3, dwellTime);
                    writeStrings(output, 4, geofenceIds);
                }

                @Override
                protected int computeSerializedSize() {
                    // Each bool costs a one-byte tag plus one byte of value.
                    return CodedOutputByteBufferNano.computeBoolSize(1, onEnter) + CodedOutputByteBufferNano.computeBoolSize(2, onExit)
                            + CodedOutputByteBufferNano.computeInt32Size(3, dwellTime) + stringsSize(4, geofenceIds);
                }

                @Override
                public RegionRule mergeFrom(CodedInputByteBufferNano input) throws IOException {
                    while (true) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                return this;
                            // 8, 16 and 24 are fields 1 to 3 as varints; 34 is field 4,
                            // length-delimited.
                            case 8:
                                onEnter = input.readBool();
                                break;
                            case 16:
                                onExit = input.readBool();
                                break;
                            case 24:
                                dwellTime = input.readInt32();
                                break;
                            case 34:
                                // Geofence ids accumulate across entries, like every repeated
                                // field here.
                                geofenceIds = append(geofenceIds, input.readString());
                                break;
                            default:
                                if (!WireFormatNano.parseUnknownField(input, tag)) {
                                    return this;
                                }
                        }
                    }
                }
            }
        }
    }

    /** A geofence: centre, radius in metres and the loitering time for dwell. */
    public static final class BeaconRecord extends MessageNano {
        /**
         * Doubles use the fixed 64-bit wire type, so each takes a tag byte plus eight bytes
         * whatever its value.
         */
        public double latitude;
        public double longitude;
        /**
         * In metres, per the class comment; written as an int32 varint.
         */
        public int radius;
        public int loiteringSeconds;

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            output.writeDouble(1, latitude);
            output.writeDouble(2, longitude);
            output.writeInt32(3, radius);
            output.writeInt32(4, loiteringSeconds);
        }

        @Override
        protected int computeSerializedSize() {
            // Must list the same four fields as writeTo.
            return CodedOutputByteBufferNano.computeDoubleSize(1, latitude) + CodedOutputByteBufferNano.computeDoubleSize(2, longitude)
                    + CodedOutputByteBufferNano.computeInt32Size(3, radius) + CodedOutputByteBufferNano.computeInt32Size(4, loiteringSeconds);
        }

        @Override
        public BeaconRecord mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 9 is (1 << 3) | 1, field 1 with the 64-bit wire type; 17 is field 2 with the
                    // same type.
                    case 9:
                        latitude = input.readDouble();
                        break;
                    case 17:
                        longitude = input.readDouble();
                        break;
                    // 24 and 32 are fields 3 and 4 as varints.
                    case 24:
                        radius = input.readInt32();
                        break;
                    case 32:
                        loiteringSeconds = input.readInt32();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }
    }
}
