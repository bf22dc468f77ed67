/*
 * Wraps Thread with an isRunning flag so that start and stop each take effect once; stopping
 * clears the flag, then interrupts the thread and waits for it to end.
 */
package com.brimevik.radio;

public abstract class SafeThread extends Thread {
    public static String TAG = "SafeThread";
    protected boolean isRunning = false;

    public void SafeStart() {
        // The flag keeps start() from being called twice, which Thread rejects with an
        // IllegalThreadStateException.
        if (!this.isRunning) {
            setRunning(true);
            start();
        }
    }

    public void SafeStop() {
        if (this.isRunning) {
            // The flag is cleared before the interrupt and join, so it already reads false while
            // the caller waits.
            setRunning(false);
            TryJoin();
        }
    }

    public boolean isRunning() {
        return this.isRunning;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public void TryJoin() {
        try {
            interrupt();
            join();
        } catch (InterruptedException e) {
            // Keeps the caller's interrupt for it to see.
            Thread.currentThread().interrupt();
        }
    }
}
