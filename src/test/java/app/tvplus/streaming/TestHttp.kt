/*
 * Builds Ktor clients on MockEngine so tests answer every request themselves, with JSON content
 * negotiation through the app's JsonParser. credentialsResponder is one such client: it answers
 * the credentials request that Credentials.loadFromDatabase makes through TrialRequestService.
 */
package app.tvplus.streaming

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json

/** A client whose every request is answered by the test's own [handler], set up like NetworkModule's. */
fun testClient(handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) =
    HttpClient(MockEngine(handler)) { install(ContentNegotiation) { json(JsonParser) } }

/**
 * The content type header is what lets ContentNegotiation decode the body.
 */
fun MockRequestHandleScope.respondJson(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
    respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))

/** The test's own answer to credentials_fetch: grants the given server list. */
fun credentialsResponder(serverUrls: String) = testClient { request ->
    if (request.url.encodedPath.contains("credentials_fetch")) {
        // encodeToString turns the server list into a quoted JSON string. Comma-separated
        // addresses give more than one server.
        respondJson("""{"username":"demo","password":"secret","server_urls":${JsonParser.encodeToString(serverUrls)}}""")
    } else respondJson("""{"success":false,"message":"not here"}""", HttpStatusCode.NotFound)
}
