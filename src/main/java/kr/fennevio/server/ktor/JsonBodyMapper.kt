/*
 * Mapper RequestLogFeature reads bodies with; reading before setJsonBodyMapper throws.
 */
package kr.fennevio.server.ktor

import com.fasterxml.jackson.databind.ObjectMapper

internal lateinit var jsonBodyMapper: ObjectMapper
    private set

fun setJsonBodyMapper(mapper: ObjectMapper) {
    jsonBodyMapper = mapper
}
