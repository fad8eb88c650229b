// Test plumbing, not a stand-in for any server: lets a test answer the backend's HTTPS calls itself (e.g. its own
// credentials_fetch answer pointing server_urls at IptvPanelStub), so it begins behind the licence check when a
// screen loads credentials on its own. Same 127.0.0.1:443 and certificate as BackendStub: never run both at once.
package stubs

import com.sun.net.httpserver.HttpsServer

object OwnResponder {
    private var server: HttpsServer? = null

    /** Answers every request with [handler] (path, raw query, body) -> (HTTP status, JSON body). */
    @Synchronized
    fun start(handler: (path: String, query: String, body: String) -> Pair<Int, String>) {
        stop()
        server = StubTls.startServer { exchange ->
            val (status, body) = handler(exchange.requestURI.path, exchange.requestURI.rawQuery.orEmpty(), exchange.body())
            exchange.reply(status, body)
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }
}
