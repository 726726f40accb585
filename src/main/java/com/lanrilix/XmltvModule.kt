package com.lanrilix

import android.util.Xml
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Downloads an XMLTV guide, gzip-packed or plain, and stream-parses it with `Xml.newPullParser()`
 * into a temporary file in the cache directory, one compact JSON array per line:
 * `[0, channelId, displayName]` for a channel and
 * `[1, channelId, start, stop, title, description, category]` for a programme, times in UTC seconds.
 * JS then reads that file a page at a time through `next` and releases it through `discard`.
 */
class XmltvModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * Open readers keyed by the path string JS passes in, which is the `file` value `read`
     * returned. Each page continues where the last stopped, and `sweep` spares any path present
     * here.
     */
    private val readers = ConcurrentHashMap<String, BufferedReader>()

    /**
     * Paths of staged files from `read` that are being written, or were handed to JS and not yet
     * discarded. `sweep` spares these too, so a parallel or later read loses no other guide.
     */
    private val staging = ConcurrentHashMap.newKeySet<String>()

    override fun getName(): String = "VortexXmltv"

    /**
     * Stages the whole guide. `promise` carries `{file, programmes, skipped}` — `skipped` counts the
     * programmes dropped for a missing channel or start time, or for falling outside `since`..`until`.
     */
    @ReactMethod
    fun read(url: String, since: Double, until: Double, promise: Promise) {
        Thread({
            // The nanoTime suffix gives concurrent reads separate files. The "xmltv-" prefix is
            // what `next`, `discard` and `sweep` recognise.
            val staged = File(reactApplicationContext.cacheDir, "xmltv-${System.nanoTime()}.jsonl")
            staging.add(staged.path)
            try {
                // Earlier staged guides are removed, except any still being written or read.
                sweep(staged)
                promise.resolve(readGuide(url, since.toLong(), until.toLong(), staged))
            } catch (caught: Throwable) {
                // A failed read leaves no partial file behind.
                staged.delete()
                staging.remove(staged.path)
                promise.reject("xmltv", caught.message ?: caught.javaClass.simpleName)
            }
        }, "vortex-xmltv").start()
    }

    /** Hands over the next `max` staged rows as one JSON array, or the empty string at the end. */
    @ReactMethod
    fun next(path: String, max: Double, promise: Promise) {
        Thread({
            try {
                val staged = File(path)
                // Only a file directly inside the cache directory with the "xmltv-" prefix is
                // opened. Canonical paths resolve ".." and links before comparing.
                val ours = staged.parentFile?.canonicalPath == reactApplicationContext.cacheDir.canonicalPath &&
                    staged.name.startsWith("xmltv-")
                if (!ours) throw IllegalArgumentException("Not a guide file")
                val reader = readers.getOrPut(path) {
                    BufferedReader(InputStreamReader(FileInputStream(staged), Charsets.UTF_8), BUFFER_SIZE)
                }
                val page = StringBuilder("[")
                var taken = 0
                // `max` is truncated to an int. A `max` of zero or less takes nothing and is then
                // handled as the end, which discards the file.
                while (taken < max.toInt()) {
                    val line = reader.readLine() ?: break
                    // Every staged line is already a JSON array, so joining with commas yields an
                    // array of rows, e.g. `[[0,"a","A"],[1,"a",10,20,"T",null,null]]`.
                    if (taken > 0) page.append(',')
                    page.append(line)
                    taken++
                }
                // Reaching the end closes the reader and deletes the file, so JS need not call
                // `discard` after the empty string.
                if (taken == 0) {
                    discard(path)
                    promise.resolve("")
                } else {
                    promise.resolve(page.append(']').toString())
                }
            } catch (caught: Throwable) {
                // Any failure also releases the reader and the file.
                discard(path)
                promise.reject("xmltv", caught.message ?: caught.javaClass.simpleName)
            }
        }, "vortex-xmltv").start()
    }

    /**
     * Closes the reader before deleting. An unknown path is harmless, and only files passing the
     * same directory and prefix rule as `next` are deleted.
     */
    @ReactMethod
    fun discard(path: String) {
        readers.remove(path)?.close()
        staging.remove(path)
        val staged = File(path)
        if (staged.parentFile?.canonicalPath == reactApplicationContext.cacheDir.canonicalPath &&
            staged.name.startsWith("xmltv-")) {
            staged.delete()
        }
    }

    /**
     * `keep` is the file about to be written. Files with an open reader, or still staging, are
     * left alone.
     */
    private fun sweep(keep: File) {
        reactApplicationContext.cacheDir.listFiles { file ->
            file.name.startsWith("xmltv-") && file != keep
        }?.forEach { orphan -> if (!readers.containsKey(orphan.path) && orphan.path !in staging) orphan.delete() }
    }

    private fun readGuide(url: String, since: Long, until: Long, staged: File): String {
        // The guide download gets its own read and call timeouts on top of the shared client.
        val client = OkHttpClientProvider.getOkHttpClient().newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(180, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder().url(url).header("User-Agent", "VLC/3.0.20 LibVLC/3.0.20").build()
        // `use` closes the response, and with it the body stream, once parsing ends.
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            val body = response.body ?: throw IllegalStateException("The guide answered with nothing")
            BufferedWriter(OutputStreamWriter(FileOutputStream(staged), Charsets.UTF_8), BUFFER_SIZE).use { out ->
                parse(unpacked(body.byteStream()), since, until, out, staged)
            }
        }
    }

    /**
     * Recognises a gzip stream by its two magic bytes and unpacks it; anything else passes through
     * as it came.
     */
    private fun unpacked(raw: InputStream): InputStream {
        val buffered = BufferedInputStream(raw, BUFFER_SIZE)
        // The mark lets the two peeked bytes be read again by whichever stream follows. On a body
        // shorter than two bytes, `read` gives -1, which fails the magic test and passes through.
        buffered.mark(2)
        val first = buffered.read()
        val second = buffered.read()
        buffered.reset()
        return if (first == 0x1f && second == 0x8b) {
            BufferedInputStream(GZIPInputStream(buffered, BUFFER_SIZE), BUFFER_SIZE)
        } else {
            buffered
        }
    }

    private fun parse(input: InputStream, since: Long, until: Long, out: BufferedWriter, staged: File): String {
        val parser = Xml.newPullParser()
        // With namespaces off, `parser.name` is the tag name exactly as written.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // A null encoding leaves the parser to detect it from the declaration or byte order mark.
        parser.setInput(input, null)
        var programmes = 0
        var skipped = 0
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "channel" -> {
                        val id = parser.getAttributeValue(null, "id")
                        // This consumes the channel up to its end tag, so the outer `next()` moves
                        // past it.
                        val name = channelName(parser)
                        // Channels lacking an id or display name are dropped without counting in
                        // `skipped`.
                        if (!id.isNullOrEmpty() && !name.isNullOrEmpty()) {
                            out.write(JSONArray().put(0).put(id).put(name).toString())
                            out.newLine()
                        }
                    }
                    "programme" -> {
                        val channel = parser.getAttributeValue(null, "channel")
                        val start = xmltvTime(parser.getAttributeValue(null, "start"))
                        // `stop` is only computed once `start` parsed. Start 1000 with no usable
                        // stop gives stop 4600.
                        val stop = start?.let { xmltvTime(parser.getAttributeValue(null, "stop")) ?: (it + 3_600) }
                        // Only programmes with a channel and a usable start that overlap
                        // since..until are kept; a missing stop means one hour after the start.
                        if (channel.isNullOrEmpty() || start == null || stop == null ||
                            stop < since || start > until) {
                            skip(parser)
                            skipped++
                        } else {
                            var title: String? = null
                            var description: String? = null
                            var category: String? = null
                            // The end tag at this depth is the programme's own close.
                            val depth = parser.depth
                            var inner = parser.next()
                            while (inner != XmlPullParser.END_DOCUMENT &&
                                !(inner == XmlPullParser.END_TAG && parser.depth == depth)) {
                                // Reading a child's text leaves the parser on that child's end tag.
                                if (inner == XmlPullParser.START_TAG) {
                                    // Only the first title, desc and category are read. Text of
                                    // later repeats falls through this loop unused.
                                    when (parser.name) {
                                        "title" -> if (title == null) title = text(parser)
                                        "desc" -> if (description == null) description = text(parser)
                                        "category" -> if (category == null) category = text(parser)
                                    }
                                }
                                inner = parser.next()
                            }
                            out.write(
                                JSONArray()
                                    .put(1)
                                    .put(channel)
                                    .put(start)
                                    .put(stop)
                                    .put(title ?: "")
                                    // Descriptions are cut to DESCRIPTION_LIMIT characters.
                                    .put(description?.take(DESCRIPTION_LIMIT) ?: JSONObject.NULL)
                                    .put(category ?: JSONObject.NULL)
                                    .toString(),
                            )
                            out.newLine()
                            programmes++
                        }
                    }
                }
            }
            event = parser.next()
        }
        // The summary reaches JS as a JSON string, not a map.
        return JSONObject()
            .put("file", staged.path)
            .put("programmes", programmes)
            .put("skipped", skipped)
            .toString()
    }

    /** The channel's first display name; the rest of the element is read past. */
    private fun channelName(parser: XmlPullParser): String? {
        var name: String? = null
        val depth = parser.depth
        var inner = parser.next()
        while (inner != XmlPullParser.END_DOCUMENT &&
            !(inner == XmlPullParser.END_TAG && parser.depth == depth)) {
            if (inner == XmlPullParser.START_TAG && parser.name == "display-name" && name == null) {
                name = text(parser)
            }
            inner = parser.next()
        }
        return name
    }

    /** Drains the current element and returns its text, trimmed. */
    private fun text(parser: XmlPullParser): String {
        val builder = StringBuilder()
        val depth = parser.depth
        var inner = parser.next()
        while (inner != XmlPullParser.END_DOCUMENT &&
            !(inner == XmlPullParser.END_TAG && parser.depth == depth)) {
            // CDATA arrives as text events here, possibly split across several.
            if (inner == XmlPullParser.TEXT) builder.append(parser.text)
            inner = parser.next()
        }
        // Surrounding whitespace is dropped. An element with no text yields "".
        return builder.toString().trim()
    }

    /** Discards the current element whole, leaving the parser on its close tag. */
    private fun skip(parser: XmlPullParser) {
        // An end tag at the starting depth closes this element rather than a nested one. End of
        // document also stops the loop.
        val depth = parser.depth
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT &&
            !(event == XmlPullParser.END_TAG && parser.depth == depth)) {
            event = parser.next()
        }
    }

    /** XMLTV's `yyyyMMddHHmmss ±HHMM`, reduced to UTC seconds. */
    private fun xmltvTime(raw: String?): Long? {
        // The pattern is anchored at the start, and anything after the zone is ignored. Fewer than
        // fourteen leading digits gives null, and the programme is then skipped.
        val match = raw?.let { TIME.find(it.trim()) } ?: return null
        val (year, month, day, hour, minute, second, zone) = match.destructured
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // `clear()` wipes the current time's fields, milliseconds included, so the result is
            // whole seconds.
            clear()
            set(year.toInt(), month.toInt() - 1, day.toInt(), hour.toInt(), minute.toInt(), second.toInt())
        }
        var epoch = calendar.timeInMillis / 1000
        if (zone.isNotEmpty() && zone != "Z") {
            val sign = if (zone.startsWith("-")) -1 else 1
            val offset = (zone.substring(1, 3).toIntOrNull() ?: return epoch) * 60 +
                (zone.substring(3, 5).toIntOrNull() ?: return epoch)
            // A zone ahead of UTC is subtracted: "+0130" is 90 minutes, so 12:00 local becomes
            // 10:30 UTC, 5400 seconds earlier.
            epoch -= sign * offset * 60
        }
        return epoch
    }

    companion object {
        /**
         * One buffer size serves the reader, writer and every stream.
         */
        private const val BUFFER_SIZE = 65_536
        /** Longest description kept per programme. */
        private const val DESCRIPTION_LIMIT = 400
        /**
         * The zone is optional and may also be "Z"; both mean UTC.
         */
        private val TIME = Regex("""^(\d{4})(\d{2})(\d{2})(\d{2})(\d{2})(\d{2})\s*(Z|[+-]\d{4})?""")
    }
}
