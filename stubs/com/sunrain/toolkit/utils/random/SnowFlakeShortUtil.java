// Stand-in for the vendor toolkit (com.sunrain.toolkit), which no registry serves: the members the
// ES SDK files call, written from their calls.
package com.sunrain.toolkit.utils.random;

/**
 * Snowflake ids: milliseconds since 2020, then the data-centre and machine numbers, then a
 * sequence within the millisecond.
 */
public class SnowFlakeShortUtil {
    private static final long EPOCH = 1577836800000L;
    private static final int SEQUENCE_BITS = 12, MACHINE_BITS = 5, DATA_CENTER_BITS = 5;
    private static final long MAX_SEQUENCE = (1L << SEQUENCE_BITS) - 1;

    private final long dataCenterId;
    private final long machineId;
    private long lastStamp = -1L;
    private long sequence = 0L;

    public SnowFlakeShortUtil(long dataCenterId, long machineId) {
        this.dataCenterId = dataCenterId & ((1L << DATA_CENTER_BITS) - 1);
        this.machineId = machineId & ((1L << MACHINE_BITS) - 1);
    }

    public synchronized long nextId() {
        long stamp = System.currentTimeMillis();
        if (stamp == lastStamp) {
            sequence = (sequence + 1) & MAX_SEQUENCE;
            if (sequence == 0) {
                while ((stamp = System.currentTimeMillis()) <= lastStamp) {
                    Thread.yield();
                }
            }
        } else {
            sequence = 0L;
        }
        lastStamp = stamp;
        return (stamp - EPOCH) << (SEQUENCE_BITS + MACHINE_BITS + DATA_CENTER_BITS)
                | dataCenterId << (SEQUENCE_BITS + MACHINE_BITS)
                | machineId << SEQUENCE_BITS
                | sequence;
    }

    public String nextStringId() {
        return String.valueOf(nextId());
    }
}
