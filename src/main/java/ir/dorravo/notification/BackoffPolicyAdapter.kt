package ir.dorravo.notification

import androidx.work.BackoffPolicy
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/** Reads and writes a BackoffPolicy by its name. */
internal class BackoffPolicyAdapter {
    @ToJson
    fun toJson(policy: BackoffPolicy): String = policy.name

    @FromJson
    fun fromJson(name: String): BackoffPolicy = BackoffPolicy.valueOf(name)
}
