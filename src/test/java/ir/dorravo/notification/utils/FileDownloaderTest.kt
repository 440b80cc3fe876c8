/*
 * Tests the file downloader against a local JDK HttpServer on a free port of 127.0.0.1. Every
 * handler counts its requests in fetches, which tells a cache hit from a network fetch. Paths must
 * be registered with serve before server.start(), and tearDown stops the server after each test.
 * One test checks that images and sounds are fetched once and then read from the cache. The other
 * checks that purgeOutdatedCache deletes only files older than the expiry.
 */
package ir.dorravo.notification.utils

import android.graphics.Bitmap
import com.sun.net.httpserver.HttpServer
import ir.dorravo.TestSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class FileDownloaderTest {
    private val fetches = AtomicInteger()
    /**
     * Port 0 makes the OS pick a free port, which base reads back after binding; a backlog of 0
     * takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Each request bumps fetches before replying 200 with the full body length.
     */
    private fun serve(path: String, body: ByteArray) = server.createContext(path) { exchange ->
        fetches.incrementAndGet()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun filesAreFetchedOnceAndReadBackFromTheCache() {
        // A real 3 by 2 PNG is encoded so that getImage has something to decode and can report the
        // size.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        serve("/i.png", png)
        serve("/s.ogg", byteArrayOf(1, 2, 3))
        server.start()
        val downloader = TestSdk.start()!!.fileDownloader()

        // Two rounds over two files give fetches 2 only if the second round comes from the cache:
        // one image plus one sound, not four fetches.
        repeat(2) {
            val image = downloader.getImage("$base/i.png")
            assertEquals(3 to 2, image.width to image.height)
            assertEquals(listOf<Byte>(1, 2, 3), File(downloader.getSound("$base/s.ogg")!!).readBytes().toList())
        }
        assertEquals(2, fetches.get())
    }

    @Test
    fun purgeRemovesOnlyFilesOlderThanTheExpiry() {
        // The context "/" matches every path, so old and new both get the same one byte.
        serve("/", byteArrayOf(7))
        server.start()
        val downloader = TestSdk.start()!!.fileDownloader()
        val files = listOf("old", "new").map {
            downloader.downloadFileAndCache("$base/$it")
            File(downloader.getCachedFile("$base/$it")!!)
        }
        // The 8-day file must go and the 6-day file must stay, so the test only passes with an
        // expiry between those two ages; modification time stands for a file's age.
        files[0].setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        files[1].setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6))

        // Waits up to 10 seconds for the purge to complete before the files are checked.
        downloader.purgeOutdatedCache().blockingAwait(10, TimeUnit.SECONDS)

        assertFalse(files[0].exists())
        assertTrue(files[1].exists())
    }
}
