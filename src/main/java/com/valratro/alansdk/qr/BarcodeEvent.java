package com.valratro.alansdk.qr;

/**
 * This is an EventBus wrapper for barcode passing. The QRScanActivity produces this object via EventBus
 * and you catch the object from another point in your app (e.g. from a particular activity or fragment)
 *
 * If this event type is not following your app conventions with EventBus usage, create the object of your own
 * and produce it from your own QRScanActivity
 */

public class BarcodeEvent {
    private String payload;

    /**
     * The payload is stored exactly as passed, with no null or empty check; the scanner passes the
     * decoded barcode text.
     */
    public BarcodeEvent(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
