/*
 * Gives each Ktor call a fresh log context by binding JLog.logContext as a coroutine element
 * around the remaining pipeline, so the map follows the call across threads.
 */
package kr.fennevio.logger.integration

import io.ktor.application.ApplicationCallPipeline
import io.ktor.application.ApplicationFeature
import io.ktor.util.AttributeKey
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext
import kr.fennevio.logger.JLog

class KtorLogContextFeature {
    companion object Feature : ApplicationFeature<ApplicationCallPipeline, Unit, KtorLogContextFeature> {
        override val key = AttributeKey<KtorLogContextFeature>("KtorLogContext")

        override fun install(pipeline: ApplicationCallPipeline, configure: Unit.() -> Unit): KtorLogContextFeature {
            pipeline.intercept(ApplicationCallPipeline.Setup) {
                // Setup precedes Monitoring, so RequestLogFeature reads this map, not null.
                withContext(JLog.logContext.asContextElement(mutableMapOf())) { proceed() }
            }
            return KtorLogContextFeature()
        }
    }
}
