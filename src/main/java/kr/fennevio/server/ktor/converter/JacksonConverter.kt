/*
 * Re-exports Ktor's Jackson content converter under this package's name.
 */
package kr.fennevio.server.ktor.converter

typealias JacksonConverter = io.ktor.jackson.JacksonConverter
