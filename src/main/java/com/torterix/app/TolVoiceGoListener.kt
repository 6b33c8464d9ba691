package com.torterix.app

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

// One listening attempt: turns SpeechRecognizer results / errors into events and decides when to
// try again. `g` guards against acting on a stale session after a stop/new request.
class TolVoiceGoListener(
    private val again: (delayMs: Long) -> Unit,
    private val g: Int,
    private val plugin: TolBrowserPlugin,
    private val recognizer: SpeechRecognizer,
) : RecognitionListener {
    /**
     * Only final results and errors drive the loop; the other recognizer callbacks are
     * deliberately no-ops.
     */
    override fun onReadyForSpeech(p: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(b: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(p: Bundle?) {}
    override fun onEvent(t: Int, p: Bundle?) {}

    override fun onResults(b: Bundle?) {
        // Only the top-ranked hypothesis is used. Missing or blank text sends no event, but
        // listening still restarts.
        val text = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()?.takeIf { it.isNotBlank() }
        // A result from a superseded session is dropped, so a stopped session never reports text.
        if (text != null && g == plugin.voiceGen) plugin.emit(plugin.ev("speech", null, "text" to text))
        // Keep listening for the next phrase.
        again(200L)
    }

    override fun onError(error: Int) {
        // Stop for real on a permission denial. When the web stopped first (g was already
        // advanced), nothing is ended twice.
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            // Returning here schedules no retry, so the listening loop ends on a permission error.
            if (g == plugin.voiceGen) plugin.voiceEnd()
            return
        }
        // Release the recognizer session explicitly before the next startListening.
        if (error == SpeechRecognizer.ERROR_CLIENT || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
            // A failing cancel is ignored so the retry below is still scheduled.
            try { recognizer.cancel() } catch (_: Exception) {}
        }
        // No speech / no match — try again quickly; anything else backs off first.
        again(if (error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT && error != SpeechRecognizer.ERROR_NO_MATCH)
            1500L else 200L)
    }
}
