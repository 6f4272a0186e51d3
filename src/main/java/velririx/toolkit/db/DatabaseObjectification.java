package velririx.toolkit.db;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects of the live-TV navigation database: channels keyed by frequency and program number,
 * their groups, guides and programs (EIT events).
 */
public class DatabaseObjectification {

    /**
     * Identifies a DVB service by its transport frequency and program number.
     */
    public static class ChannelKey {
        private final long frequency;
        private final int program;

        public ChannelKey(long frequency, int program) {
            this.frequency = frequency;
            this.program = program;
        }

        public static ChannelKey obten(long frequency, int program) {
            return new ChannelKey(frequency, program);
        }

        public long getFrequency() {
            return frequency;
        }

        public int getProgram() {
            return program;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ChannelKey)) {
                return false;
            }
            ChannelKey k = (ChannelKey) o;
            return k.frequency == frequency && k.program == program;
        }

        @Override
        public int hashCode() {
            return (int) (frequency ^ (frequency >>> 32)) * 31 + program;
        }

        /**
         * "frequency_program", also used as the channel id.
         */
        @Override
        public String toString() {
            return frequency + "_" + program;
        }
    }

    public static class Channel {
        protected ChannelKey key;
        protected String name;
        protected int channelNumber;
        protected int serviceType;
        protected int tsId;

        public Channel(ChannelKey key, String name, int channelNumber, int serviceType, int tsId) {
            this.key = key;
            this.name = name;
            this.channelNumber = channelNumber;
            this.serviceType = serviceType;
            this.tsId = tsId;
        }

        public ChannelKey getChannelKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public int getChannelNumber() {
            return channelNumber;
        }

        public void setChannelNumber(int channelNumber) {
            this.channelNumber = channelNumber;
        }

        public int getServiceType() {
            return serviceType;
        }

        public int getTsId() {
            return tsId;
        }
    }

    public static class Group {
        protected int id;
        protected String name;
        protected List<ChannelKey> keys = new ArrayList<ChannelKey>();

        public Group(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<ChannelKey> getChannelKeys() {
            return keys;
        }
    }

    /**
     * One event of a channel, times in ms since the epoch.
     */
    public static class Program {
        protected ChannelKey key;
        protected String name;
        public long start;
        public long end;

        public Program(ChannelKey key, String name, long start, long end) {
            this.key = key;
            this.name = name;
            this.start = start;
            this.end = end;
        }

        public ChannelKey getChannelKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        /**
         * Whether the event is on the air at the time.
         */
        public boolean isPresent(long time) {
            return start <= time && time < end;
        }
    }

    /**
     * The guide of one channel: its version, its present and following programs (pf) and its
     * schedule (list; list2 is the same list).
     */
    public static class Guide {
        public ChannelKey key;
        public int version;
        public List<Program> list;
        public List<Program> list2;
        public Program[] pf;
        /** 0: no pf yet, 1: pf from the full event load, 2: pf from a channel update, not yet reported */
        public int isPFLoadedNum;

        public Guide(ChannelKey key, int version) {
            this.key = key;
            this.version = version;
        }

        public ChannelKey getChannelKey() {
            return key;
        }
    }
}
