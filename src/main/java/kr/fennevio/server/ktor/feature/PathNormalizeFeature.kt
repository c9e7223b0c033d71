/*
 * Re-exposes Ktor's IgnoreTrailingSlash by delegation; installing it lets routes match whether or
 * not a trailing slash is present.
 */
package kr.fennevio.server.ktor.feature

import io.ktor.application.ApplicationCallPipeline
import io.ktor.application.ApplicationFeature
import io.ktor.routing.IgnoreTrailingSlash
import io.ktor.routing.IgnoreTrailingSlash.Configuration

class PathNormalizeFeature {
    companion object Feature :
        ApplicationFeature<ApplicationCallPipeline, Configuration, IgnoreTrailingSlash> by IgnoreTrailingSlash
}
