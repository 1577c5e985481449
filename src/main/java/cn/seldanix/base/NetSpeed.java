/*
 * A process-wide singleton samples the device's total received byte counter once a second on one
 * daemon thread and reports the rate in KB/s. The first listener set starts that thread. Later
 * listeners only replace the target, and each report goes to whichever listener is current at that
 * moment.
 */
package cn.seldanix.base;

import android.net.TrafficStats;

/**
 * Measures the received bytes per second once a second on a background thread and reports KB/s
 * to its listener, on that thread.
 */
public class NetSpeed {
    private static final String TAG = "NetSpeed";

    private static final long INTERVAL_MS = 1000;

    public interface OnNetSpeedRefreshListener {
        void OnNetSpeedRefresh(float kb_per_sec);
    }

    private static NetSpeed sInstance = null;

    private volatile OnNetSpeedRefreshListener mListener = null;
    private Thread mThread = null;

    private NetSpeed() {
    }

    public static synchronized NetSpeed getInstance() {
        if (sInstance == null) {
            sInstance = new NetSpeed();
        }
        return sInstance;
    }

    /** Replaces the listener; the measuring thread starts with the first listener. */
    public synchronized void setOnNetSpeedRefreshListener(OnNetSpeedRefreshListener listener) {
        mListener = listener;
        // The thread is made only once, so repeated calls never start a second sampler; setting
        // null leaves it running with nobody told.
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    measure();
                }
            }, TAG);
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    private void measure() {
        long last_bytes = TrafficStats.getTotalRxBytes();
        long last_time = System.nanoTime();
        while (true) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                // Interrupting the thread ends sampling for good, since mThread stays non-null and
                // no call restarts it.
                return;
            }
            long bytes = TrafficStats.getTotalRxBytes();
            long time = System.nanoTime();
            float speed = 0;
            // UNSUPPORTED (-1) on either side reads as no traffic.
            if (bytes != TrafficStats.UNSUPPORTED && last_bytes != TrafficStats.UNSUPPORTED
                    && bytes >= last_bytes && time > last_time) {
                // Bytes over nanoseconds, scaled to KB per second: 2,048,000 bytes in
                // 1,000,000,000 ns gives 2,048,000 / 1024 * 1e9 / 1e9 = 2000. A counter that went
                // backwards reports 0 for this tick only.
                speed = (bytes - last_bytes) / 1024f * 1e9f / (time - last_time);
            }
            last_bytes = bytes;
            last_time = time;
            // Read the volatile field once so the null check and the call see the same listener.
            OnNetSpeedRefreshListener listener = mListener;
            if (listener != null) {
                listener.OnNetSpeedRefresh(speed);
            }
        }
    }
}
