/*
 * Adds one access-log line per Ktor call and enriches the call's log context. At Monitoring it
 * writes env, release and caller-supplied fields into the map that KtorLogContextFeature bound,
 * runs the rest of the call, then logs method, path and status. A receive interceptor stores a
 * JSON object body, with filtered names masked, in the same map, so that line and any log during
 * handling include it.
 */
package kr.fennevio.server.ktor.feature

import com.fasterxml.jackson.module.kotlin.convertValue
import io.ktor.application.ApplicationCall
import io.ktor.application.ApplicationCallPipeline
import io.ktor.application.ApplicationFeature
import io.ktor.application.call
import io.ktor.http.ContentType
import io.ktor.request.ApplicationReceivePipeline
import io.ktor.request.contentType
import io.ktor.request.httpMethod
import io.ktor.request.path
import io.ktor.util.AttributeKey
import io.ktor.util.pipeline.PipelineContext
import kr.fennevio.common.apiserver.enumuration.Environment
import kr.fennevio.logger.JLog
import kr.fennevio.logger.model.Level
import kr.fennevio.server.ktor.jsonBodyMapper

class RequestLogFeature {
    class Configuration {
        lateinit var serviceEnv: Environment
        lateinit var release: String
        lateinit var filterParameters: List<String>
        /**
         * Receives the pipeline context and the per-call map to add fields to.
         */
        lateinit var logContext: PipelineContext<Unit, ApplicationCall>.(MutableMap<String, Any?>) -> Unit
    }

    companion object Feature : ApplicationFeature<ApplicationCallPipeline, Configuration, RequestLogFeature> {
        override val key = AttributeKey<RequestLogFeature>("RequestLog")

        override fun install(
            pipeline: ApplicationCallPipeline,
            configure: Configuration.() -> Unit
        ): RequestLogFeature {
            val configuration = Configuration().apply(configure)
            pipeline.intercept(ApplicationCallPipeline.Monitoring) {
                // Requires KtorLogContextFeature; without it get() returns null here.
                val context = JLog.logContext.get()
                context["env"] = configuration.serviceEnv
                context["release"] = configuration.release
                configuration.logContext(this, context)
                proceed()
                // Status is null, and printed as such, if no response was set.
                val request = "${call.request.httpMethod.value} ${call.request.path()} ${call.response.status()?.value}"
                JLog.get("RequestLogger").sLog(Level.INFO, request)
            }
            pipeline.receivePipeline.intercept(ApplicationReceivePipeline.After) { received ->
                if (!call.request.contentType().match(ContentType.Application.Json)) return@intercept
                // Only JSON objects are kept; arrays, scalars and null fail the cast.
                val fields = jsonBodyMapper.convertValue<Any?>(received.value) as? Map<*, *> ?: return@intercept
                // Only top-level names are masked, e.g. password becomes ****.
                JLog.logContext.get()["body"] = fields.mapValues { (name, value) ->
                    if (name in configuration.filterParameters) "****" else value
                }
            }
            return RequestLogFeature()
        }
    }
}
