/*
 * Deployment stages; RequestLogFeature logs the configured one as env.
 */
package kr.fennevio.common.apiserver.enumuration

enum class Environment { LOCAL, DEV, STAGE, PROD }
