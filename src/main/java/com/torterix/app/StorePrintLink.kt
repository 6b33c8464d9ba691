package com.torterix.app

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket

/**
 * The paired store printer: its "host:port" is kept in the "tol-app" prefs, and one plain TCP
 * link to it stays open for printing. A failed connect leaves the link closed until the next
 * resume or pair.
 */
class StorePrintLink private constructor(ctx: Context) {
    companion object {
        @Volatile private var one: StorePrintLink? = null
        /** The one link of the process. */
        fun get(ctx: Context): StorePrintLink =
            one ?: synchronized(this) { one ?: StorePrintLink(ctx.applicationContext).also { one = it } }
    }

    private val prefs = ctx.getSharedPreferences("tol-app", Context.MODE_PRIVATE)
    private var link: Socket? = null

    /** The paired printer's "host:port", or null when never paired. */
    fun saved(): String? = prefs.getString("print_address", null)

    /** Reconnects to the saved printer off the main thread. */
    fun resume() { val a = saved() ?: return; Thread { connect(a) }.start() }

    /** Saves the printer and connects to it; true when the link is open. */
    fun pair(address: String): Boolean {
        prefs.edit().putString("print_address", address).apply()
        return connect(address)
    }

    @Synchronized private fun connect(address: String): Boolean {
        runCatching { link?.close() }
        link = try {
            Socket().apply { connect(InetSocketAddress(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()), 5000) }
        } catch (_: Exception) { null }
        return link != null
    }

    /** Writes to the open link; false when it is closed or the write fails, which closes it. */
    @Synchronized fun print(bytes: ByteArray): Boolean {
        val s = link ?: return false
        return try { s.getOutputStream().apply { write(bytes); flush() }; true } catch (_: Exception) {
            runCatching { s.close() }; link = null; false
        }
    }
}
