package ir.dorravo.notification.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import io.reactivex.Completable
import io.reactivex.Observable
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.internal.NotificationSchedulers
import ir.dorravo.utils.common.Time
import ir.dorravo.utils.common.days
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

internal class FileDownloader(private val context: Context, private val httpUtils: HttpUtils) {

    fun loadImageFromCache(url: String): Drawable {
        val imagePath = getCachedFile(url, "images") ?: throw FileDownloaderException("Failed to retrieve cached image")
        return Drawable.createFromPath(imagePath)
            ?: throw FileDownloaderException("Failed to create drawable from cached image")
    }

    fun downloadFileAndCache(url: String, route: String = "files") {
        val stream: InputStream = httpUtils.requestBlockingStream(url)
        val buffer = ByteArray(1024) // Adjust the buffer size as needed
        var bytesRead = stream.read(buffer)

        val directory = File(context.cacheDir, "/$route/")
        if (!directory.exists()) {
            directory.mkdir()
        }

        // The name depends only on route and url.hashCode(), e.g. route "images" gives
        // cacheDir/images/file<hash>, which is the path getCachedFile checks.
        val targetFile = File(context.cacheDir, "/$route/file${url.hashCode()}")
        // An existing entry is never refreshed here; only purgeOutdatedCache removes it.
        if (targetFile.exists()) {
            stream.close()
            return
        }
        // Bytes go to a uniquely suffixed temp file first, so the target file only appears once
        // fully written and parallel downloads of one URL use separate temp files.
        val tempFile = File(context.cacheDir, "/$route/tmp${url.hashCode()}-${IdGenerator.generateId(5)}")
        val fileOutputStream = FileOutputStream(tempFile)
        try {
            while (bytesRead != -1) {
                fileOutputStream.write(buffer, 0, bytesRead)
                bytesRead = stream.read(buffer)
            }
            fileOutputStream.flush()
        } catch (e: IOException) {
            tempFile.delete()
            throw e
        } finally {
            fileOutputStream.close()
            stream.close()
        }

        // commit the temp file
        tempFile.copyTo(targetFile, overwrite = true)

        Mlog.trace("Utils", "FileDownloader: File is cached", "Url" to url, "route" to route)

        // clean the temp file
        try {
            tempFile.delete()
        } catch (e: Exception) {
            Mlog.warn("Utils", e)
        }
    }

    fun downloadImageAndCache(url: String) {
        downloadFileAndCache(url, "images")
    }

    fun downloadSoundAndCache(url: String) {
        downloadFileAndCache(url, "sounds")
    }

    /**
     * Returns the absolute path, or null when nothing is cached for this url under route.
     */
    fun getCachedFile(url: String, route: String = "files"): String? {
        val targetFile = File(context.cacheDir, "/$route/file${url.hashCode()}")
        return if (targetFile.exists()) {
            targetFile.absolutePath
        } else {
            null
        }
    }

    /**
     * this function cache given image if does not already exists in cache and return saved Bitmap,
     * note that this method will hang thread when image is not cached,
     * this method will throw an exception if save file failed to retrieve
     * */

    fun getImage(url: String): Bitmap {
        if (getCachedFile(url, "images") == null) {
            Mlog.trace("Utils", "FileDownloader: Cache was null. Downloading to cache", "Url" to url)
            downloadImageAndCache(url)
        }

        // Checked again because the download may not have produced the file.
        val imageFileAddress = getCachedFile(url, "images")
            ?: throw FileDownloaderException("Failed to retrieve saved image")

        // decodeFile returns null for data that is not a decodable image.
        return BitmapFactory.decodeFile(imageFileAddress)?:
            throw FileDownloaderException("Failed to decode image into a bitmap")
    }

    /**
     * this function cache given sound if does not already exists in cache and return the path of the saved file,
     * note that this method will hang thread when sound is not cached
     * */

    fun getSound(url: String): String? {
        if (getCachedFile(url, "sounds") == null) {
            Mlog.trace("Utils", "FileDownloader: Cache was null. Downloading to cache", "Url" to url)
            downloadSoundAndCache(url)
        }

        // Download exceptions propagate; null only if the file is still absent.
        return getCachedFile(url, "sounds")
    }

    fun downloadImage(
        url: String,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        val stream = httpUtils.requestBlockingStream(url)
        return stream.use { decodeSampledBitmapFromStream(it, reqWidth, reqHeight) }
    }

    fun downloadImage(
        url: String
    ): Bitmap? {
        val stream = httpUtils.requestBlockingStream(url)
        val img = BitmapFactory.decodeStream(stream)
        stream.close()
        return img
    }

    /**
     * Lazy until subscribed. Deletes files whose lastModified is older than expirationTime
     * (default 7 days); a missing directory lists as empty, and failed deletes do not fail the
     * Completable.
     */
    fun purgeOutdatedCache(
        expirationTime: Time = 7L.days()
    ): Completable = Observable.fromIterable(
        listOf(
            File(context.cacheDir, "/images/"),
            File(context.cacheDir, "/sounds/"),
            File(context.cacheDir, "/files/")
        )
    )
        .flatMapCompletable { directory ->
            Observable.fromIterable(
                directory
                    .listFiles()
                    .orEmpty()
                    .asList()
            )
                .filter { file -> System.currentTimeMillis() - file.lastModified() > expirationTime.toMillis() }
                .map { oldFile -> oldFile.delete() }
                .all { status -> status }
                .ignoreElement()
        }
        .subscribeOn(NotificationSchedulers.scheduler)

    class FileDownloaderException(message: String, cause: Throwable? = null) : Exception(message, cause)

    companion object {
        // Returns a power of two, at least 1, that keeps both sides at or above the request.
        // Example: 4000x3000 with request 1000x750 gives halves 2000x1500; 1 passes, 2 gives
        // 1000x750, which is not larger, so 2 is returned.
        fun calculateInSampleSize(
            options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int
        ): Int {
            // Raw height and width of image
            val (height: Int, width: Int) = options.run { outHeight to outWidth }
            var inSampleSize = 1

            if (height > reqHeight || width > reqWidth) {

                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        fun decodeSampledBitmapFromStream(
            stream: InputStream,
            reqWidth: Int, reqHeight: Int
        ): Bitmap? {
            // The stream can only be read once, so both decoding passes use its bytes
            val bytes = stream.readBytes()

            // First decode with inJustDecodeBounds=true to check dimensions
            return BitmapFactory.Options().run {
                inJustDecodeBounds = true
                // With inJustDecodeBounds set, this only fills outWidth and outHeight and returns
                // null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)

                // Calculate inSampleSize
                inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)
                // Decode bitmap with inSampleSize set
                inJustDecodeBounds = false

                // Null if the bytes are not a decodable image.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
            }
        }
    }
}
