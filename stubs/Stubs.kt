// Starts the stand-ins for the servers this repo doesn't hold: the app server (AppServer) and the
// price site (PriceSite). `main` runs them alone for a person; tests and the launcher call
// startOnce() in-process.
package stubs

object Stubs {
    private var started = false

    /** Starts both stand-ins once per JVM on free ports (the app's settings point at them). */
    @Synchronized
    fun startOnce() {
        if (started) return
        AppServer.start(0)
        PriceSite.start(0)
        started = true
    }
}

fun main() {
    val app = AppServer.start(System.getProperty("stub.appserver.port", "8787").toInt())
    val site = PriceSite.start(System.getProperty("stub.torob.port", "8788").toInt())
    println("app server stand-in: $app")
    println("price site stand-in: $site (hosts: ${System.getProperty("stub.webview.hosts")})")
    Thread.currentThread().join()
}
