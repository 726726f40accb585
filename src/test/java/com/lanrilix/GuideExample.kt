/*
 * Drives the XMLTV native module by hand against a real guide address and prints each answer. read
 * stages the guide and resolves a JSON summary naming the staged file, then next is called on that
 * file page by page. The optional page limit cuts the loop short with discard. Each call pairs one
 * module method with a fresh Answer and waits on it.
 */
package com.lanrilix

import com.facebook.react.bridge.BridgeReactContext
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Stands in for the app's JS and React Native's bridge, which cannot run on the JVM; Robolectric
 * is the Android host. Run only when named:
 * `mvn -q test -Dtest=GuideExample -Dguide=URL [-Dsince=S] [-Duntil=S] [-Dpage=N] [-Dpages=K]`
 * `since` and `until` are UTC seconds (the whole range by default), `page` is the `max` of each
 * `next` (100 by default), and after `pages` pages the file is discarded.
 */
@RunWith(RobolectricTestRunner::class)
class GuideExample {
    @Test
    fun run() {
        val context = BridgeReactContext(RuntimeEnvironment.getApplication())
        val module = XmltvPackage().createNativeModules(context).single { it.name == "VortexXmltv" } as XmltvModule
        val since = System.getProperty("since")?.toDouble() ?: -Double.MAX_VALUE
        val until = System.getProperty("until")?.toDouble() ?: Double.MAX_VALUE
        val page = System.getProperty("page")?.toDouble() ?: 100.0
        val pages = System.getProperty("pages")?.toInt()
        // A rejected read yields null, which ends the run before any paging.
        val summary = call { module.read(System.getProperty("guide"), since, until, it) } ?: return
        val file = JSONObject(summary).getString("file")
        var shown = 0
        // An empty page or a rejection both end the loop, because call then returns an empty
        // string or null.
        while (call { module.next(file, page, it) }.isNullOrEmpty().not()) {
            // With pages=2, the second non-empty page triggers discard. Without the property,
            // pages is null and the count never matches.
            if (++shown == pages) {
                module.discard(file)
                break
            }
        }
        println("Staged file still there: ${File(file).exists()}")
    }

    /** Prints what the module resolves, or the code and message it rejects with. */
    private fun call(method: (Answer) -> Unit): String? {
        val answer = Answer()
        method(answer)
        return try {
            (answer.await() as String).also { println("resolved: $it") }
        } catch (rejected: Exception) {
            println("rejected: ${rejected.message}")
            null
        }
    }
}
