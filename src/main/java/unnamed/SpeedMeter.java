/*
 * Computes a moving transfer rate from byte counts and elapsed nanoseconds passed in per call. It
 * keeps running totals over a bounded list of recent samples, so each update costs constant time.
 */
package unnamed;

import java.util.LinkedList;

class SpeedMeter {
    private final int windowSize = 30;
    private LinkedList<SpeedMeter.Sample> samples = new LinkedList<>();
    private long totalBytes = 0L;
    private long totalNanos = 0L;

    SpeedMeter() {
    }

    // Returns the average bytes per second over the most recent samples
    public int addSample(long timeNanos, int bytes) {
        long nanosPerSecond = 1000000000L;
        SpeedMeter.Sample sample = null;
        // Trims only when more than 30 samples are held, so after the add the window holds 31; the
        // evicted object is reused for the new sample.
        if(this.samples.size() > windowSize) {
            sample = this.samples.removeFirst();
            this.totalNanos -= sample.timeNanos;
            this.totalBytes -= sample.bytes;
        }

        if(sample == null) {
            sample = new SpeedMeter.Sample(timeNanos, bytes);
        } else {
            sample.timeNanos = timeNanos;
            sample.bytes = bytes;
        }

        this.samples.addLast(sample);
        this.totalNanos += timeNanos;
        this.totalBytes += bytes;
        // Example: 500000 bytes over 250000000 ns gives 2000000; a zero total time returns 0, and
        // the result is truncated to int.
        return this.totalNanos == 0L?0:(int)(nanosPerSecond * this.totalBytes / this.totalNanos);
    }

    public void reset() {
        // Clears the totals and the samples, so the next rate starts with no history.
        this.totalBytes = 0L;
        this.totalNanos = 0L;
        this.samples.clear();
    }

    static class Sample {
        public long timeNanos;
        public int bytes;

        public Sample(long timeNanos, int bytes) {
            this.timeNanos = timeNanos;
            this.bytes = bytes;
        }
    }
}
