/*
 * Stand-in for the Firebase client's app object (Firebase Cloud Messaging is a push service
 * that cannot run here). It keeps the options the app was initialized with.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context, val options: FirebaseOptions) {
    companion object {
        @Volatile
        private var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp =
            FirebaseApp(context.applicationContext, options).also { instance = it }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            instance ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process")
    }
}

/** Stand-in for the Firebase client's options: the values of the app's google-services.json. */
class FirebaseOptions private constructor(
    val apiKey: String,
    val applicationId: String,
    val gcmSenderId: String?,
    val projectId: String?
) {
    class Builder {
        private var apiKey: String? = null
        private var applicationId: String? = null
        private var gcmSenderId: String? = null
        private var projectId: String? = null

        fun setApiKey(apiKey: String) = apply { this.apiKey = apiKey }
        fun setApplicationId(applicationId: String) = apply { this.applicationId = applicationId }
        fun setGcmSenderId(gcmSenderId: String?) = apply { this.gcmSenderId = gcmSenderId }
        fun setProjectId(projectId: String?) = apply { this.projectId = projectId }

        fun build() = FirebaseOptions(
            requireNotNull(apiKey) { "ApiKey must be set." },
            requireNotNull(applicationId) { "ApplicationId must be set." },
            gcmSenderId,
            projectId
        )
    }
}
