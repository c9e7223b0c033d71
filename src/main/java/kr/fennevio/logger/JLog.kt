/*
 * Prints log records as one JSON line each, merging fixed fields with a thread-local context map.
 */
package kr.fennevio.logger

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kr.fennevio.logger.model.Level

/** Logger that prints each line to standard output as one JSON object. */
class JLog private constructor(private val name: String) {
    fun sLog(level: Level, message: String, throwable: Throwable? = null, context: Map<String, Any?> = mapOf()) {
        val line = mapOf("logger" to name, "level" to level, "message" to message) +
            ("stackTrace" to throwable?.stackTraceToString())
        // Later maps win on duplicate keys, so repeating line keeps the fixed fields over context
        // entries; orEmpty covers threads without a context.
        println(mapper.writeValueAsString(line + logContext.get().orEmpty() + context + line))
    }

    companion object {
        val logContext = ThreadLocal<MutableMap<String, Any?>>()
        private val mapper = jacksonObjectMapper()

        fun get(name: String) = JLog(name)
    }
}
