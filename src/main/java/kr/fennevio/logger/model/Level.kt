/*
 * Severities JLog writes as each line's level field.
 */
package kr.fennevio.logger.model

enum class Level { DEBUG, INFO, WARN, ERROR }
