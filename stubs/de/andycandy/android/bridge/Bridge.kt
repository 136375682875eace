// Stand-in for the web bridge library de.andycandy.android.bridge (not served by the registry): JavaScript calls
// the @NativeCall methods of an interface by name, with JSON arguments; a FULL_PROMISE method answers a Promise whose
// outcome is sent back to the page.
package de.andycandy.android.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

enum class CallType { FULL_SYNC, WEB_PROMISE, FULL_PROMISE }

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class NativeCall(val value: CallType)

class Promise<T> {
    enum class State { PENDING, FULFILLED, REJECTED }

    var state = State.PENDING
        private set
    var value: T? = null
        private set
    var error: Throwable? = null
        private set
    private val listeners = mutableListOf<(Promise<T>) -> Unit>()

    @Synchronized
    fun resolve(value: T) = settle(State.FULFILLED) { this.value = value }

    @Synchronized
    fun reject(error: Throwable) = settle(State.REJECTED) { this.error = error }

    @Synchronized
    fun onSettled(listener: (Promise<T>) -> Unit) {
        if (state == State.PENDING) listeners.add(listener) else listener(this)
    }

    private fun settle(state: State, set: () -> Unit) {
        if (this.state != State.PENDING) return
        set()
        this.state = state
        listeners.forEach { it(this) }
    }
}

abstract class JSInterface(val name: String)

open class DefaultJSInterface(name: String) : JSInterface(name) {
    /** Runs the block off the main thread; a block that throws rejects the promise. */
    fun <T> doInBackground(block: (Promise<T>) -> Unit): Promise<T> {
        val promise = Promise<T>()
        executor.execute {
            try {
                block(promise)
            } catch (e: Exception) {
                promise.reject(e)
            }
        }
        return promise
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()
    }
}

class Bridge(private val context: Context, private val webView: WebView) {
    init {
        webView.settings.javaScriptEnabled = true
    }

    fun addJSInterface(jsInterface: JSInterface) {
        webView.addJavascriptInterface(Dispatcher(jsInterface), jsInterface.name)
    }

    /** What the page sees: call(method, JSON arguments, callback id); promises answer window.bridgeCallback(id, ok, value). */
    inner class Dispatcher(val target: JSInterface) {
        @JavascriptInterface
        fun call(method: String, arguments: String, callbackId: String): String? {
            val function = target.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(NativeCall::class.java) }
                ?: throw IllegalArgumentException("No native call '$method'")
            val json = JSONArray(arguments)
            val values = function.parameterTypes.indices.map { toKotlin(json.opt(it)) }.toTypedArray()
            val result = function.invoke(target, *values)
            if (result !is Promise<*>) return result?.toString()
            result.onSettled {
                val ok = it.state == Promise.State.FULFILLED
                val answer = if (ok) toJson(it.value) else JSONObject.quote(it.error?.message.toString())
                Handler(Looper.getMainLooper()).post { webView.evaluateJavascript("window.bridgeCallback('$callbackId', $ok, $answer)", null) }
            }
            return null
        }

        /** A promise's value as the page gets it: arrays and lists as JSON arrays, numbers and booleans as themselves. */
        private fun toJson(value: Any?): String = when (value) {
            is Array<*> -> value.joinToString(",", "[", "]") { toJson(it) }
            is Iterable<*> -> value.joinToString(",", "[", "]") { toJson(it) }
            is Number, is Boolean, null -> value.toString()
            else -> JSONObject.quote(value.toString())
        }

        private fun toKotlin(value: Any?): Any? = when (value) {
            is JSONArray -> ArrayList((0 until value.length()).map { toKotlin(value.opt(it)) })
            is JSONObject -> value.keys().asSequence().associateWith { toKotlin(value.opt(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
