/*
 * Runs a loopback HTTP server that sits between a video player and upstream HLS hosts, serving
 * every request for /proxy?url=… from a disk cache when it can and from the network when it can't.
 * Playlists are downloaded whole, cached with a timestamp file that decides when they go stale,
 * and then rewritten so every segment and nested playlist URI points back at this server. Segments
 * on a cache miss are streamed to the player while being copied to a temp file, which only becomes
 * a cache entry if the body arrived complete. Whole-body fetches go through a single-flight map,
 * so the player, prefetch and downloadToCache share one upstream request per URL. Prefetch walks a
 * master playlist, its first variant and its alternate renditions on a background thread and warms
 * the init segments and the first few media segments.
 */
package expo.modules.videocache

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Local HTTP cache proxy using NanoHTTPD + DiskCache.
 *
 * - Request flow: /proxy?url=<encoded> → cache hit? → serve → cache miss? → fetch upstream → store → serve
 * - M3U8: served from cache while within its TTL, re-fetched when stale. Segments: cache forever (keyed by URL)
 * - Prefetch: parse playlist, prefetch the first segments
 */
class HLSCachingProxy private constructor(
    private val cache: DiskCache
) : NanoHTTPD("127.0.0.1", 0) {

    /**
     * Holds the process-wide instance and the tuning constants shared by serving and prefetching.
     */
    companion object {
        private const val TAG = "VideoCache"

        /**
         * Volatile so that the unlocked read in getInstance sees a fully constructed proxy
         * published by another thread.
         */
        @Volatile
        private var instance: HLSCachingProxy? = null

        fun getInstance(cacheDir: File): HLSCachingProxy {
            return instance ?: synchronized(this) {
                instance ?: HLSCachingProxy(DiskCache(cacheDir)).also { instance = it }
            }
        }

        /**
         * Never creates an instance; returns null until getInstance has run at least once.
         */
        fun getInstanceOrNull(): HLSCachingProxy? = instance

        // Playlists whose URL contains a VOD path marker get the long TTL; everything else is treated as live.
        private const val M3U8_VOD_TTL_MS = 24L * 60 * 60 * 1000L  // 24h
        /**
         * Worked values: the VOD TTL is 24 × 60 × 60 × 1000 = 86,400,000 ms and the live TTL is 5
         * × 60 × 1000 = 300,000 ms.
         */
        private const val M3U8_TTL_MS = 5L * 60 * 1000L            // 5min (live)
        /**
         * Matched as a plain substring anywhere in the full URL, including the host and the query.
         */
        private val VOD_M3U8_PATH_MARKERS = listOf(
            "/feed_prod_hls/"
        )
        // HTTP behavior
        private const val CONNECT_TIMEOUT_MS = 15_000
        /**
         * Both timeouts apply to the buffered fetch and to the streaming fetch; the read timeout
         * bounds each blocking read, not the whole download.
         */
        private const val READ_TIMEOUT_MS = 30_000
        // Prefetch bounds: init segments + first 3 media segments per playlist,
        // first variant only, recurse at most one level
        private const val MAX_PREFETCH_DEPTH = 1
        /**
         * Only the first 3 non-playlist URIs of each parsed playlist are prefetched, in playlist
         * order.
         */
        private const val PREFETCH_SEG_LIMIT = 3
        /**
         * Only the first variant listed in a master playlist is followed, which is usually not the
         * one the player will pick.
         */
        private const val PREFETCH_VARIANT_LIMIT = 1
        // HLS URI extraction for init segments & alt renditions
        private val EXT_X_MAP_URI_REGEX = Regex("""#EXT-X-MAP:.*?URI="([^"]+)"""")
        /**
         * Same capture shape as the map regex; results are kept only when they resolve to an .m3u8
         * URL.
         */
        private val EXT_X_MEDIA_URI_REGEX = Regex("""#EXT-X-MEDIA:.*?URI="([^"]+)"""")
    }

    /**
     * Single-flight fetch coalescing — when N consumers request the same
     * upstream URL concurrently, only ONE upstream fetch happens.
     * All waiters get the same result.
     */
    private data class InflightWaiter(
        val latch: CountDownLatch,
        var result: Result<ByteArray>? = null
    )
    /**
     * A separate lock is needed because check-then-insert, appending a follower and the leader's
     * final remove must happen as one step; the concurrent map alone cannot make those atomic.
     */
    private val inflightLock = Any()
    /**
     * Keyed by the exact URL string, so URLs that differ only in query order or encoding are
     * fetched separately. An entry exists only while its leader's fetch is running.
     */
    private val inflight = ConcurrentHashMap<String, MutableList<InflightWaiter>>()

    /** Get the port the proxy is listening on */
    val assignedPort: Int get() = listeningPort

    /** Get cache statistics */
    fun getCacheStats(): Pair<Long, Int> = cache.stats()

    /** Set maximum cache size */
    fun setMaxCacheSize(bytes: Long) {
        // Only forwards the limit to the disk cache; nothing here evicts entries.
        cache.maxSize = bytes
    }

    /** Clear all cached data */
    fun clearCache() {
        cache.clearAll()
    }

    /**
     * Download a URL and store in cache. Passes the local file path to [onComplete] on success, null on failure.
     */
    fun downloadToCache(url: String, onComplete: (String?) -> Unit) {
        // The cache check runs synchronously, so on a hit onComplete runs on the caller's thread,
        // while on a miss it runs on the new worker thread.
        val cachedPath = cache.filePath(url)
        if (cachedPath != null) {
            Log.d(TAG, "downloadToCache: already cached ${url.take(60)}")
            onComplete(cachedPath)
            return
        }
        Log.d(TAG, "downloadToCache: fetching ${url.take(60)}")
        // Each miss starts a new thread; concurrent calls for the same URL are still merged into
        // one upstream request by fetchDataCoalesced.
        Thread {
            // Coalesce with any in-flight fetch for the same URL.
            val result = fetchDataCoalesced(url)
            result.onSuccess { data ->
                cache.write(url, data)
                // The path is read back after the write, so onComplete receives whatever filePath
                // returns at that point, which can be null even though the fetch succeeded.
                val path = cache.filePath(url)
                Log.d(TAG, "downloadToCache: cached ${data.size} bytes → $path")
                onComplete(path)
            }.onFailure { e ->
                Log.w(TAG, "downloadToCache: failed ${e.message}")
                onComplete(null)
            }
        }.start()
    }

    /** Get local file path for a cached URL (null if not cached) */
    fun getCachedFilePath(url: String): String? {
        return cache.filePath(url)
    }

    /**
     * Prefetch playlist and first segments for a given URL.
     * Recursively walks master → variant → init + first N segments.
     */
    fun prefetch(url: String, onComplete: () -> Unit) {
        // The whole walk runs on one new thread, so playlists and segments are fetched one after
        // another. Any exception is logged, and onComplete is called exactly once in both cases.
        Thread {
            val tStart = System.currentTimeMillis()
            val tag = url.take(80)
            Log.d(TAG, "[prefetch] start url=…$tag")
            try {
                prefetchPlaylistRecursive(url, depth = 0)
            } catch (e: Exception) {
                Log.w(TAG, "[prefetch] FAILED url=…$tag", e)
            }
            Log.d(TAG, "[prefetch] all done totalMs=${System.currentTimeMillis() - tStart} url=…$tag")
            onComplete()
        }.start()
    }

    // MARK: - NanoHTTPD serve

    override fun serve(session: IHTTPSession): Response {
        // Catches every exception from routing, cache or network code so NanoHTTPD always gets a
        // 500 text response rather than an exception.
        return try {
            serveInternal(session)
        } catch (e: Exception) {
            Log.e(TAG, "serve() crashed", e)
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Proxy error: ${e.message}")
        }
    }

    private fun serveInternal(session: IHTTPSession): Response {
        // Only two paths are served: /ping for liveness checks and /proxy; every other path gets a
        // 404.
        val path = session.uri ?: return newFixedLengthResponse(
            Response.Status.BAD_REQUEST, "text/plain", "Missing path"
        )

        if (path == "/ping") {
            return newFixedLengthResponse(Response.Status.OK, "text/plain", "pong")
        }

        if (path != "/proxy") {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
        }

        // The url query parameter must be present; its value is used as both the cache key and the
        // upstream address.
        val params = session.parms ?: return newFixedLengthResponse(
            Response.Status.BAD_REQUEST, "text/plain", "Missing params"
        )
        // The server has already decoded the query parameter; the value is the upstream URL as is.
        val originalURL = params["url"] ?: return newFixedLengthResponse(
            Response.Status.BAD_REQUEST, "text/plain", "Missing url param"
        )

        val tServeStart = System.currentTimeMillis()
        val urlTag = originalURL.take(80)
        Log.d(TAG, "[serve] req url=…$urlTag")

        // Check cache
        val cachedData = cache.read(originalURL)
        // A segment hit is served with no freshness check at all; only playlists go on to the TTL
        // check below.
        if (cachedData != null) {
            // Segments: serve forever (keyed by URL)
            if (!isM3U8(originalURL)) {
                // The content type comes from the URL text, because the upstream's header is not
                // stored with the cached bytes.
                Log.d(TAG, "[serve] HIT(segment) size=${cachedData.size} url=…$urlTag")
                val contentType = guessContentType(originalURL)
                return newFixedLengthResponse(
                    Response.Status.OK, contentType,
                    ByteArrayInputStream(cachedData), cachedData.size.toLong()
                )
            }

            // M3U8: check freshness. URLs containing a VOD path marker are cached 24h,
            // everything else 5min (treated as live).
            val meta = m3u8MetaFile(originalURL)
            // A missing or unparseable meta file gives cachedAt = 0, which makes the age roughly
            // the current epoch time and therefore always stale. That forces a refetch of any
            // playlist whose timestamp was never written.
            val cachedAt = if (meta.exists()) meta.readText().toLongOrNull() ?: 0L else 0L
            val nowMs = System.currentTimeMillis()
            val ageMs = nowMs - cachedAt
            val effectiveTTL = m3u8TtlMs(originalURL)
            val ttlKind = if (effectiveTTL == M3U8_VOD_TTL_MS) "VOD" else "LIVE"
            // The bound is inclusive. Example: a live playlist cached 299,999 ms ago is served,
            // while at 300,001 ms it falls through to the upstream fetch below.
            if (ageMs <= effectiveTTL) {
                Log.d(TAG, "[serve] HIT(m3u8) ttl=$ttlKind age=${ageMs}ms size=${cachedData.size} url=…$urlTag")
                // The cache holds the upstream body with its original URIs; rewriting happens on
                // every serve so the proxy URLs always carry the current port.
                val rewritten = rewriteM3U8(cachedData, originalURL)
                return newFixedLengthResponse(
                    Response.Status.OK, "application/vnd.apple.mpegurl",
                    ByteArrayInputStream(rewritten), rewritten.size.toLong()
                )
            } else {
                Log.w(TAG, "[serve] STALE(m3u8) ttl=$ttlKind cachedAt=$cachedAt age=${ageMs}ms metaExists=${meta.exists()} → re-fetch url=…$urlTag")
            }
        } else {
            Log.d(TAG, "[serve] MISS(no-cache) url=…$urlTag")
        }

        // Fetch from upstream
        if (isM3U8(originalURL)) {
            // Playlists are buffered completely rather than streamed because every URI line must
            // be rewritten before any byte reaches the player.
            Log.d(TAG, "[serve] streaming=false (m3u8) fetching upstream url=…$urlTag")
            // Shares one upstream request with any concurrent prefetch or player request for the
            // same playlist URL.
            val fetchResult = fetchDataCoalesced(originalURL)
            Log.d(TAG, "[serve] upstream done streaming=false totalMs=${System.currentTimeMillis() - tServeStart} ok=${fetchResult.isSuccess} url=…$urlTag")
            // On failure the cache and the meta file are left untouched and the player gets a 500
            // with the error message.
            fetchResult.exceptionOrNull()?.let { e ->
                Log.e(TAG, "Upstream fetch failed for $originalURL", e)
                return newFixedLengthResponse(
                    Response.Status.INTERNAL_ERROR, "text/plain",
                    "Upstream fetch failed: ${e.message}"
                )
            }
            // Cannot throw here, because the failure case already returned above.
            val data = fetchResult.getOrThrow()

            // The body is written before the timestamp, so a meta file never describes a body that
            // has not yet been stored.
            cache.write(originalURL, data)
            saveM3U8Meta(originalURL)
            val rewritten = rewriteM3U8(data, originalURL)
            return newFixedLengthResponse(
                Response.Status.OK, "application/vnd.apple.mpegurl",
                ByteArrayInputStream(rewritten), rewritten.size.toLong()
            )
        }

        // True streaming: bytes flow to the player as the upstream produces
        // them, while we tee into a temp file. On a fresh miss this lets the
        // player start playing as soon as the first upstream byte arrives,
        // instead of waiting for the full segment.
        Log.d(TAG, "[serve] streaming=true fetching upstream url=…$urlTag")
        // Segment misses bypass the single-flight map, so each player request opens its own
        // upstream connection, even while a prefetch for the same URL is in flight.
        val streamResult = fetchDataStreaming(originalURL)
        streamResult.exceptionOrNull()?.let { e ->
            Log.e(TAG, "Upstream stream open failed for $originalURL", e)
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR, "text/plain",
                "Upstream fetch failed: ${e.message}"
            )
        }
        val streamed = streamResult.getOrThrow()
        // From here the response body is the tee stream; NanoHTTPD reads it while sending and
        // closes it when done, and that close is what finalizes or discards the temp file.
        Log.d(TAG, "[serve] streaming response opened cl=${streamed.contentLength} ct=${streamed.contentType} openMs=${System.currentTimeMillis() - tServeStart} url=…$urlTag")
        // Chunked encoding if Content-Length is unknown, fixed-length response otherwise.
        return if (streamed.contentLength > 0) {
            // A known positive length goes out as a fixed-length response; a missing header (-1)
            // or a length of 0 falls through to chunked encoding.
            newFixedLengthResponse(
                Response.Status.OK, streamed.contentType,
                streamed.inputStream, streamed.contentLength
            )
        } else {
            newChunkedResponse(
                Response.Status.OK, streamed.contentType, streamed.inputStream
            )
        }
    }

    // MARK: - Content type + playlist I/O

    private data class StreamingResponse(
        val inputStream: InputStream,
        val contentType: String,
        val contentLength: Long
    )

    /**
     * The first matching substring wins, so a URL containing both ".ts" and ".mp4" anywhere, even
     * in its query, is labelled video/mp2t.
     */
    private fun guessContentType(url: String): String {
        val lower = url.lowercase()
        return when {
            lower.contains(".ts") -> "video/mp2t"
            lower.contains(".m3u8") -> "application/vnd.apple.mpegurl"
            lower.contains(".aac") -> "audio/aac"
            lower.contains(".mp4") -> "video/mp4"
            else -> "application/octet-stream"
        }
    }

    /**
     * A substring test over the whole lowercased URL, so a query such as format=m3u8 also counts
     * as a playlist. The result decides TTL handling, rewriting and whether a URI is treated as a
     * variant.
     */
    private fun isM3U8(url: String): Boolean {
        val lower = url.lowercase()
        return lower.contains(".m3u8") || lower.contains("format=m3u8")
    }

    /**
     * The timestamp lives beside the cache data under meta/, named with the same key the disk
     * cache derives from the URL, so each playlist URL has exactly one timestamp file.
     */
    private fun m3u8MetaFile(url: String): File {
        val key = DiskCache.cacheKey(url)
        return File(cache.videoCacheRoot, "meta/m3u8_$key")
    }

    /**
     * Example: a URL containing "/feed_prod_hls/" gets 86,400,000 ms; any other playlist gets
     * 300,000 ms.
     */
    private fun m3u8TtlMs(url: String): Long =
        if (VOD_M3U8_PATH_MARKERS.any { url.contains(it) }) M3U8_VOD_TTL_MS else M3U8_TTL_MS

    /**
     * A failed write is only logged; the next serve or prefetch then finds no valid timestamp and
     * treats the playlist as stale.
     */
    private fun saveM3U8Meta(url: String) {
        try {
            val file = m3u8MetaFile(url)
            file.parentFile?.mkdirs()
            file.writeText(System.currentTimeMillis().toString())
        } catch (e: Exception) {
            Log.w(TAG, "Failed to save m3u8 meta: $url", e)
        }
    }

    // MARK: - Single-flight fetch

    private fun fetchDataCoalesced(urlString: String): Result<ByteArray> {
        // Every caller, leader or follower, gets its own waiter, so each one reads the result from
        // its own object.
        val waiter = InflightWaiter(CountDownLatch(1))

        val isLeader: Boolean
        // Under the lock, the first caller for a URL creates the list and becomes the leader;
        // later callers append themselves and wait.
        synchronized(inflightLock) {
            val existing = inflight[urlString]
            if (existing != null) {
                // Follower: register and wait for leader's result
                existing.add(waiter)
                isLeader = false
            } else {
                // Leader: start the fetch
                inflight[urlString] = mutableListOf(waiter)
                isLeader = true
            }
        }

        // The leader fetches outside the lock, so followers can join and other URLs can start
        // their own fetches in the meantime.
        if (isLeader) {
            val result = fetchDataDirect(urlString)
            // Populate all waiters with the result
            synchronized(inflightLock) {
                // Removing the entry and releasing the waiters happen under the same lock, so a
                // caller arriving afterwards becomes a new leader instead of joining a list that
                // is already finished.
                val waiters = inflight.remove(urlString) ?: emptyList()
                for (w in waiters) {
                    w.result = result
                    w.latch.countDown()
                }
            }
        } else {
            // Follower: block until leader finishes
            waiter.latch.await(60, TimeUnit.SECONDS)
        }

        // A null result only happens for a follower that timed out, and it becomes a failure
        // instead of a hang.
        return waiter.result ?: Result.failure(Exception("Fetch timeout for $urlString"))
    }

    /**
     * Buffers the whole body in memory and returns it as one array; it is used for playlists,
     * prefetched segments and downloadToCache.
     */
    private fun fetchDataDirect(urlString: String): Result<ByteArray> {
        val tStart = System.currentTimeMillis()
        var tConnect = 0L
        var tFirstByte = 0L
        var tComplete = 0L
        val tag = urlString.take(80)
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(urlString).openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "ExpoVideoCache/1.0")

            connection.connect()
            tConnect = System.currentTimeMillis()

            val code = connection.responseCode
            // Any status outside 2xx becomes a failure result, so error bodies are never returned
            // or cached.
            if (code !in 200..299) {
                Log.w(TAG, "[fetch] HTTP $code connectMs=${tConnect - tStart} url=…$tag")
                connection.disconnect()
                return Result.failure(Exception("HTTP $code for $urlString"))
            }

            val baos = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                var n: Int
                // Reads 8 KiB at a time until end of stream; the first non-empty read sets the
                // time-to-first-byte stamp used in the log below.
                while (input.read(buffer).also { n = it } != -1) {
                    if (tFirstByte == 0L) tFirstByte = System.currentTimeMillis()
                    baos.write(buffer, 0, n)
                }
            }
            tComplete = System.currentTimeMillis()
            val data = baos.toByteArray()
            // Timings are logged as -1 when no byte arrived, for example with an empty 200 body.
            Log.d(TAG, "[fetch] OK size=${data.size} connectMs=${tConnect - tStart} ttfbMs=${if (tFirstByte > 0) tFirstByte - tConnect else -1} downloadMs=${if (tFirstByte > 0) tComplete - tFirstByte else -1} totalMs=${tComplete - tStart} url=…$tag")
            connection.disconnect()
            Result.success(data)
        } catch (e: Exception) {
            tComplete = System.currentTimeMillis()
            Log.w(TAG, "[fetch] FAILED totalMs=${tComplete - tStart} url=…$tag err=${e.message}")
            connection?.disconnect()
            Result.failure(e)
        }
    }

    /**
     * Open a streaming HTTP fetch for a non-M3U8 URL.
     * Caller MUST read the returned stream to completion and close it
     * — the stream tees bytes to disk and finalizes the cache file once complete.
     *
     * The final cache file is only published after the body was read
     * completely; an aborted stream's temp .part file is deleted on close().
     */
    private fun fetchDataStreaming(urlString: String): Result<StreamingResponse> {
        // Unlike the buffered fetch, this returns as soon as the headers arrive, so the body is
        // still being downloaded while the player reads it.
        val tag = urlString.take(80)
        val tStart = System.currentTimeMillis()
        Log.d(TAG, "[fetch] STREAM start url=…$tag")
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(urlString).openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "ExpoVideoCache/1.0")
            connection.connect()
            val tConnect = System.currentTimeMillis()
            val code = connection.responseCode
            if (code !in 200..299) {
                Log.w(TAG, "[fetch] STREAM HTTP $code connectMs=${tConnect - tStart} url=…$tag")
                connection.disconnect()
                return Result.failure(Exception("HTTP $code for $urlString"))
            }

            // Prefer the upstream's Content-Type; fall back to extension guess.
            val upstreamCt = connection.contentType
            // The upstream header wins; the URL-based guess is used only when the header is null
            // or blank.
            val contentType = if (!upstreamCt.isNullOrBlank()) upstreamCt else guessContentType(urlString)

            // -1 when the header is missing or not a number; that value later selects chunked
            // encoding and disables the length check.
            val contentLength = connection.getHeaderFieldLong("Content-Length", -1L)
            Log.d(TAG, "[fetch] STREAM connected connectMs=${tConnect - tStart} ct=$contentType cl=$contentLength url=…$tag")

            // Tee to a temp file in the disk cache directory.
            val finalFile = cache.dataFile(urlString)
            val tmpDir = File(cache.videoCacheRoot, "stream-parts").apply { mkdirs() }
            // A random name per request keeps two concurrent streams of the same URL from writing
            // into one part file.
            val partFile = File(tmpDir, "${UUID.randomUUID()}.part")

            val rawUpstream = connection.inputStream
            val capturedConn: HttpURLConnection = connection
            // Closing the upstream also disconnects the connection.
            val safeUpstream = object : InputStream() {
                override fun read(): Int = rawUpstream.read()
                override fun read(b: ByteArray, off: Int, len: Int): Int = rawUpstream.read(b, off, len)
                override fun available(): Int = rawUpstream.available()
                override fun close() {
                    try { rawUpstream.close() } catch (_: Exception) {}
                    try { capturedConn.disconnect() } catch (_: Exception) {}
                }
            }
            // The returned stream both feeds the player and writes the temp file; it must be read
            // and closed for the cache entry to be created or cleaned up.
            val writer = TeeWritingInputStream(
                source = safeUpstream,
                partFile = partFile,
                finalFile = finalFile,
                expectedLength = contentLength,
                tagShort = tag,
                tStart = tStart
            )
            // Connection failures raised before this point go to the catch block below and become
            // a 500 in serveInternal.
            Result.success(StreamingResponse(writer, contentType, contentLength))
        } catch (e: Exception) {
            Log.w(TAG, "[fetch] STREAM open FAILED totalMs=${System.currentTimeMillis() - tStart} url=…$tag err=${e.message}")
            try { connection?.disconnect() } catch (_: Exception) {}
            Result.failure(e)
        }
    }

    /**
     * InputStream wrapper that mirrors all bytes read from [source] into a temp
     * file, then renames it into the final cache path once the body is complete.
     * Aborted streams (client closed early, source errored mid-read) leave no
     * file behind — partial bodies are never promoted to a usable cache entry.
     */
    private class TeeWritingInputStream(
        private val source: InputStream,
        private val partFile: File,
        private val finalFile: File,
        private val expectedLength: Long,
        private val tagShort: String,
        private val tStart: Long
    ) : InputStream() {
        // OutputStream open may fail if the disk cache dir is unavailable. We
        // never want that to fail the upstream body — just skip writing to
        // disk and still serve the bytes to the player.
        private val out: FileOutputStream? = try {
            // Opening the part file happens in the field initializer; if it fails, out is null and
            // the stream still passes bytes through without caching.
            partFile.parentFile?.mkdirs()
            FileOutputStream(partFile)
        } catch (e: Exception) {
            Log.w(TAG, "[fetch] STREAM tee open failed url=…$tagShort err=${e.message}")
            null
        }
        /**
         * Counts bytes handed to the reader, which finalizeStream compares with expectedLength.
         */
        private var totalRead: Long = 0
        private var reachedEof = false
        /**
         * Guards finalizeStream, which can be reached from both the EOF read and close; only the
         * first call acts.
         */
        private var finalized = false
        private var firstByteAt: Long = 0
        /**
         * Starts false when the part file could not be opened, which alone keeps the stream from
         * being published.
         */
        private var diskWriteOk = out != null

        override fun read(): Int {
            val byte = source.read()
            // End of stream finalizes right away, so the cache entry can appear before the
            // consumer calls close.
            if (byte == -1) {
                reachedEof = true
                finalizeStream()
                return -1
            }
            recordFirstByte()
            // After the first failed disk write, copying stops for the rest of the stream while
            // the player keeps getting bytes.
            if (diskWriteOk) {
                try { out?.write(byte) } catch (e: Exception) { markDiskFailed(e) }
            }
            totalRead++
            return byte
        }

        /**
         * Same EOF, disk-copy and counting rules as the single-byte read. Exceptions from the
         * source are not caught, so a mid-body network error reaches the reader and leaves the
         * stream unfinalized until close.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val n = source.read(b, off, len)
            if (n == -1) {
                reachedEof = true
                finalizeStream()
                return -1
            }
            recordFirstByte()
            if (diskWriteOk) {
                try { out?.write(b, off, n) } catch (e: Exception) { markDiskFailed(e) }
            }
            totalRead += n
            return n
        }

        override fun available(): Int = source.available()

        /**
         * Closing before EOF still finalizes, which in that case usually deletes the part file
         * because the read was incomplete.
         */
        override fun close() {
            try { source.close() } catch (_: Exception) {}
            // If consumer closed without reading to EOF, treat stream as aborted.
            finalizeStream()
        }

        private fun recordFirstByte() {
            if (firstByteAt == 0L) {
                firstByteAt = System.currentTimeMillis()
                Log.d(TAG, "[fetch] STREAM ttfbMs=${firstByteAt - tStart} (first byte) url=…$tagShort")
            }
        }

        private fun markDiskFailed(e: Exception) {
            // Runs its logging and close only once, however many writes fail afterwards.
            if (!diskWriteOk) return
            diskWriteOk = false
            Log.w(TAG, "[fetch] STREAM tee write failed url=…$tagShort err=${e.message}")
            try { out?.close() } catch (_: Exception) {}
        }

        private fun finalizeStream() {
            // Makes finalization idempotent, so the EOF path followed by close does not rename or
            // delete twice.
            if (finalized) return
            finalized = true
            try { out?.flush() } catch (_: Exception) {}
            try { out?.close() } catch (_: Exception) {}

            val tEnd = System.currentTimeMillis()
            val ttfb = if (firstByteAt > 0) firstByteAt - tStart else -1
            val streamingMs = if (firstByteAt > 0) tEnd - firstByteAt else -1

            // The read counts as complete when the source returned -1 or exactly
            // Content-Length bytes were read; it is only published if the byte
            // count also matches a known Content-Length.
            val eofConfirmed = reachedEof
            // Without a known length (expectedLength <= 0) any count passes; with one, the count
            // must match exactly.
            val lengthConfirmed = expectedLength <= 0 || totalRead == expectedLength
            // Example: with a Content-Length of 1000, reading exactly 1000 bytes counts as
            // complete even if the consumer closes before seeing -1. If EOF comes after 900 bytes,
            // the read is complete but fails lengthConfirmed.
            val completeRead = eofConfirmed || (expectedLength > 0 && totalRead == expectedLength)

            // All four must hold: a complete read, no disk failure, a matching length and the part
            // file still on disk.
            val successful = completeRead && diskWriteOk && lengthConfirmed && partFile.exists()
            if (successful) {
                try {
                    finalFile.parentFile?.mkdirs()
                    // An existing final file is deleted first, so the rename can replace an older
                    // entry.
                    if (finalFile.exists()) finalFile.delete()
                    // When rename fails, the body is copied instead and the part file removed; if
                    // the copy also throws, the catch below deletes the part file.
                    if (!partFile.renameTo(finalFile)) {
                        // Fallback when rename fails: copy, then drop the part file.
                        partFile.copyTo(finalFile, overwrite = true)
                        partFile.delete()
                    }
                    Log.d(TAG, "[fetch] STREAM done size=$totalRead ttfbMs=$ttfb streamingMs=$streamingMs totalMs=${tEnd - tStart} eofKind=${if (eofConfirmed) "real" else "byLength"} url=…$tagShort")
                } catch (e: Exception) {
                    Log.w(TAG, "[fetch] STREAM rename failed url=…$tagShort err=${e.message}")
                    partFile.delete()
                }
            } else {
                // Every unsuccessful outcome removes the part file; the branches below only choose
                // the log message.
                partFile.delete()
                if (eofConfirmed && !lengthConfirmed) {
                    Log.w(TAG, "[fetch] STREAM length mismatch read=$totalRead expected=$expectedLength totalMs=${tEnd - tStart} url=…$tagShort (skip cache)")
                } else if (!completeRead) {
                    Log.w(TAG, "[fetch] STREAM aborted bytesRead=$totalRead expected=$expectedLength totalMs=${tEnd - tStart} url=…$tagShort (skip cache)")
                }
            }
        }
    }

    // MARK: - Prefetch (recursive HLS parser)

    /** Prefetch a playlist recursively.
     *  master-m3u8   → fetch master → recurse into variants (depth+1)
     *  variant-m3u8  → fetch variant → init + first N segments → recurse into #EXT-X-MEDIA refs
     *  leaf .ts/.aac → fetch & write (no parse)
     *
     *  Reuses fresh-enough disk cache: only re-fetches if the cached copy is older
     *  than its TTL. Otherwise uses the cached playlist to extract URLs.
     */
    private fun prefetchPlaylistRecursive(url: String, depth: Int) {
        val tag = url.take(80)
        // Anything that is not a playlist is treated as a leaf: fetched once if missing, never
        // parsed.
        if (!isM3U8(url)) {
            // The existence check and the later write are not atomic; concurrent callers are
            // merged by the single-flight fetch instead.
            if (cache.exists(url)) {
                Log.d(TAG, "[prefetch] non-m3u8 already cached url=…$tag")
                return
            }
            val tFetch = System.currentTimeMillis()
            // Non-M3U8 = a leaf media segment. Coalesce with
            // any in-flight fetch for the same URL (player or another prefetch).
            val result = fetchDataCoalesced(url)
            result.getOrNull()?.let { data ->
                cache.write(url, data)
                Log.d(TAG, "[prefetch] non-m3u8 fetched ${System.currentTimeMillis() - tFetch}ms size=${data.size} url=…$tag")
            } ?: Log.w(TAG, "[prefetch] non-m3u8 fetch failed url=…$tag")
            return
        }

        // M3U8 path: fetch master/variant. Coalesced.
        val playlistData = readFreshM3U8OrFetch(url, depth) ?: return

        // A URL that cannot be parsed as a URI ends this branch quietly, because relative entries
        // could not be resolved against it.
        val baseURI = try {
            URI(url)
        } catch (e: Exception) {
            Log.w(TAG, "[prefetch] invalid base URI url=…$tag", e)
            return
        }

        // Both lists come from a single line pass; init and rendition URIs sit inside tag
        // attributes, so they need the separate regex scans below.
        val (variants, segments) = classifyPlaylistEntries(playlistData, baseURI)
        val initSegments = extractInitSegmentURLs(playlistData, baseURI)
        val mediaPlaylists = extractMediaPlaylistURLs(playlistData, baseURI)
        Log.d(TAG, "[prefetch] depth=$depth parsed variants=${variants.size} segments=${segments.size} inits=${initSegments.size} media=${mediaPlaylists.size} url=…$tag")

        // Always prefetch init segments + first N media segments of this playlist.
        for (initURL in initSegments) {
            prefetchSegmentIfNeeded(initURL, "init")
        }
        // Init segments are fetched before media segments because players need them to decode the
        // first media segment.
        for (segment in segments.take(PREFETCH_SEG_LIMIT)) {
            prefetchSegmentIfNeeded(segment, "seg")
        }

        // Recurse only if depth limit allows.
        if (depth >= MAX_PREFETCH_DEPTH) {
            // Example: a master at depth 0 recurses once to depth 1, and the variant at depth 1
            // fetches its inits and first 3 segments, then stops here.
            if (variants.isNotEmpty() || mediaPlaylists.isNotEmpty()) {
                Log.d(TAG, "[prefetch] depth=$depth reached max, skip recurse: variants=${variants.size} media=${mediaPlaylists.size} url=…$tag")
            }
            return
        }

        // First N variants — recursive call, sequentially.
        for (variant in variants.take(PREFETCH_VARIANT_LIMIT)) {
            // Each recursion is wrapped so a failing variant does not prevent the alternate
            // renditions below from being prefetched.
            Log.d(TAG, "[prefetch] depth=$depth → variant url=…${variant.take(80)}")
            try {
                prefetchPlaylistRecursive(variant, depth + 1)
            } catch (e: Exception) {
                Log.w(TAG, "[prefetch] variant recurse failed url=…${variant.take(80)}", e)
            }
        }

        // EXT-X-MEDIA alt-rendition refs — recursive call.
        for (media in mediaPlaylists) {
            // Every rendition playlist is followed, not just the first, each at the next depth.
            Log.d(TAG, "[prefetch] depth=$depth → media playlist url=…${media.take(80)}")
            try {
                prefetchPlaylistRecursive(media, depth + 1)
            } catch (e: Exception) {
                Log.w(TAG, "[prefetch] media recurse failed url=…${media.take(80)}", e)
            }
        }
    }

    /**
     * Skips URLs that are already cached; fetch failures and exceptions are only logged, so one
     * bad segment never aborts the prefetch walk.
     */
    private fun prefetchSegmentIfNeeded(url: String, kind: String) {
        val tag = url.take(80)
        if (cache.exists(url)) {
            Log.d(TAG, "[prefetch] $kind already cached url=…$tag")
            return
        }
        val tStart = System.currentTimeMillis()
        try {
            val result = fetchDataCoalesced(url)
            result.getOrNull()?.let { data ->
                cache.write(url, data)
                Log.d(TAG, "[prefetch] $kind done ${System.currentTimeMillis() - tStart}ms size=${data.size} url=…$tag")
            } ?: Log.w(TAG, "[prefetch] $kind fetch failed url=…$tag")
        } catch (e: Exception) {
            Log.w(TAG, "[prefetch] $kind FAILED url=…$tag", e)
        }
    }

    /** Return the cached playlist body if still within its TTL; otherwise fetch it
     *  upstream and cache it. Returns null if the fetch fails. */
    private fun readFreshM3U8OrFetch(url: String, depth: Int): ByteArray? {
        // Uses the same timestamp rule as serveInternal to decide whether the cached playlist can
        // be parsed instead of fetched again.
        val tag = url.take(80)
        val cachedBytes = cache.read(url)
        if (cachedBytes != null) {
            val meta = m3u8MetaFile(url)
            val cachedAt = if (meta.exists()) meta.readText().toLongOrNull() ?: 0L else 0L
            val nowMs = System.currentTimeMillis()
            val ageMs = nowMs - cachedAt
            val effectiveTTL = m3u8TtlMs(url)
            val ttlKind = if (effectiveTTL == M3U8_VOD_TTL_MS) "VOD" else "LIVE"
            // Unlike the serve path, this range also rejects a negative age, for example a
            // timestamp later than the current clock.
            if (ageMs in 0..effectiveTTL) {
                Log.d(TAG, "[prefetch] m3u8 reuse cache ttl=$ttlKind age=${ageMs}ms depth=$depth url=…$tag")
                return cachedBytes
            }
        }
        // Stale or missing → fetch upstream (coalesced with concurrent callers).
        val tFetch = System.currentTimeMillis()
        // Coalesced with a player request for the same playlist that is fetching at the same
        // moment.
        val result = fetchDataCoalesced(url)
        val data = result.getOrNull() ?: run {
            Log.w(TAG, "[prefetch] m3u8 fetch failed depth=$depth url=…$tag")
            return null
        }
        // The body is stored unrewritten, matching what serveInternal expects to rewrite on a hit.
        cache.write(url, data)
        // Only save meta after the playlist body is actually in the cache, and only for a fetched
        // body: a reused copy keeps its age.
        saveM3U8Meta(url)
        Log.d(TAG, "[prefetch] m3u8 fetched ${System.currentTimeMillis() - tFetch}ms size=${data.size} depth=$depth url=…$tag")
        return data
    }

    /**
     * Single tokenize pass over an .m3u8 body. Walks lines once, returning:
     *  - variants (URIs following `#EXT-X-STREAM-INF`, or URIs that look like .m3u8)
     *  - segments (all other media URIs — leaf .ts / .aac)
     */
    private fun classifyPlaylistEntries(
        playlistData: ByteArray,
        baseURI: URI
    ): Pair<List<String>, List<String>> {
        // Decoded as UTF-8; splitting on newline and trimming also strips any carriage return from
        // CRLF playlists.
        val content = String(playlistData, Charsets.UTF_8)
        val lines = content.split("\n").map { it.trim() }
        val variants = mutableListOf<String>()
        val segments = mutableListOf<String>()
        var nextIsVariant = false
        for (line in lines) {
            if (line.isEmpty()) continue
            // Any tag line sets nextIsVariant, so a different tag between #EXT-X-STREAM-INF and
            // its URI makes that URI count as a segment unless it ends in .m3u8.
            if (line.startsWith("#")) {
                // Only the last tag line before a URI decides whether it follows STREAM-INF.
                nextIsVariant = line.startsWith("#EXT-X-STREAM-INF")
                continue
            }
            val resolved = resolveURL(line, baseURI)
            // A URI is a variant if it follows a STREAM-INF tag or looks like
            // a playlist itself; otherwise it is a leaf segment.
            val isPlaylistExt = isM3U8(resolved)
            // Example: after #EXT-X-STREAM-INF, "low/index.m3u8" is a variant; after #EXTINF,
            // "seg0.ts" is a segment; a bare "sub.m3u8" is a variant through the extension test.
            if (!nextIsVariant && !isPlaylistExt) {
                segments.add(resolved)
            } else {
                variants.add(resolved)
            }
            // Reset after each URI so the STREAM-INF flag applies only to the URI right after it.
            nextIsVariant = false
        }
        return variants to segments
    }

    /** Init segments — `#EXT-X-MAP:URI="x.mp4"`. Not parsed by [classifyPlaylistEntries]. */
    private fun extractInitSegmentURLs(playlistData: ByteArray, baseURI: URI): List<String> {
        // The regex runs over the whole body, so every #EXT-X-MAP in the playlist is returned, in
        // document order.
        val content = String(playlistData, Charsets.UTF_8)
        return EXT_X_MAP_URI_REGEX.findAll(content).mapNotNull { match ->
            val rawURI = match.groupValues.getOrNull(1)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // Empty captures were already dropped above, so only non-empty URIs are resolved here.
            resolveURL(rawURI, baseURI)
        }.toList()
    }

    /** #EXT-X-MEDIA URIs (alternative audio/subtitle renditions). Not parsed by [classifyPlaylistEntries]. */
    private fun extractMediaPlaylistURLs(playlistData: ByteArray, baseURI: URI): List<String> {
        val content = String(playlistData, Charsets.UTF_8)
        return EXT_X_MEDIA_URI_REGEX.findAll(content).mapNotNull { match ->
            val rawURI = match.groupValues.getOrNull(1)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // Renditions whose resolved URL does not look like a playlist are dropped, so no
            // segment URI is ever handed to the recursive walk.
            resolveURL(rawURI, baseURI).takeIf { isM3U8(it) }
        }.toList()
    }

    private fun resolveURL(urlStr: String, baseURI: URI): String {
        // Absolute http(s) URIs are returned unchanged, without normalization.
        if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) return urlStr
        return try {
            baseURI.resolve(urlStr).toString()
        } catch (e: Exception) {
            urlStr
        }
    }

    // MARK: - M3U8 URL Rewriting

    private fun rewriteM3U8(playlistData: ByteArray, baseURL: String): ByteArray {
        // The output keeps the input's line structure; only URI lines and URI="…" attributes
        // change.
        val content = String(playlistData, Charsets.UTF_8)
        // Built from the port in use at call time, so the rewritten playlist always points back at
        // this running server.
        val baseProxyURL = "http://127.0.0.1:$assignedPort/proxy?url="
        val baseURI = try {
            URI(baseURL)
        } catch (e: Exception) {
            Log.w(TAG, "Invalid base URI: $baseURL", e)
            // With an unparseable base URL the playlist is served exactly as it was cached.
            return playlistData
        }

        // Split on newline only, so tag lines keep any trailing carriage return, while URI lines
        // are replaced whole.
        val lines = content.split("\n").toMutableList()
        for (i in lines.indices) {
            val trimmed = lines[i].trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                // Rewrite URI= attributes
                if (lines[i].contains("URI=\"")) {
                    lines[i] = rewriteURIAttribute(lines[i], baseURI, baseProxyURL)
                }
                continue
            }
            // Segment or playlist URI
            val absoluteURL = resolveURL(trimmed, baseURI)
            // The absolute URL is form-encoded so it survives as one query value; NanoHTTPD
            // decodes it back before serveInternal reads url.
            val encoded = URLEncoder.encode(absoluteURL, "UTF-8")
            // The whole line is replaced; this is how segment and variant requests come back
            // through /proxy.
            lines[i] = "$baseProxyURL$encoded"
        }
        return lines.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    private fun rewriteURIAttribute(line: String, baseURI: URI, proxyBase: String): String {
        val uriStart = line.indexOf("URI=\"")
        if (uriStart < 0) return line
        // Skips the five characters of URI=" so the value starts right after the opening quote.
        val valueStart = uriStart + 5
        val valueEnd = line.indexOf("\"", valueStart)
        if (valueEnd < 0) return line
        val originalURI = line.substring(valueStart, valueEnd)
        val absoluteURL = resolveURL(originalURI, baseURI)
        val encoded = URLEncoder.encode(absoluteURL, "UTF-8")
        return line.substring(0, valueStart) + proxyBase + encoded + line.substring(valueEnd)
    }
}
