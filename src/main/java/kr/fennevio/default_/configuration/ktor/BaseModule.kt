/*
 * Sets up the application's shared request pipeline: log context, forwarded-header handling, path
 * normalization, request logging and automatic HEAD replies are installed first, then JSON
 * handling and error pages. One Jackson mapper serves three uses: request and response bodies,
 * content negotiation, and turning an API exception into a log context map. Error pages map
 * failures to localized error bodies. Each error handler picks Korean or English from the
 * Accept-Language header.
 */
package kr.fennevio.default_.configuration.ktor

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.convertValue
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.application.Application
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.features.AutoHeadResponse
import io.ktor.features.ContentNegotiation
import io.ktor.features.StatusPages
import io.ktor.features.XForwardedHeaderSupport
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.request.acceptLanguage
import io.ktor.response.respond
import io.ktor.util.pipeline.PipelineContext
import java.util.Locale
import kr.fennevio.common.apiserver.enumuration.Environment
import kr.fennevio.common.apiserver.exception.ApiException
import kr.fennevio.common.apiserver.exception.UnknownException
import kr.fennevio.logger.JLog
import kr.fennevio.logger.integration.KtorLogContextFeature
import kr.fennevio.logger.model.Level
import kr.fennevio.server.ktor.converter.JacksonConverter
import kr.fennevio.server.ktor.feature.PathNormalizeFeature
import kr.fennevio.server.ktor.feature.RequestLogFeature
import kr.fennevio.server.ktor.setJsonBodyMapper

/**
 * Install default ktor features
 *
 * @param serviceEnv serviceEnv
 * @param version release
 * @param filterParameters logging filter param list
 * @param jackson [ObjectMapper] to install
 * @param logContext function class get log context
 */
fun Application.baseModule(
    serviceEnv: Environment,
    version: String,
    filterParameters: List<String> = listOf(),
    jackson: ObjectMapper = jacksonObjectMapper(),
    logContext: PipelineContext<Unit, ApplicationCall>.() -> Map<String, String> = { mapOf() }
) {
    // Both exception handlers below write to this named logger.
    val errorLogger = JLog.get("ErrorLogger")

    install(KtorLogContextFeature.Feature)
    install(XForwardedHeaderSupport)
    install(PathNormalizeFeature.Feature)
    install(RequestLogFeature.Feature) {
        this.serviceEnv = serviceEnv
        this.release = version
        this.filterParameters = filterParameters
        // Adapts the caller's map-returning function into the feature's callback by copying each
        // entry into the target it receives.
        this.logContext = { logContext().forEach { (key, value) -> it[key] = value } }
    }
    install(AutoHeadResponse)

    // The same mapper is passed to ContentNegotiation below, so request and response JSON use the
    // same settings.
    setJsonBodyMapper(jackson)
    @Suppress("EXPERIMENTAL_API_USAGE")
    install(ContentNegotiation) {
        register(ContentType.Application.Json, JacksonConverter(jackson))
    }

    install(StatusPages) {
        // Covers 500 responses produced without a thrown exception, answering with a generic
        // unknown-error body.
        status(HttpStatusCode.InternalServerError) {
            // The != false check also treats a missing header (null) as Korean. For example,
            // "en-US" gives ENGLISH, while "ko-KR" or no header gives KOREA.
            val locale = if (context.request.acceptLanguage()?.contains("KR", ignoreCase = true) != false) {
                Locale.KOREA
            } else {
                Locale.ENGLISH
            }

            val apiResponse = UnknownException(Exception()).toResponse(locale)
            call.respond(HttpStatusCode.InternalServerError, apiResponse)
        }

        // StatusPages chooses the most specific registered exception type, so ApiException goes to
        // its own handler below whatever the order here.
        exception<Throwable> { cause ->
            val locale = if (context.request.acceptLanguage()?.contains("KR", ignoreCase = true) != false) {
                Locale.KOREA
            } else {
                Locale.ENGLISH
            }

            // Any other throwable is wrapped, and the wrapper supplies both the logged message and
            // the HTTP status.
            val wrapped = UnknownException(cause, cause.message)

            errorLogger.sLog(
                Level.ERROR,
                wrapped.message ?: cause.javaClass.simpleName,
                wrapped
            )

            val apiResponse = wrapped.toResponse(locale)

            call.respond(HttpStatusCode.fromValue(wrapped.httpStatus), apiResponse)
        }

        exception<ApiException> { cause ->
            val locale = if (context.request.acceptLanguage()?.contains("KR", ignoreCase = true) != false) {
                Locale.KOREA
            } else {
                Locale.ENGLISH
            }

            // The exception's properties are serialized into a map for the log context. The
            // "cause" key is dropped, but the exception itself is still passed to the logger.
            val errorContext = jackson.convertValue<Map<String, Any?>>(cause)
                .filter { it.key != "cause" }

            // Logs at the level the exception carries rather than always at ERROR.
            errorLogger.sLog(
                cause.logLevel,
                cause.message ?: cause.javaClass.simpleName,
                cause,
                errorContext
            )

            val apiResponse = cause.toResponse(locale)

            call.respond(HttpStatusCode.fromValue(cause.httpStatus), apiResponse)
        }
    }

}
