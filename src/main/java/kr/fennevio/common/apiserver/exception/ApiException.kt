/*
 * Errors carrying an HTTP status, a code, a log level and Korean and English texts; toResponse
 * picks the Korean text only for Locale.KOREA, and UnknownException wraps any other throwable as a
 * 500 logged at ERROR.
 */
package kr.fennevio.common.apiserver.exception

import java.util.Locale
import kr.fennevio.logger.model.Level

open class ApiException(
    val httpStatus: Int,
    val code: String,
    private val koreanMessage: String,
    private val englishMessage: String,
    val logLevel: Level = Level.WARN,
    message: String? = null,
    cause: Throwable? = null
) : RuntimeException(message, cause) {
    fun toResponse(locale: Locale) =
        mapOf("code" to code, "message" to if (locale == Locale.KOREA) koreanMessage else englishMessage)
}

class UnknownException(cause: Throwable, message: String? = null) : ApiException(
    500, "UNKNOWN", "알 수 없는 오류입니다.", "An unknown error occurred.", Level.ERROR, message, cause
)
