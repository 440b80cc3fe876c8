/*
 * Reads this app's own version code and manifest meta-data through PackageManager; ManifestReader
 * looks up boolean flags in that meta-data.
 */
package ir.dorravo.utils.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

/** Reads this app's own package information. */
class ApplicationInfoHelper(private val context: Context) {

    fun getApplicationVersionCode(): Long? = try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // From Android 9 the long version code is read; before that, the int versionCode is
        // widened. Only a failed package lookup gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    fun getManifestMetaData(): Bundle? =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
}

/** Reads the meta-data entries of the app's manifest. */
class ManifestReader(private val applicationInfoHelper: ApplicationInfoHelper) {
    /**
     * Missing meta-data, or a missing key, gives the default.
     */
    fun readBoolean(key: String, default: Boolean): Boolean =
        applicationInfoHelper.getManifestMetaData()?.getBoolean(key, default) ?: default
}
