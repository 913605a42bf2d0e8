package com.quaberio.app.ui.player;

/**
 * Gates OK key events for a VOD button. Any key DOWN (and a fresh OK DOWN,
 * repeatCount==0) arms the gate; while armed, the following OK UP/repeat
 * events are swallowed. reset() disarms it.
 */
public final class VodOkGate {
    private boolean armed = false;

    /**
     * @return true if the button may act on this event: only an OK UP/repeat
     * while the gate is not armed. Non-OK keys and a fresh OK DOWN return false.
     */
    public final boolean consume(boolean isDown, int repeatCount, boolean isOk) {
        if (!isOk) {
            if (isDown) {
                this.armed = true;
            }
            return false;
        }
        // A fresh OK press arms the gate, so the matching OK UP is swallowed; only reset() disarms
        // it.
        if (isDown && repeatCount == 0) {
            this.armed = true;
            return false;
        }
        // A held-OK repeat DOWN (repeatCount > 0) does not arm the gate; it passes only while the
        // gate is disarmed.
        return !this.armed;
    }

    public final void reset() { this.armed = false; }
}
