/*
 * Drives the device's default gyroscope and accelerometer, with at most one registered stream per
 * sensor kind. Each stream keeps its latest throttled sample, which is read through latest. The
 * package-level start, stop and latest take a kind and a rate. A public gyroscope API remembers a
 * listener, runs a 50 Hz stream only while the host is resumed, and restarts it in onHostResumed.
 * onHostPaused stops both sensors. Sensor events are delivered on the main looper, which is why
 * the fields carry no locks.
 */
package com.gardenex.community;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

public final class AndroidMotionInput {
    private static final int GYROSCOPE = 1;
    private static final int ACCELEROMETER = 2;
    private static final int OK = 0;
    private static final int INVALID_ARGUMENT = 1;
    private static final int UNAVAILABLE = 2;

    public interface Listener {
        void onGyroscopeSample(Sample sample);
    }

    public static final class Sample {
        public final long timestampNanos;
        public final float xRadPerSecond;
        public final float yRadPerSecond;
        public final float zRadPerSecond;

        private Sample(long timestampNanos, float x, float y, float z) {
            this.timestampNanos = timestampNanos;
            xRadPerSecond = x;
            yRadPerSecond = y;
            zRadPerSecond = z;
        }
    }

    private final SensorManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Both arrays have three slots so the kind constants 1 and 2 index them directly; slot 0 stays
     * empty.
     */
    private final Sensor[] sensors = new Sensor[3];
    private final Stream[] streams = new Stream[3];
    private Listener requestedListener;
    private boolean resumed;

    public AndroidMotionInput(Context context) {
        manager = context.getSystemService(SensorManager.class);
        if (manager != null) {
            sensors[GYROSCOPE] = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            sensors[ACCELEROMETER] = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    boolean available(int kind) {
        // Also keeps any kind outside 1–2 from indexing the arrays.
        return (kind == GYROSCOPE || kind == ACCELEROMETER) && sensors[kind] != null;
    }

    int start(int kind, int rate) {
        // rate is in hertz and must be between 1 and 120.
        if (rate < 1 || rate > 120) return INVALID_ARGUMENT;
        if (!available(kind)) return UNAVAILABLE;
        Stream current = streams[kind];
        // A stream already running at this rate is kept, not registered again.
        if (current != null && current.hz == rate) return OK;
        Stream stream = new Stream(kind, rate);
        // Converts the rate to a sampling period in microseconds, rounded up. For example, 60 Hz
        // gives (1,000,000 + 59) / 60 = 16,667 µs.
        int micros = (1_000_000 + rate - 1) / rate;
        boolean registered;
        try {
            registered = manager.registerListener(stream, sensors[kind], micros, main);
        } catch (RuntimeException error) {
            return UNAVAILABLE;
        }
        if (!registered) return UNAVAILABLE;
        // The new stream is installed before the old one is unregistered, so sampling has no gap.
        // The old stream's leftover events fail the streams[kind] check and are dropped.
        streams[kind] = stream;
        if (current != null) manager.unregisterListener(current);
        return OK;
    }

    void stop(int kind) {
        if (!available(kind)) return;
        Stream current = streams[kind];
        // The slot is cleared first, so events already queued for the old stream are ignored.
        streams[kind] = null;
        if (current != null) manager.unregisterListener(current);
    }

    long latest(int kind, float[] output) {
        Stream stream = available(kind) ? streams[kind] : null;
        // Returns -1 when no stream runs or no sample has arrived yet. Otherwise it fills
        // output[0..2] and returns the sample's timestamp in nanoseconds.
        if (stream == null || stream.timestamp < 0) return -1;
        output[0] = stream.x;
        output[1] = stream.y;
        output[2] = stream.z;
        return stream.timestamp;
    }

    public boolean isGyroscopeAvailable() { return available(GYROSCOPE); }

    public boolean startGyroscope(Listener listener) {
        if (listener == null || !isGyroscopeAvailable()) return false;
        stopGyroscope();
        requestedListener = listener;
        // While the host is paused, the listener is only stored, and onHostResumed starts the
        // stream later.
        if (resumed && start(GYROSCOPE, 50) != OK) {
            requestedListener = null;
            return false;
        }
        return true;
    }

    public void stopGyroscope() {
        requestedListener = null;
        stop(GYROSCOPE);
    }

    public void onHostResumed() {
        resumed = true;
        if (requestedListener != null) start(GYROSCOPE, 50);
    }

    public void onHostPaused() {
        resumed = false;
        // The accelerometer is stopped here too, but onHostResumed restarts only the gyroscope.
        stop(GYROSCOPE);
        stop(ACCELEROMETER);
    }

    private final class Stream implements SensorEventListener {
        final int kind;
        final int hz;
        long timestamp = -1;
        float x;
        float y;
        float z;

        Stream(int kind, int hz) {
            this.kind = kind;
            this.hz = hz;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Drops events from a replaced stream, events with a negative timestamp and events
            // that are not newer than the last kept one.
            if (streams[kind] != this || event.timestamp < 0 || event.timestamp <= timestamp) return;
            // Throttles to the requested rate. At 50 Hz the minimum gap is 20,000,000 ns, so an
            // event 15 ms after the last kept one is skipped.
            long minimum = 1_000_000_000L / hz;
            if (timestamp >= 0 && event.timestamp - timestamp < minimum) return;
            float nextX = event.values[0];
            float nextY = event.values[1];
            float nextZ = event.values[2];
            // If any axis is NaN or infinite, the whole event is discarded and the previous sample
            // stays.
            if (!Float.isFinite(nextX) || !Float.isFinite(nextY) || !Float.isFinite(nextZ)) return;
            x = nextX;
            y = nextY;
            z = nextZ;
            timestamp = event.timestamp;
            // Only gyroscope samples reach the listener, each as its own immutable Sample.
            if (kind == GYROSCOPE && requestedListener != null) {
                requestedListener.onGyroscopeSample(new Sample(timestamp, x, y, z));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    }
}
