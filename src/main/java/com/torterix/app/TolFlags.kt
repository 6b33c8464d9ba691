package com.torterix.app

// ═══ FLAGS — roll back a feature by flipping a flag; no deletes needed.
object TolFlags {
    /** Whether foreground services are used. */
    const val foregroundServices = false
}
