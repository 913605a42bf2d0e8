/*
 * Passes the entered username to UsernameNames.resolveForSignIn and returns its result unchanged.
 */
package com.quaberio.app

import com.quaberio.app.data.UsernameNames

internal suspend fun signInResolveUsername(username: String) =
    UsernameNames.resolveForSignIn(username)
