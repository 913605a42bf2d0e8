package com.quaberio.app.data

/** Panel creds with the supplier username swapped in ([username] is the clones label). */
fun XtreamConfig.forPanel(): XtreamConfig {
    // The host is always replaced from RemotePanel too.
    val supplier = UsernameNames.current.value.supplierUsername(username)
    return copy(
        serverUrl = RemotePanel.current,
        username = supplier
    )
}
