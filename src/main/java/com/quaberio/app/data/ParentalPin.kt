package com.quaberio.app.data

import java.security.MessageDigest
import java.security.SecureRandom

/** App-owned 4-digit parental PIN: validation, salted hashing and verification. */
object ParentalPin {
    /** New hashes are salted: prefix + salt + '$' + sha256(salt:clones-pin:pin). */
    const val SALTED_PREFIX = "s1\$"

    fun isValid(pin: String) = pin.length == 4 && pin.all { it in '0'..'9' }

    fun isSalted(stored: String) = stored.startsWith(SALTED_PREFIX) && stored.split('$').size == 3

    fun newSalt(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }.hex()

    fun hash(pin: String, salt: String = newSalt()): String =
        SALTED_PREFIX + salt + "\$" + sha256(salt + ":clones-pin:" + pin)

    /** Legacy unsalted hash: only used to verify PINs saved before salting, never stored fresh. */
    fun legacyHash(pin: String): String = sha256("clones-pin:" + pin)

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).hex()

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    /** Result of checking an entered PIN against the stored value. Ok carries an upgraded salted
     *  hash when a legacy hash matched (null otherwise); MustChoose means a legacy PIN matched but
     *  no longer meets the 4-digit rule. */
    sealed interface Check {
        data class Ok(val upgradedHash: String?) : Check
        data object Wrong : Check
        data object MustChoose : Check
    }

    /** Verify `pin` against `stored` (blank = no PIN). Salted → exact compare. Legacy →
     *  compare with the legacy hash; on success, a PIN that is no longer valid must be chosen
     *  again, a valid one gets an upgraded salted hash. Comparisons are constant-time. */
    fun check(pin: String, stored: String): Check {
        if (pin.isEmpty() || stored.isBlank()) return Check.Wrong
        if (isSalted(stored)) {
            val salt = stored.split('$')[1]
            return if (same(hash(pin, salt), stored)) Check.Ok(null) else Check.Wrong
        }
        if (!same(legacyHash(pin), stored)) return Check.Wrong
        return if (isValid(pin)) Check.Ok(hash(pin)) else Check.MustChoose
    }

    sealed interface Change {
        data class Done(val hash: String) : Change
        data class Error(val message: String) : Change
    }

    /** Change flow: verify the old PIN first (wrong → "Old PIN is wrong"), then the new policy. */
    fun change(stored: String, old: String, new: String, confirm: String): Change = when {
        check(old, stored) is Check.Wrong -> Change.Error(OLD_PIN_WRONG)
        !isValid(new) -> Change.Error("New PIN must be 4 digits")
        new != confirm -> Change.Error("PINs don't match")
        else -> Change.Done(hash(new))
    }

    const val OLD_PIN_WRONG = "Old PIN is wrong"

    private fun same(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())
}
