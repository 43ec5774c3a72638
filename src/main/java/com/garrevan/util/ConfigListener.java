/*
 * Receives the outcome of a smart-config run: a ScanInfo once the device answers, or a failure
 * signal. Implementations must handle calls that arrive off the UI thread.
 */
package com.garrevan.util;

/**
 * Callbacks of a smart-config run (StatusReporter). They may come on any thread.
 */
public interface ConfigListener {

    /**
     * Progress codes of an access-point config run; the LAN run reports none.
     */
    enum ApConfigCodeMessage {
    }

    /**
     * The device answered with its id, model and keys.
     */
    void onScanResult(ScanInfo info);

    /**
     * No answer came, or the run could not be started.
     */
    void onConfigFailed();

    void onApCodeMessage(ApConfigCodeMessage message);
}
