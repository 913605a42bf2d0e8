/*
 * Tests PIN storage and lockout. ParentalPin.hash stores a salted value in three $-separated
 * parts. check answers Ok (with an optional replacement hash), Wrong or MustChoose. change
 * validates the old PIN, the format and the confirmation before returning a new hash. PinLockout
 * maps a count of wrong tries to a lock length and turns remaining milliseconds into user
 * messages.
 */
package com.quaberio.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ParentalPinTest {

    @Test fun setPinThenCheckIt() {
        val stored = ParentalPin.hash("1234")
        assertTrue(ParentalPin.isSalted(stored))
        assertEquals(3, stored.split('$').size)
        assertEquals(ParentalPin.Check.Ok(null), ParentalPin.check("1234", stored))
        assertEquals(ParentalPin.Check.Wrong, ParentalPin.check("4321", stored))
        // Two hashes of the same PIN differ by their salt.
        assertTrue(stored != ParentalPin.hash("1234"))
    }

    @Test fun legacyHashIsUpgradedOrMustBeChosenAgain() {
        // A correct PIN against a legacy hash is accepted and hands back a salted hash to store in
        // its place. A five-digit legacy PIN gives MustChoose instead, so a new PIN must be
        // picked.
        val ok = ParentalPin.check("1234", ParentalPin.legacyHash("1234")) as ParentalPin.Check.Ok
        val upgraded = ok.upgradedHash!!
        assertTrue(ParentalPin.isSalted(upgraded))
        assertEquals(ParentalPin.Check.Ok(null), ParentalPin.check("1234", upgraded))
        assertEquals(ParentalPin.Check.MustChoose, ParentalPin.check("12345", ParentalPin.legacyHash("12345")))
    }

    @Test fun changePin() {
        val stored = ParentalPin.hash("1111")
        // Each case breaks one rule: the old PIN is wrong, the new PIN has a letter, or the
        // confirmation differs.
        assertEquals(ParentalPin.Change.Error(ParentalPin.OLD_PIN_WRONG), ParentalPin.change(stored, "2222", "3333", "3333"))
        assertEquals(ParentalPin.Change.Error("New PIN must be 4 digits"), ParentalPin.change(stored, "1111", "33a3", "33a3"))
        assertEquals(ParentalPin.Change.Error("PINs don't match"), ParentalPin.change(stored, "1111", "3333", "3334"))
        val done = ParentalPin.change(stored, "1111", "3333", "3333") as ParentalPin.Change.Done
        assertEquals(ParentalPin.Check.Ok(null), ParentalPin.check("3333", done.hash))
    }

    @Test fun lockoutEscalatesAndTellsTheTime() {
        // Four wrong tries cost nothing, the fifth locks for 30 s and the sixth for 60 s, and 40
        // tries reach one full day.
        assertEquals(0L, PinLockout.lockMs(4))
        assertEquals(30_000L, PinLockout.lockMs(5))
        assertEquals(60_000L, PinLockout.lockMs(6))
        assertEquals(24L * 60 * 60 * 1000, PinLockout.lockMs(40))
        // 60 500 ms shows as 1:01, so a partial second counts as a whole one. From one hour on, an
        // hours field is added.
        assertEquals("Too many wrong PINs. Try again in 1:01.", PinLockout.message(60_500))
        assertEquals("Too many wrong PINs. Try again in 1:00:05.", PinLockout.message(3_605_000))
        // A count of tries left appears from the third wrong PIN, counting down as 5 minus the
        // wrong count.
        assertEquals("Wrong PIN. Try again.", PinLockout.wrongMessage(2))
        assertEquals("Wrong PIN. 2 tries left before a short lockout.", PinLockout.wrongMessage(3))
        assertEquals("Wrong PIN. 1 try left before a short lockout.", PinLockout.wrongMessage(4))
    }
}
