/*
 * Checks the XMLTV module end to end on Robolectric. Each test serves a guide from a throwaway
 * local HTTP server and calls read to stage it as a line-per-row file in the app cache. It then
 * inspects that file directly or pages through it with next. Rows are JSON arrays: [0,id,name] for
 * channels and [1,channel,start,stop,title,desc,category] for programmes, with times in UTC
 * seconds. Servers are collected so the After hook stops them all.
 */
package com.lanrilix

import com.facebook.react.bridge.BridgeReactContext
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class XmltvModuleTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own context and
     * module.
     */
    private val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    private val module = XmltvPackage().createNativeModules(context).single { it.name == "VortexXmltv" } as XmltvModule
    private val servers = mutableListOf<HttpServer>()

    @After
    fun stop() = servers.forEach { it.stop(0) }

    /** Serves `body` on this machine and gives its address. */
    private fun serve(body: ByteArray, status: Int = 200): String {
        // Port 0 makes the system pick a free port, read back from server.address, so each server
        // gets its own.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        servers += server
        // The context at "/" answers every path, so the path in this address does not change what
        // is served.
        return "http://127.0.0.1:${server.address.port}/guide.xml"
    }

    private fun guide(body: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>$body</tv>".toByteArray()

    private fun read(body: ByteArray, since: Double = 0.0, until: Double = Double.MAX_VALUE): JSONObject {
        val answer = Answer()
        module.read(serve(body), since, until, answer)
        return JSONObject(answer.await() as String)
    }

    private fun next(file: String, max: Int): String {
        val answer = Answer()
        module.next(file, max.toDouble(), answer)
        return answer.await() as String
    }

    private fun seconds(utc: String) = Instant.parse(utc).epochSecond

    /**
     * Counts only files with the xmltv- prefix, so other cache files never affect the assertions.
     */
    private fun staged() = context.cacheDir.listFiles()!!.filter { it.name.startsWith("xmltv-") }

    private val news = guide(
        "<channel id=\"one\"><display-name>One</display-name></channel>" +
            "<programme channel=\"one\" start=\"20240101120000 +0000\" stop=\"20240101130000 +0000\">" +
            "<title>News</title><desc>Daily</desc><category>Info</category></programme>" +
            "<programme channel=\"one\" start=\"20240101130000 +0000\" stop=\"20240101140000 +0000\">" +
            "<title>Film</title></programme>",
    )

    @Test
    fun readStagesPlainAndGzippedGuides() {
        // The server sends no encoding header for either body, so passing the same assertions
        // shows read tells gzip from plain XML by the bytes alone.
        val packed = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(news) } }.toByteArray()
        for (body in listOf(news, packed)) {
            val summary = read(body)
            assertEquals(2, summary.getInt("programmes"))
            assertEquals(0, summary.getInt("skipped"))
            val noon = seconds("2024-01-01T12:00:00Z")
            assertEquals(
                listOf(
                    "[0,\"one\",\"One\"]",
                    "[1,\"one\",$noon,${noon + 3600},\"News\",\"Daily\",\"Info\"]",
                    "[1,\"one\",${noon + 3600},${noon + 7200},\"Film\",null,null]",
                ),
                File(summary.getString("file")).readLines(),
            )
        }
    }

    @Test
    fun nextPagesThroughRowsThenEndsAndDeletes() {
        val file = read(news).getString("file")
        val lines = File(file).readLines()
        // next joins whole lines into one JSON array. The third call finds nothing left, resolves
        // "", and the file is gone afterwards.
        assertEquals("[${lines[0]},${lines[1]}]", next(file, 2))
        assertEquals("[${lines[2]}]", next(file, 2))
        assertEquals("", next(file, 2))
        assertFalse(File(file).exists())
    }

    @Test
    fun discardMidwayDeletesTheFile() {
        val file = read(news).getString("file")
        next(file, 1)
        module.discard(file)
        assertFalse(File(file).exists())
    }

    @Test
    fun timesBecomeUtcSeconds() {
        // Expected UTC starts: "+0130" is 90 minutes ahead of UTC, so 12:00 becomes 10:30, and
        // "-0200" becomes 14:00. Z and a missing offset are both read as UTC. The 13-digit value
        // is malformed.
        val starts = listOf("20240101120000 +0130", "20240101120000 -0200", "20240101120000Z", "20240101120000", "2024010112000")
        val summary = read(guide(starts.joinToString("") { "<programme channel=\"c\" start=\"$it\"/>" }))
        assertEquals(1, summary.getInt("skipped"))
        val rows = File(summary.getString("file")).readLines().map(::JSONArray)
        // Only four rows are written, because the malformed start is counted in skipped instead.
        val expected = listOf("10:30", "14:00", "12:00", "12:00").map { seconds("2024-01-01T$it:00Z") }
        assertEquals(expected, rows.map { it.getLong(2) })
        // With no stop, a programme lasts one hour.
        assertEquals(expected.map { it + 3600 }, rows.map { it.getLong(3) })
    }

    @Test
    fun windowKeepsOverlapsAndCountsSkipped() {
        fun programme(channel: String, start: String, stop: String) =
            "<programme channel=\"$channel\" start=\"2024010$start +0000\" stop=\"2024010$stop +0000\"><title>$start</title></programme>"
        val body = programme("c", "1100000", "1120000") + // ends as the window opens: kept
            programme("c", "1090000", "1110000") + // ends before it: skipped
            programme("c", "2000000", "2010000") + // starts as it closes: kept
            programme("c", "2000001", "2010000") + // starts after: skipped
            programme("", "1120000", "1130000") + // no channel: skipped
            "<programme channel=\"c\"><title>none</title></programme>" // no start: skipped
        val summary = read(guide(body), seconds("2024-01-01T12:00:00Z").toDouble(), seconds("2024-01-02T00:00:00Z").toDouble())
        assertEquals(2, summary.getInt("programmes"))
        assertEquals(4, summary.getInt("skipped"))
        // Field 4 is the title, which holds the start fragment. Splitting on commas works because
        // no earlier field contains one.
        assertEquals(listOf("\"1100000\"", "\"2000000\""), File(summary.getString("file")).readLines().map { it.split(",")[4] })
    }

    @Test
    fun firstTextsWinAndIncompleteChannelsDrop() {
        // 450 characters, so the expected desc is cut to its first 400.
        val long = "d".repeat(450)
        // Expected: the first display-name and first title, desc and category win, and " First "
        // is trimmed. Channels lacking an id or a non-empty display-name are dropped. With no
        // stop, the programme runs one hour.
        val body = "<channel id=\"a\"><display-name> First </display-name><display-name>Second</display-name></channel>" +
            "<channel><display-name>No id</display-name></channel><channel id=\"b\"/>" +
            "<channel id=\"c\"><display-name></display-name></channel>" +
            "<programme channel=\"a\" start=\"20240101120000\"><title>T1</title><title>T2</title>" +
            "<desc>$long</desc><desc>D2</desc><category>C1</category><category>C2</category></programme>"
        val lines = File(read(guide(body)).getString("file")).readLines()
        val start = seconds("2024-01-01T12:00:00Z")
        assertEquals(
            listOf("[0,\"a\",\"First\"]", "[1,\"a\",$start,${start + 3600},\"T1\",\"${long.take(400)}\",\"C1\"]"),
            lines,
        )
    }

    @Test
    fun httpErrorRejectsAndLeavesNoFile() {
        val answer = Answer()
        // The 404 rejects with the status in the message, and no xmltv- file remains in the cache
        // afterwards.
        module.read(serve("gone".toByteArray(), 404), 0.0, 1e12, answer)
        assertEquals("xmltv: HTTP 404", assertThrows(Exception::class.java) { answer.await() }.message)
        assertEquals(emptyList<File>(), staged())
    }

    @Test
    fun nextRefusesFilesOutsideTheCache() {
        // The name matches the staged pattern, but the file sits in filesDir. next refuses it by
        // location and leaves it untouched.
        val outside = File(context.filesDir, "xmltv-1.jsonl").apply { writeText("[0,\"a\",\"A\"]\n") }
        val answer = Answer()
        module.next(outside.path, 10.0, answer)
        assertEquals("xmltv: Not a guide file", assertThrows(Exception::class.java) { answer.await() }.message)
        assertTrue(outside.exists())
    }

    @Test
    fun readSweepsOldFilesButSparesOpenOnes() {
        // open has been paged once, waiting is resolved but unread, and old is written by the test
        // itself. After the third read, only old is gone, open continues from its second line, and
        // waiting starts from its first.
        val open = read(news).getString("file")
        val lines = File(open).readLines()
        next(open, 1)
        val old = File(context.cacheDir, "xmltv-old.jsonl").apply { writeText(lines[0]) }
        // Resolved, but JS has not called `next` on it yet.
        val waiting = read(news).getString("file")
        val fresh = read(news).getString("file")
        assertEquals(setOf(open, waiting, fresh), staged().map { it.path }.toSet())
        assertFalse(old.exists())
        assertEquals("[${lines[1]}]", next(open, 1))
        assertEquals("[${lines[0]}]", next(waiting, 1))
    }
}
