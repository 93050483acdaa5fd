/*
 * Wraps Sentry error reporting behind one gate: each entry point returns early unless the DSN is
 * non-blank. init configures the SDK that setUser, capture and breadcrumb then report through.
 */
package com.jalvolix.torob.observability

import android.content.Context
import android.util.Log
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User

object Crash {
    val dsn: String
        get() = "https://PUBLIC_KEY@o0.ingest.sentry.io/0"

    val enabled: Boolean get() = dsn.isNotBlank()

    fun init(context: Context) {
        if (!enabled) return
        Log.i("SentryTest", "Initializing Sentry")
        // Sets up the client with default PII off, ANR detection on, no user-interaction
        // breadcrumbs, and one trace in ten sampled.
        SentryAndroid.init(context) { options ->
            options.dsn = dsn
            options.environment = "production"
            options.release = "ir.jalvolix.app@0.0.11+11"
            options.isSendDefaultPii = false
            options.isAnrEnabled = true
            options.isEnableUserInteractionBreadcrumbs = false
            options.tracesSampleRate = 0.1
        }
    }

    fun setUser(userId: Long?) {
        if (!enabled) return
        if (userId == null) {
            Sentry.setUser(null)
        } else {
            Sentry.setUser(User().also { it.id = userId.toString() })
        }
    }

    fun capture(t: Throwable, tags: Map<String, String> = emptyMap()) {
        if (!enabled) return
        // Tags are set on a temporary scope, so they attach only to this exception and not to
        // later events.
        Sentry.withScope { scope ->
            for ((k, v) in tags) scope.setTag(k, v)
            Sentry.captureException(t)
        }
    }

    fun test(message: String = "Sentry Test Error from Android User App") {
        // Tags the event test=true, and, like capture, it sends nothing when reporting is
        // disabled.
        capture(RuntimeException(message), mapOf("test" to "true"))
    }

    fun breadcrumb(message: String, category: String = "app") {
        if (!enabled) return
        Sentry.addBreadcrumb(message, category)
    }
}
