/*
 * Checks baseModule end to end with Ktor's test engine: each test builds an app with env, release,
 * a filtered password field and a context lambda copying the X-User header, then sends requests
 * and asserts on responses and on JSON log lines captured from standard output. One test covers
 * path handling, body masking and context fields; the other covers localized error bodies and
 * their log records.
 */
package kr.fennevio.default_.configuration.ktor

import io.ktor.application.call
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.request.receive
import io.ktor.response.respond
import io.ktor.routing.get
import io.ktor.routing.post
import io.ktor.routing.routing
import io.ktor.server.testing.TestApplicationEngine
import io.ktor.server.testing.handleRequest
import io.ktor.server.testing.setBody
import io.ktor.server.testing.withTestApplication
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kr.fennevio.common.apiserver.enumuration.Environment
import kr.fennevio.common.apiserver.exception.ApiException
import org.junit.Assert.assertEquals
import org.junit.Test

class BaseModuleTest {
    /**
     * Redirects System.out when each test instance is created, so JLog's println output lands in
     * this buffer; autoflush makes it readable at once.
     */
    private val output = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }

    private fun service(test: TestApplicationEngine.() -> Unit) = withTestApplication({
        baseModule(Environment.LOCAL, "1.0.0", listOf("password")) {
            mapOf("user" to (call.request.headers["X-User"] ?: ""))
        }
        routing {
            post("/echo") { call.respond(call.receive<Map<String, Any?>>()) }
            get("/denied") { throw ApiException(403, "DENIED", "거부", "Denied") }
            get("/crash") { throw Exception("crashed") }
            get("/down") { call.respond(HttpStatusCode.InternalServerError) }
        }
    }, test)

    /**
     * single throws unless exactly one captured line contains every text, so it doubles as an
     * assertion.
     */
    private fun logLine(vararg texts: String) = output.toString().lines().single { texts.all(it::contains) }

    private fun TestApplicationEngine.answer(path: String, language: String? = null) =
        handleRequest(HttpMethod.Get, path) { language?.let { addHeader("Accept-Language", it) } }
            .response.let { "${it.status()?.value} ${it.content}" }

    @Test
    fun `logs a call with its context and filtered body`() = service {
        val body = """{"name":"kim","password":"1234"}"""
        // The double and trailing slashes still reach /echo, and the path is logged as sent.
        val call = handleRequest(HttpMethod.Post, "//echo/") {
            addHeader("Content-Type", "application/json")
            addHeader("X-User", "lee")
            setBody(body)
        }
        assertEquals(body, call.response.content)
        val context = """"env":"LOCAL","release":"1.0.0","user":"lee","body":{"name":"kim","password":"****"}"""
        logLine("POST //echo/ 200", context)
    }

    @Test
    fun `answers failures with a localized body`() = service {
        // Without Accept-Language the Korean text is chosen; en-US below gets English.
        assertEquals("""403 {"code":"DENIED","message":"거부"}""", answer("/denied"))
        logLine(""""message":"ApiException"""", """"code":"DENIED"""")
        assertEquals("""500 {"code":"UNKNOWN","message":"An unknown error occurred."}""", answer("/crash", "en-US"))
        logLine(""""logger":"ErrorLogger","level":"ERROR"""", """"message":"crashed"""")
        // A handler that only responds 500 still gets the UNKNOWN body.
        assertEquals("""500 {"code":"UNKNOWN","message":"알 수 없는 오류입니다."}""", answer("/down"))
    }
}
