package cn.seldanix.base;

import android.os.Handler;

/**
 * Moves a shown progress (0 to 1) in small steps toward a ceiling that setMaxProgress raises, so
 * a loading bar moves smoothly between the page's coarse progress reports. Steps run on the
 * Handler given to start; call setMaxProgress and stop on that Handler's thread.
 */
public class SmoothProgress {
    private static final long STEP_MS = 40;

    public interface StepCallback {
        void advance(double progress);
    }

    private StepCallback mCallback;
    private Handler mHandler;
    private double mShown = 0;
    private double mMax = 0;
    private double mSeconds = 1;
    private double mStepSize = 0;
    private boolean mStepPosted = false;
    private boolean mStopped = false;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            // Cleared before anything else, so a later setMaxProgress can post a step once this
            // chain has ended.
            mStepPosted = false;
            if (mStopped) {
                return;
            }
            // Clamped so the shown value never passes the ceiling.
            mShown = Math.min(mMax, mShown + mStepSize);
            mCallback.advance(mShown);
            if (mShown < mMax) {
                postStep(STEP_MS);
            }
        }
    };

    public SmoothProgress() {
    }

    // initial_max: the ceiling before any load progress is reported (e.g. 0.4);
    // seconds: how long the shown value takes to reach a new ceiling (e.g. 1.5).
    public void start(StepCallback callback, Handler handler, double initial_max, double seconds) {
        mCallback = callback;
        mHandler = handler;
        // A duration that is not positive falls back to one step, so the whole gap then closes in
        // a single step.
        mSeconds = seconds > 0 ? seconds : STEP_MS / 1000.0;
        mShown = 0;
        mStopped = false;
        // Reset so that setMaxProgress accepts initial_max even when it is below the previous
        // run's ceiling.
        mMax = 0;
        setMaxProgress(initial_max);
    }

    /** Raises the ceiling (at most 1); a lower value than the current ceiling is ignored. */
    public void setMaxProgress(double max_progress) {
        double max = Math.min(max_progress, 1.0);
        if (max <= mMax) {
            return;
        }
        mMax = max;
        // Constant speed that closes the current gap in mSeconds.
        mStepSize = (mMax - mShown) * STEP_MS / (mSeconds * 1000.0);
        // While a step is already pending, that step picks up the new size, so no second chain of
        // steps starts.
        if (mHandler != null && !mStopped && !mStepPosted) {
            // The first step of a new climb runs at once.
            postStep(0);
        }
    }

    /** No step is run after this. */
    public void stop() {
        mStopped = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mStep);
        }
        mStepPosted = false;
    }

    private void postStep(long delay_ms) {
        mStepPosted = true;
        mHandler.postDelayed(mStep, delay_ms);
    }
}
