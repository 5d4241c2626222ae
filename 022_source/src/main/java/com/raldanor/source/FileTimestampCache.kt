/*
 * Caches file modification times by path, with entries expiring after a write timeout and
 * optionally an access timeout. While caching is on, each loaded file's directory is watched, so
 * filesystem events refresh or evict entries. One watch manager per FileSystem is created lazily
 * and shared through a concurrent map, each running a thread that consumes watch keys. close shuts
 * every manager and empties the cache.
 */
package com.raldanor.source

import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.google.common.collect.HashMultimap
import com.google.common.collect.Multimaps
import java.io.File
import java.io.IOException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystem
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class FileTimestampCache(private val writeExpirationSeconds: Int = 2,
                         private val accessExpirationSeconds: Int = writeExpirationSeconds) : FileTimestamp
{

    private val fileSystemEventManagerMap = ConcurrentHashMap<FileSystem, FileSystemEventManager>()
    private val fileCache:LoadingCache<Path,CachedFileInfo> = createFileCache()

    fun exists(file:File): Boolean {
        return getTimestamp(file) != null
    }

    override fun getTimestamp(file:File): Long? {

        // A write expiry of zero bypasses both the cache and the watchers, so each call reads the
        // file directly.
        if (writeExpirationSeconds == 0) {
            return if(file.canRead()) {
                file.lastModified()
            } else {
                null;
            }
        }

        try {
            // A miss runs the loader, which registers a directory watch before reading the
            // timestamp; an ExecutionException from loading yields null.
            val cache: CachedFileInfo? = fileCache.get(file.toPath())
            return cache?.lastModified
        } catch(e: ExecutionException) {
        }

        return null;
    }

    fun stats(): List<String> {
        fileCache.cleanUp()
        return listOf(
                "FileSystems: " + fileSystemEventManagerMap.size,
                "Files      : " + fileCache.size(),
                fileCache.stats().toString()
        )
    }

    fun close() {
        for (manager in fileSystemEventManagerMap.values) {
            manager.close()
        }
        fileCache.invalidateAll()
    }

    private fun getFileSystemEventManager(fileSystem: FileSystem): FileSystemEventManager {
        return fileSystemEventManagerMap.computeIfAbsent(fileSystem) {
            FileSystemEventManager(it, fileCache)
        }
    }

    /**
     * Creates a file cache for {@link CachedFileInfo} instances
     * This cache will limit it's size to a maximum of 1000 instances and will expire cached
     * data that was written <strong>writeExpirationSeconds</strong> ago or last accessed
     * <strong>accessExpirationSeconds</strong> ago
     * @return fileCache
     */
    private fun createFileCache(): LoadingCache<Path,CachedFileInfo> {
        val builder = CacheBuilder.newBuilder().maximumSize(1000)
        // Access expiry is set only when it exceeds the write expiry, and write expiry always
        // applies; for example, the defaults of 2 and 2 give a two-second write expiry alone.
        if (accessExpirationSeconds > writeExpirationSeconds) {
            builder.expireAfterAccess(accessExpirationSeconds.toLong(), TimeUnit.SECONDS)
        }
        builder.expireAfterWrite(writeExpirationSeconds.toLong(), TimeUnit.SECONDS)
        val cache = builder.build(object : CacheLoader<Path, CachedFileInfo>()
        {
            override fun load(path: Path): CachedFileInfo {
                if (writeExpirationSeconds > 0) {

                    try {
                        val fileSystem: FileSystem = path.fileSystem;
                        // A failed registration is ignored, so the timestamp is still cached but
                        // only expiry, not events, will update it.
                        getFileSystemEventManager(fileSystem).register(path);
                    } catch ( e: ClosedWatchServiceException) {
                        // nothing to do.
                    }
                    catch(e:IOException) {
                        // nothing to do.
                    }
                }
                val file = path.toFile();
                return CachedFileInfo(file);
            }
        })
        return cache
    }

    private class CachedFileInfo(val lastModified:Long?)
    {
        /**
         * File.lastModified returns 0 for a missing file or on an I/O error, and that 0 is stored
         * as null so getTimestamp reports the file as absent.
         */
        constructor(file:File) : this(file.lastModified().takeIf { it != 0L })
    }

    /**
     * Watches the filesystem for events (file creation, deletion or modification) and refreshes
     * or removes files in the cache based on the events
     */
    private class FileSystemEventManager(fileSystem: FileSystem,
                                         val fileCache:LoadingCache<Path,CachedFileInfo>)
    {
        /**
         * Maps each watched directory to the cached paths registered under it, so one invalid
         * directory key can evict all of them.
         */
        private val directoryFilesMap = Multimaps.synchronizedSetMultimap(HashMultimap.create<Path, Path>())
        /**
         * Started from the init block once service has been assigned.
         */
        private val thread:Thread = createWatchThread()
        private val service: WatchService = fileSystem.newWatchService()

        /**
         * Property initializers run before this block, so service is assigned before the thread
         * starts reading it.
         */
        init {
            thread.start()
        }

        @Throws(IOException::class)
        fun register(file: Path) {
            val directory: Path = file.parent
            directoryFilesMap.put(directory, file)
            directory.register(
                    service,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY)
        }

        private fun createWatchThread():Thread = object : Thread() {

            override fun run() {
                try {
                    while(true) {
                        // take blocks until a key is signalled and throws
                        // ClosedWatchServiceException once the service is closed, which ends the
                        // loop.
                        val key: WatchKey? = service.take()
                        if (key != null ) {
                            val parent: Path = key.watchable() as Path
                            if (key.isValid) {
                                for (event in key.pollEvents()) {
                                    val relative = event.context() as Path
                                    val p = parent.resolve(relative)
                                    // Only cached paths are refreshed; refresh runs the loader
                                    // again, which re-registers the path and rereads its
                                    // timestamp.
                                    if (fileCache.getIfPresent(p) != null)  {
                                        fileCache.refresh(p)
                                    }
                                }
                                // Without a reset, the service queues no further events for this
                                // directory.
                                key.reset()
                            } else {
                                // An invalid key means the directory is no longer watched, so
                                // every path registered under it is evicted, copied under the
                                // multimap lock.
                                fileCache.invalidateAll(synchronized(directoryFilesMap) { directoryFilesMap.get(parent).toList() })
                            }
                        }
                    }
                }
                catch (e: ClosedWatchServiceException) {
                    // ignore
                }
                catch (e: InterruptedException) {
                    try {
                        service.close();
                    }
                    catch ( e:IOException) {

                    }
                }
            }
        }

        fun close() {
            try {
                service.close()
            }
            catch (e:IOException) {
                e.printStackTrace()
            }
            // The service is closed before the interrupt, so a thread blocked in take normally
            // exits through ClosedWatchServiceException.
            thread.interrupt()
        }

    }
}
