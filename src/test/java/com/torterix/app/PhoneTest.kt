/*
 * Exercises the TolPhone and TolPush plugins, together with the connection service, connections,
 * notification action receiver, push service and call service around them, on a MainActivity
 * started by Host. Each test gets a fresh activity, a Page that keeps answers, and a live list of
 * TolPhone events. TolConnectionService is bound into the shadow TelecomManager, so placed and
 * incoming calls yield TolConnection objects. Call state passes between these parts through the
 * tol-app shared preferences and through notifications whose id is the call uuid's hashCode, and
 * the tests read both directly.
 */
package com.torterix.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.telecom.Connection
import android.telecom.TelecomManager
import com.getcapacitor.JSObject
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private lateinit var app: MainActivity
    private lateinit var page: Page
    private lateinit var events: List<JSObject>
    /**
     * Holds the call state (call_action, call_uuid, call_url) that the plugin and services read
     * and write.
     */
    private val prefs get() = Host.app.getSharedPreferences("tol-app", 0)
    private val nm get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
    private val telecom get() = shadowOf(Host.app.getSystemService(TelecomManager::class.java))

    @Before fun start() {
        app = Host.start().get()
        page = Page(app.bridge)
        events = page.listen("TolPhone", "event")
        // Telecom binds the app's ConnectionService, as the system does.
        telecom.setConnectionService(Robolectric.setupService(TolConnectionService::class.java))
    }

    /**
     * Values here are strings only.
     */
    private fun o(vararg kv: Pair<String, String>) = JSObject().apply { kv.forEach { put(it.first, it.second) } }
    /**
     * Joins an event's type and uuid with a space, giving for example "end u2".
     */
    private fun typeAndUuid(e: JSObject) = e.getString("type") + " " + e.getString("uuid")

    /**
     * Each need asks for its own permission. With notifications granted, pushEnable answers ok at
     * once. prepareCall waits on the microphone prompt and, once refused, resolves with a reason.
     */
    @Test fun permissionsAreAskedForEachNeed() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, page.call("TolPhone", "pushEnable")!!.getBool("ok"))
        assertNull(page.call("TolPhone", "prepareCall"))
        Host.answerPermissions(app, false)
        assertEquals("The microphone is off for this app.", page.late()!!.getString("reason"))
    }

    /**
     * prepareIncoming asks for notifications, then the microphone. Denying both still gives
     * exactly one answer, ok false, and the last request was for RECORD_AUDIO alone.
     */
    @Test fun prepareIncomingResolvesOnceWhenDenied() {
        assertNull(page.call("TolPhone", "prepareIncoming"))
        Host.answerPermissions(app, false)   // notifications
        Host.answerPermissions(app, false)   // microphone
        assertEquals(false, page.lateAll().single().getBool("ok"))
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app).lastRequestedPermission.requestedPermissions.single())
    }

    /**
     * takeCall clears only the action once it has been read: the second call gives an empty action
     * but the same uuid and url. takeOpen hands over the url kept by keepOpen once, then an empty
     * string.
     */
    @Test fun takeCallAndTakeOpenGiveTheirValueOnce() {
        prefs.edit().putString("call_action", "answer").putString("call_uuid", "u1").putString("call_url", "/tol/#c").commit()
        val r = page.call("TolPhone", "takeCall")!!
        assertEquals(listOf("answer", "u1", "/tol/#c"), listOf("action", "uuid", "url").map { r.getString(it) })
        val again = page.call("TolPhone", "takeCall")!!
        assertEquals(listOf("", "u1", "/tol/#c"), listOf("action", "uuid", "url").map { again.getString(it) })
        TolPhonePlugin.keepOpen(Host.app, Intent().putExtra("url", "/tol/inbox"))
        assertEquals("/tol/inbox", page.call("TolPhone", "takeOpen")!!.getString("url"))
        assertEquals("", page.call("TolPhone", "takeOpen")!!.getString("url"))
    }

    /**
     * incoming posts a notification under the uuid's hashCode and offers a ringing call to
     * telecom. Answering makes it active and sends an answer event with the stored call_url. ended
     * removes the notification.
     */
    @Test fun incomingRingsAndTheAnswerReachesThePage() {
        prefs.edit().putString("call_url", "/tol/#call").commit()
        val r = page.call("TolPhone", "incoming", o("from" to "+15550100", "uuid" to "u1"))!!
        assertEquals(true, r.getBool("ok"))
        assertNotNull(nm.getNotification("u1".hashCode()))
        val c = telecom.allowIncomingCall(telecom.onlyIncomingCall) as TolConnection
        assertEquals(Connection.STATE_RINGING, c.state)
        c.onAnswer()
        assertEquals(Connection.STATE_ACTIVE, c.state)
        assertEquals("answer /tol/#call", events.single().let { it.getString("type") + " " + it.getString("url") })
        assertEquals(true, page.call("TolPhone", "ended", o("uuid" to "u1"))!!.getBool("ok"))
        assertNull(nm.getNotification("u1".hashCode()))
        // With two calls up, each notification's actions act on their own call.
        page.call("TolPhone", "incoming", o("uuid" to "u7")); page.call("TolPhone", "incoming", o("uuid" to "u8"))
        // Action 1 ends its call and action 0 answers, each acting on the uuid it was built with.
        nm.getNotification("u7".hashCode()).actions[1].actionIntent.send(); Host.idle()
        assertEquals("end u7", events.last().let(::typeAndUuid))
        assertNull(nm.getNotification("u7".hashCode())); assertNotNull(nm.getNotification("u8".hashCode()))
        nm.getNotification("u8".hashCode()).actions[0].actionIntent.send(); Host.idle()
        assertEquals("answer u8", events.last().let(::typeAndUuid))
    }

    /**
     * outgoing answers with the uuid, and the placed connection is already active, with the number
     * as its address. Disconnecting sends an end event and leaves call_uuid set to u2.
     */
    @Test fun outgoingPlacesTheCall() {
        assertEquals("u2", page.call("TolPhone", "outgoing", o("to" to "+15550101", "uuid" to "u2"))!!.getString("uuid"))
        val c = telecom.allowOutgoingCall(telecom.onlyOutgoingCall)!!
        assertEquals(Connection.STATE_ACTIVE, c.state)
        assertEquals("+15550101", c.address.schemeSpecificPart)
        assertEquals(true, page.call("TolPhone", "connected")!!.getBool("ok"))
        // Hanging up tells the page which call ended.
        c.onDisconnect()
        assertEquals("end u2", events.single().let(::typeAndUuid))
        assertEquals("u2", prefs.getString("call_uuid", null))
    }

    /**
     * With no plugin instance, the receiver keeps an end action as pending. An intent without a
     * type is ignored and does not overwrite it. Loading the plugin delivers the pending end and
     * clears it. A rejected connection also emits end and stores end as call_action.
     */
    @Test fun actionsBeforeLoadWaitAndEndingsAreKept() {
        // Clearing the static instance makes the receiver see no loaded plugin.
        TolPhonePlugin.instance = null
        TolCallAction().onReceive(Host.app, Intent().putExtra("type", "end").putExtra("uuid", "u3"))
        TolCallAction().onReceive(Host.app, Intent().putExtra("uuid", "ignored"))
        assertEquals("end" to "u3", TolPhonePlugin.pending)
        app.bridge.getPlugin("TolPhone").instance.load()
        assertNull(TolPhonePlugin.pending)
        assertEquals("end u3", events.single().let(::typeAndUuid))
        TolConnection(Host.app, "u4", true, "").onReject()
        assertEquals("end u4", events.last().let(::typeAndUuid))
        assertEquals("end", prefs.getString("call_action", null))
    }

    /**
     * Creating the push service sets up four channels. A non-call push shows nothing. A call push
     * shows an "Incoming call" notification and stores /tol/#phone as call_url, not the URL from
     * the payload.
     */
    @Test fun pushServiceShowsCallsAndDropsTheRest() {
        val s = Robolectric.setupService(TolPushService::class.java)
        assertEquals(setOf("messages", "calls", "tol-alerts", "tol-calls"), nm.notificationChannels.map { it.id }.toSet())
        s.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("kind" to "chat")).build())
        assertEquals(0, nm.size())
        s.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("kind" to "call", "uuid" to "u5", "url" to "https://x/")).build())
        assertEquals("/tol/#phone", prefs.getString("call_url", null))
        assertEquals("Incoming call", nm.getNotification("u5".hashCode()).extras.getString("android.title"))
    }

    /**
     * The call service starts in the foreground titled from its intent, posts the uuid's
     * notification and offers a ringing incoming call. An end action for that uuid removes the
     * notification and stops the service.
     */
    @Test fun callServiceRingsInTheForegroundUntilEnded() {
        val s = Robolectric.buildService(TolCallService::class.java, Intent()
            .putExtra("title", "Ann").putExtra("from", "+15550102").putExtra("uuid", "u6")).create().startCommand(0, 1).get()
        assertEquals("Ann", shadowOf(s).lastForegroundNotification.extras.getString("android.title"))
        assertNotNull(nm.getNotification("u6".hashCode()))
        assertEquals(Connection.STATE_RINGING, telecom.allowIncomingCall(telecom.onlyIncomingCall)!!.state)
        TolCallAction().onReceive(Host.app, Intent().putExtra("type", "end").putExtra("uuid", "u6"))
        assertNull(nm.getNotification("u6".hashCode()))
        assertEquals(TolCallService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
    }

    /**
     * With notifications denied, register answers allowed false. Once they are granted, it answers
     * allowed true even without a token.
     */
    @Test fun registerResolvesWithoutAToken() {
        assertNull(page.call("TolPush", "register"))
        Host.answerPermissions(app, false)
        assertEquals("{\"allowed\":false}", page.late().toString())
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // No Google Play services here: Firebase gives no token, and the call still resolves.
        assertEquals("{\"allowed\":true}", page.call("TolPush", "register").toString())
    }

    /**
     * A launch intent's url goes to the first open listener only. Later intents send only app
     * paths, so a protocol-relative URL and an absolute URL produce nothing, while /tol/next is
     * sent.
     */
    @Test fun aTappedPushOpensItsPathOnce() {
        val c = Host.start(Intent(Host.app, MainActivity::class.java).putExtra("url", "/tol/inbox"))
        val p = Page(c.get().bridge)
        assertEquals("/tol/inbox", p.listen("TolPush", "open").single().getString("url"))
        // A second listener gets nothing, since the launch url is handed over once.
        assertEquals(0, p.listen("TolPush", "open").size)
        val opens = p.listen("TolPush", "open")
        c.newIntent(Intent().putExtra("url", "//evil.example/x"))
        c.newIntent(Intent().putExtra("url", "https://evil.example/x"))
        c.newIntent(Intent().putExtra("url", "/tol/next"))
        assertEquals(listOf("/tol/next"), opens.map { it.getString("url") })
    }
}
