/*
 * Countdown with one-second ticks that reports the remaining time as milliseconds and as mm:ss
 * text to a subclass through onTimeUpdate, then calls onFinished. The remaining time from each
 * tick is kept so resume can start a fresh timer from there. restart rebuilds the timer at full
 * length without starting it.
 */
package com.soldaria.yogacom.pro.ui.widget;

import android.os.CountDownTimer;

public abstract class Countdown {

    private final long durationMillis;
    private long remainingMillis;
    private CountDownTimer timer;

    public Countdown(final long seconds) {
        durationMillis = toMillis(seconds);
        remainingMillis = durationMillis;
        timer = new TickTimer(durationMillis);
        // The subclass hook already runs here, before start, and shows the full duration.
        updateRemaining(durationMillis);
    }

    public void start() {
        timer.start();
        updateRemaining(durationMillis);
    }

    public void cancel() {
        timer.cancel();
    }

    public void restart() {
        cancel();
        timer = new TickTimer(durationMillis);
        updateRemaining(durationMillis);
    }

    public void resume() {
        cancel();
        // A CountDownTimer counts from its full length each time it starts, so a new one is built
        // from the last reported remaining time, which is only as precise as the ticks.
        timer = new TickTimer(remainingMillis);
        timer.start();
    }

    protected abstract void onTimeUpdate(long remainingMillis, String remainingText);

    protected abstract void onFinished();

    private String formatTime(final long millis) {
        final long total = toSeconds(millis);
        final long minutes = total / 60L;
        final long seconds = total % 60L;
        // Whole seconds are split into minutes and seconds: 125000 ms gives 125 s, shown as 02:05.
        return String.format("%02d:%02d", minutes, seconds);
    }

    private void updateRemaining(final long remainingMillis) {
        this.remainingMillis = remainingMillis;
        onTimeUpdate(remainingMillis, formatTime(remainingMillis));
    }

    private long toMillis(final long seconds) {
        return 1000L * seconds;
    }

    private long toSeconds(final long millis) {
        return millis / 1000L;
    }

    private final class TickTimer extends CountDownTimer {

        public TickTimer(final long millisInFuture) {
            super(millisInFuture, toMillis(1));
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            updateRemaining(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            // The final tick reports zero, shown as 00:00, before onFinished runs.
            onTick(0);
            onFinished();
        }
    }
}
