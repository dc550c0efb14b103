/*
 * Tests the video cache module's local HLS proxy, prefetch, download and cache limits against an
 * upstream NanoHTTPD server serving fixed files. The master playlist names one variant, whose
 * playlist has an init map and four 2-second segments, and each media file is 100 bytes, which the
 * size checks rely on. The upstream counts requests per path and records raw query strings, so
 * tests can tell a cache hit from a new fetch and check what reached the upstream. tearDown
 * restores the 500 MiB limit, clears the cache and stops the proxy before stopping the host and
 * the upstream.
 */
package expo.modules.videocache

import app.main.startHost
import expo.modules.kotlin.ModuleHost
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ExpoVideoCacheModuleTest {
  /**
   * Segment and init paths in the variant playlist are relative, so they resolve under /v/.
   */
  private val files = mapOf(
    "/master.m3u8" to "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nv/index.m3u8\n",
    "/v/index.m3u8" to "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n" +
      (0..3).joinToString("") { "#EXTINF:2.0,\ns$it.ts\n" } + "#EXT-X-ENDLIST\n",
    "/v/init.mp4" to "i".repeat(100),
  ) + (0..3).associate { "/v/s$it.ts" to "$it".repeat(100) }
  /**
   * One counter per upstream path, incremented before the response is chosen, so 404s count too.
   */
  private val hits = ConcurrentHashMap<String, AtomicInteger>()
  private val queries = ConcurrentHashMap.newKeySet<String>()
  private val upstream = object : NanoHTTPD("127.0.0.1", 0) {
    override fun serve(session: IHTTPSession): Response {
      hits.getOrPut(session.uri) { AtomicInteger() }.incrementAndGet()
      session.queryParameterString?.let { queries.add(it) }
      // Unknown paths answer 404, which the proxy and download tests use as a failing upstream.
      val body = files[session.uri] ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "none")
      return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", body)
    }
  }
  private lateinit var host: ModuleHost
  private lateinit var base: String

  @Before
  fun setUp() {
    upstream.start(5_000, true)
    base = "http://127.0.0.1:${upstream.listeningPort}"
    host = startHost()
  }

  @After
  fun tearDown() {
    // Restored after statsClearAndEvictionPastMaxSize lowers it, and set before clearCache runs.
    host.call("ExpoVideoCache", "setMaxCacheSize", 500L * 1024 * 1024)
    host.call("ExpoVideoCache", "clearCache")
    host.call("ExpoVideoCache", "stopProxy")
    host.destroy()
    upstream.stop()
  }

  private fun call(function: String, vararg args: Any?): Any? =
    host.call("ExpoVideoCache", function, *args).also { assertTrue(it.toString(), it.settled && !it.rejected) }.value

  private fun get(url: String): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    val code = connection.responseCode
    // HttpURLConnection throws on inputStream for error codes, so the error body is read from
    // errorStream instead.
    val stream = if (code < 400) connection.inputStream else connection.errorStream
    return code to stream.use { String(it.readBytes()) }
  }

  /**
   * Form encoding turns '%' and '+' in an upstream URL into escapes that the proxy must undo
   * exactly once.
   */
  private fun encode(url: String) = URLEncoder.encode(url, "UTF-8")

  @Test
  fun proxyServesRewrittenPlaylistsAndCachedSegments() {
    // startProxy answers with the chosen port, which getProxyPort then reports.
    val port = call("startProxy") as Int
    assertEquals(port, call("getProxyPort"))
    assertEquals(true, call("isProxyRunning"))
    val proxy = "http://127.0.0.1:$port"
    assertEquals(200 to "pong", get("$proxy/ping"))

    val (code, playlist) = get("$proxy/proxy?url=${encode("$base/v/index.m3u8")}")
    assertEquals(200, code)
    // Relative URIs, both in the map attribute and on segment lines, are made absolute against the
    // playlist URL, encoded and wrapped in a proxy URL.
    assertTrue(playlist, playlist.contains("URI=\"$proxy/proxy?url=${encode("$base/v/init.mp4")}\""))
    assertTrue(playlist, playlist.lines().contains("$proxy/proxy?url=${encode("$base/v/s0.ts")}"))

    val segment = "$proxy/proxy?url=${encode("$base/v/s0.ts")}"
    assertEquals(200 to files["/v/s0.ts"], get(segment))
    assertEquals(200 to files["/v/s0.ts"], get(segment))
    // Two proxy reads of one segment cost one upstream request, so the second read came from the
    // cache.
    assertEquals(1, hits["/v/s0.ts"]?.get())
    // the upstream URL's own escapes and plus signs reach the upstream unchanged
    assertEquals(200 to files["/v/s1.ts"], get("$proxy/proxy?url=${encode("$base/v/s1.ts?sig=a%2Bb+c")}"))
    // The raw query is compared, so a double decode or a re-encoding would show here.
    assertTrue(queries.toString(), "sig=a%2Bb+c" in queries)

    // No url parameter gives 400, an unknown path gives 404, and a failing upstream gives 500.
    assertEquals(400, get("$proxy/proxy").first)
    assertEquals(404, get("$proxy/other").first)
    assertEquals(500, get("$proxy/proxy?url=${encode("$base/missing.ts")}").first)

    call("stopProxy")
    assertEquals(false, call("isProxyRunning"))
  }

  @Test
  fun prefetchCachesInitAndFirstThreeSegmentsOfFirstVariant() {
    // Prefetch follows the first variant and caches its init file and its first three segments,
    // leaving s3 uncached.
    assertEquals(true, call("prefetch", "$base/master.m3u8"))
    listOf("init.mp4", "s0.ts", "s1.ts", "s2.ts").forEach { assertNotNull(it, call("getCachedFilePath", "$base/v/$it")) }
    assertNull(call("getCachedFilePath", "$base/v/s3.ts"))

    // prefetching again reuses the live playlist while it is fresh and keeps its age
    val variant = "$base/v/index.m3u8"
    // The cached file sits three directories below the cache root, which holds the meta folder.
    val root = File(call("getCachedFilePath", variant) as String).parentFile.parentFile.parentFile
    // A playlist's meta file holds the time it was fetched, as milliseconds in text.
    val meta = File(root, "meta/m3u8_${DiskCache.cacheKey(variant)}")
    val fourMinutesAgo = (System.currentTimeMillis() - 4 * 60_000).toString()
    // Backdating the fetch time by four minutes still leaves the playlist fresh for the next
    // prefetch.
    meta.writeText(fourMinutesAgo)
    assertEquals(true, call("prefetch", "$base/master.m3u8"))
    // The variant playlist was fetched only once in all, and its stored time was not rewritten.
    assertEquals(1, hits["/v/index.m3u8"]?.get())
    assertEquals(fourMinutesAgo, meta.readText())
  }

  @Test
  fun downloadToCacheGivesTheCachedPath() {
    val url = "$base/v/s1.ts"
    assertNull(call("getCachedFilePath", url))
    val path = call("downloadToCache", url) as String
    assertEquals(files["/v/s1.ts"], File(path).readText())
    assertEquals(path, call("getCachedFilePath", url))
    // An upstream 404 resolves to null.
    assertNull(call("downloadToCache", "$base/missing.ts"))
  }

  @Test
  fun statsClearAndEvictionPastMaxSize() {
    call("downloadToCache", "$base/v/init.mp4")
    call("downloadToCache", "$base/v/s0.ts")
    // Two 100-byte files give 200 bytes.
    assertEquals(mapOf<String, Any>("totalSize" to 200L, "fileCount" to 2), call("getCacheStats"))
    call("clearCache")
    assertEquals(mapOf<String, Any>("totalSize" to 0L, "fileCount" to 0), call("getCacheStats"))

    // A 250-byte limit holds two of the three 100-byte segments downloaded below.
    call("setMaxCacheSize", 250)
    (0..2).forEach {
      call("downloadToCache", "$base/v/s$it.ts")
      // The pause gives each file a later time, so s0 is the oldest.
      Thread.sleep(20)
    }
    val deadline = System.currentTimeMillis() + 5_000
    // Eviction may finish after the download returns, so the loop polls for up to 5 s.
    while (call("getCachedFilePath", "$base/v/s0.ts") != null && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertNull(call("getCachedFilePath", "$base/v/s0.ts"))
    assertNotNull(call("getCachedFilePath", "$base/v/s1.ts"))
    // Only the oldest file is evicted, and the two newer ones stay.
    assertNotNull(call("getCachedFilePath", "$base/v/s2.ts"))
  }
}
