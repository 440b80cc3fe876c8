/*
 * Runs the SDK's start when Android creates this content provider, which happens before
 * Application.onCreate. It sets up WorkManager and registers the core and lifecycle components so
 * initializers can look them up. It then creates each listed module initializer by reflection,
 * pre-initializes all of them and post-initializes only those that succeeded. Last, it releases
 * the tasks queued with waitForPostInit. The provider answers no queries or writes.
 */
package ir.dorravo.internal.init

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import androidx.work.Configuration
import androidx.work.WorkManager
import ir.dorravo.di.CoreComponent
import ir.dorravo.di.CoreComponentImpl
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.log.Mlog
import ir.dorravo.lifecycle.di.LifecycleComponent
import ir.dorravo.lifecycle.di.LifecycleComponentImpl

/**
 * The SDK's start, declared in the manifest, so Android creates it when the app starts. It
 * registers the Core and Lifecycle components, then pre- and post-initializes every module found
 * in the app.
 */
class MetrixInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Without a context nothing can start; returning false reports that the provider did not
        // load.
        val context = context?.applicationContext ?: return false
        try {
            // WorkManager throws IllegalStateException when it is already initialized; that case
            // is only logged and the existing instance stays in use.
            WorkManager.initialize(context, Configuration.Builder().build())
        } catch (e: IllegalStateException) {
            Mlog.debug("Init", "WorkManager was already initialized")
        }
        val core = CoreComponentImpl(context)
        MetrixInternals.registerComponent("Core", CoreComponent::class.java, core)
        // Registered before any initializer runs, since initializers look these components up by
        // type in MetrixInternals.
        MetrixInternals.registerComponent("Lifecycle", LifecycleComponent::class.java, LifecycleComponentImpl(context))

        val initializers = MODULE_INITIALIZERS.mapNotNull { className ->
            try {
                // Needs a no-argument constructor. Only ClassNotFoundException is caught, so a
                // module class missing from the app is dropped from the list.
                Class.forName(className).getDeclaredConstructor().newInstance() as MetrixComponentInitializer
            } catch (e: ClassNotFoundException) {
                null
            }
        }
        // Keeps only the initializers whose preInitialize returned without throwing. A failure is
        // logged and leaves that module out of postInitialize.
        val preInitialized = initializers.filter { initializer ->
            try {
                initializer.preInitialize(context)
                Mlog.info("Init", "Pre-initialized", "Module" to initializer.javaClass.simpleName)
                true
            } catch (e: Exception) {
                Mlog.error("Init", "Initializing module failed", e, "Module" to initializer.javaClass.simpleName)
                false
            }
        }
        // Starts only after the whole pre-initialize pass. A post-initialize failure is logged and
        // the remaining modules still run.
        preInitialized.forEach { initializer ->
            try {
                initializer.postInitialize(context)
                Mlog.info("Init", "Post-initialized", "Module" to initializer.javaClass.simpleName)
            } catch (e: Exception) {
                Mlog.error("Init", "Post-initializing module failed", e, "Module" to initializer.javaClass.simpleName)
            }
        }
        // Reached even when some modules failed, so every task waiting for post-init is handed to
        // the cpu executor at this point.
        core.lifecycle().postInitComplete()
        return true
    }

    /**
     * The provider only serves as a start hook: queries and type lookups return null and writes
     * change nothing.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /** The modules' initializers; a module left out of the app is skipped. */
        private val MODULE_INITIALIZERS = listOf("ir.dorravo.notification.NotificationInitializer")
    }
}
