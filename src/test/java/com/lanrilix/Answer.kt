/*
 * Lets a test call a native module method and block until it answers. The module completes one
 * shared future through resolve or any reject overload, and await reads that outcome back on the
 * test thread. Every reject form funnels into fail, so callers always see the same `code: message`
 * text; for example, a null message gives "E: null".
 */
package com.lanrilix

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Plays React Native's bridge for one promise: keeps what the module resolves, or the code and
 * message it rejects with, since the bridge's own promise needs React Native's native library.
 */
class Answer : Promise {
    /**
     * Completed at most once, because CompletableFuture ignores later completions, so the module's
     * first answer is the one await returns.
     */
    private val done = CompletableFuture<Any?>()

    /** Waits for the module; a rejection is thrown as an exception saying `code: message`. */
    fun await(): Any? = try {
        // A module that never answers surfaces after sixty seconds as a TimeoutException instead
        // of hanging the run.
        done.get(60, TimeUnit.SECONDS)
    } catch (failed: ExecutionException) {
        // Unwraps the future's wrapper so callers catch the Exception built in fail.
        throw failed.cause!!
    }

    override fun resolve(value: Any?) {
        done.complete(value)
    }

    override fun reject(code: String, message: String?) = fail("$code: $message")
    override fun reject(code: String, throwable: Throwable?) = fail("$code: ${throwable?.message}")
    override fun reject(code: String, message: String?, throwable: Throwable?) = fail("$code: $message")
    override fun reject(throwable: Throwable) = fail("${throwable.message}")
    override fun reject(throwable: Throwable, userInfo: WritableMap) = fail("${throwable.message}")
    override fun reject(code: String, userInfo: WritableMap) = fail(code)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail("$code: ${throwable?.message}")
    override fun reject(code: String, message: String?, userInfo: WritableMap) = fail("$code: $message")
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
        fail("$code: $message")
    @Deprecated("As the interface's")
    override fun reject(message: String) = fail(message)

    private fun fail(text: String) {
        done.completeExceptionally(Exception(text))
    }
}
