/*
 * Tests FcmTokenRegistrationTask. Startup enqueues both a one-time and a periodic unique work. run
 * executes the worker directly, as WorkManager would, with WorkerParameters carrying a
 * registration cause. An unsynced token is queued to the courier as "fcmTokenRegistration"
 * together with its cause, and the store is switched to SYNCED, so a later run queues nothing
 * more. The one-time options read their backoff delay and policy from storage and fall back to 30
 * s exponential.
 */
package ir.dorravo.notification.tasks

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import ir.dorravo.TestSdk
import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.notification.messaging.fcm.FcmTokenSyncState
import ir.dorravo.utils.common.millis
import ir.dorravo.utils.common.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FcmTokenRegistrationTaskTest {
    /**
     * Read on each use, because the component exists only after TestSdk.start.
     */
    private val core get() = MetrixInternals.getComponent(CoreComponent::class.java)!!

    @Test
    fun initializeSchedulesRegistrationWork() {
        TestSdk.start()
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        for (name in listOf("metrix_fcm_token_registration_one_time", "metrix_fcm_token_registration_periodic")) {
            // Room refuses queries on the main thread.
            val infos = Executors.newSingleThreadExecutor().submit(Callable {
                workManager.getWorkInfosForUniqueWork(name).get()
            }).get()
            // Each name has exactly one work entry.
            assertEquals(name, 1, infos.size)
        }
    }

    @Test
    fun registersAnUnsyncedTokenOnceAndThenSucceeds() {
        val component = TestSdk.start()!!
        val store = component.fcmTokenStore()
        // Forced to UNSYNCED so the next run has a token to send.
        store.state.set(FcmTokenSyncState.UNSYNCED)

        // The initialize run returns retry even though it queues the token and marks it synced.
        assertEquals(Result.retry(), run("initialize"))
        val queued = core.courier().queue.single { it.type == "fcmTokenRegistration" }
        // The queued JSON holds both the stored token and the cause.
        assertTrue(queued.json, queued.json.contains(store.token.get()) && queued.json.contains("initialize"))
        assertEquals(FcmTokenSyncState.SYNCED, store.state.get())

        assertEquals(Result.success(), run("periodic"))
        // A periodic run on the now-synced token reports success and queues no second
        // registration.
        assertEquals(1, core.courier().queue.count { it.type == "fcmTokenRegistration" })
    }

    @Test
    fun failedRegistrationAsksForARetry() {
        TestSdk.start()!!.fcmTokenStore().state.set(FcmTokenSyncState.UNSYNCED)
        // A stored token that is not the JSON the store writes fails the registration.
        RuntimeEnvironment.getApplication().getSharedPreferences("metrix_storage", 0).edit().putString("fcm_token", "t:1").commit()
        assertEquals(Result.retry(), run("initialize"))
    }

    @Test
    fun oneTimeOptionsReadStoredBackoffOrFallBack() {
        TestSdk.start()
        val options = FcmTokenRegistrationTask.OneTimeOptions()
        // With nothing stored: a 30 s delay and an exponential policy.
        assertEquals(30L.seconds(), options.backoffDelay())
        assertEquals(BackoffPolicy.EXPONENTIAL, options.backoffPolicy())

        // Storing 5000 under the delay key makes the options return 5000 ms. The default arguments
        // here do not matter, since both values are set at once.
        core.storage().storedLong("registration_backoff_delay", 0).set(5000)
        core.storage().storedObject("registration_backoff_policy", BackoffPolicy.EXPONENTIAL, BackoffPolicy::class.java)
            .set(BackoffPolicy.LINEAR)
        assertEquals(5000L.millis(), options.backoffDelay())
        assertEquals(BackoffPolicy.LINEAR, options.backoffPolicy())
    }

    /** Runs the worker as WorkManager would, with the given registration cause. */
    private fun run(cause: String): Result {
        val context: Context = RuntimeEnvironment.getApplication()
        val workManager = WorkManagerImpl.getInstance(context)
        // Uses the real WorkManager's executors and database, so the progress and foreground
        // updaters are the ones a scheduled run would get.
        val parameters = WorkerParameters(
            UUID.randomUUID(), Data.Builder().putString(FcmTokenRegistrationTask.DATA_REGISTRATION_CAUSE, cause).build(),
            emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, workManager.configuration.executor,
            workManager.workTaskExecutor, WorkerFactory.getDefaultWorkerFactory(),
            WorkProgressUpdater(workManager.workDatabase, workManager.workTaskExecutor),
            WorkForegroundUpdater(workManager.workDatabase, workManager.processor, workManager.workTaskExecutor)
        )
        // startWork returns a future; get waits up to 10 s and throws TimeoutException if the work
        // has not finished by then.
        return FcmTokenRegistrationTask(context, parameters).startWork().get(10, TimeUnit.SECONDS)
    }
}
