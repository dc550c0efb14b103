package expo.modules.videocache

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * LRU disk cache with size limit.
 * Stores files as <cacheRoot>/video-cache/data/<prefix>/<key>,
 * where the prefix is the first 2 hex chars of the cache key.
 */
class DiskCache(cacheRoot: File, @Volatile var maxSize: Long = 500L * 1024 * 1024) {

    val videoCacheRoot: File
    private val dataDir: File
    private val metaDir: File
    /**
     * A single thread runs eviction passes one at a time, after write() has already returned.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    init {
        videoCacheRoot = File(cacheRoot, "video-cache").also { it.mkdirs() }
        dataDir = File(videoCacheRoot, "data").also { it.mkdirs() }
        metaDir = File(videoCacheRoot, "meta").also { it.mkdirs() }
    }

    companion object {
        fun cacheKey(url: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(url.toByteArray(Charsets.UTF_8))
            // "%02x" keeps leading zeros, so the 32-byte digest always yields 64 hex chars, e.g.
            // byte 0x0a becomes "0a".
            return hash.joinToString("") { "%02x".format(it) }
        }
    }

    /** Get the expected file for a cached URL (may not exist). */
    fun dataFile(url: String): File {
        val key = cacheKey(url)
        val prefix = key.take(2)
        val dir = File(dataDir, prefix)
        // This runs on lookups too, so exists() and filePath() can create an empty prefix
        // directory.
        dir.mkdirs()
        return File(dir, key)
    }

    /** Check if a URL is cached. */
    fun exists(url: String): Boolean = dataFile(url).exists()

    /** Get the cached file path string, or null. */
    fun filePath(url: String): String? {
        val file = dataFile(url)
        return if (file.exists()) file.absolutePath else null
    }

    /** Read cached bytes for a URL, or null if missing. */
    fun read(url: String): ByteArray? {
        val file = dataFile(url)
        if (!file.exists()) return null
        // Reading refreshes the timestamp, moving this entry later in eviction order.
        touchAccessTime(url)
        return file.readBytes()
    }

    /** Write data to cache. */
    fun write(url: String, data: ByteArray) {
        val file = dataFile(url)
        file.writeBytes(data)
        touchAccessTime(url)
        executor.submit { evictIfNeeded() }
    }

    /** Get cache size stats. */
    fun stats(): Pair<Long, Int> {
        var totalSize = 0L
        var totalEntries = 0
        dataDir.walkTopDown().filter { it.isFile }.forEach { file ->
            totalSize += file.length()
            totalEntries++
        }
        return totalSize to totalEntries
    }

    /** Clear all cached files. */
    fun clearAll() {
        dataDir.deleteRecursively()
        metaDir.deleteRecursively()
        dataDir.mkdirs()
        // metaFile() never creates metaDir, so it must exist again before touchAccessTime writes
        // into it.
        metaDir.mkdirs()
    }

    private fun touchAccessTime(url: String) {
        val metaFile = metaFile(url)
        metaFile.writeText(System.currentTimeMillis().toString())
    }

    private fun metaFile(url: String): File {
        val key = cacheKey(url)
        return File(metaDir, key)
    }

    private fun evictIfNeeded() {
        data class Entry(val file: File, val size: Long, val accessTime: Long)

        val entries = mutableListOf<Entry>()
        var totalSize = 0L
        dataDir.walkTopDown().filter { it.isFile }.forEach { file ->
            val size = file.length()
            totalSize += size
            // Data files are named by their cache key, so the metadata file with the same name
            // holds that entry's access time.
            val meta = File(metaDir, file.name)
            // A missing or unreadable timestamp counts as 0, so such entries sort first and are
            // evicted before any timed entry.
            val lastAccessed = if (meta.exists()) meta.readText().toLongOrNull() ?: 0L else 0L
            entries.add(Entry(file, size, lastAccessed))
        }

        if (totalSize <= maxSize) return

        // Sort by last accessed (oldest first)
        entries.sortBy { it.accessTime }

        for (entry in entries) {
            if (totalSize <= maxSize) break
            entry.file.delete()
            File(metaDir, entry.file.name).delete()
            totalSize -= entry.size
        }
    }
}
