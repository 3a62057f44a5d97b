package com.dralatro.recitesquare

/**
 * Server addresses (the backend, sign-in, media, speech recognition, the log service) and app
 * credentials. The host is a setting (system property "recitesquare.server"), so runs and tests
 * point it at this machine.
 */
object AppConf {

    /**
     * Without the property, every address points at localhost on port 8080.
     */
    private val server: String = System.getProperty("recitesquare.server", "http://localhost:8080")

    val baseUrl = "$server/api/"
    val loginUrl = "$server/passport/"
    val resourcePrefix = "$server/res/"
    val asrUrl = "$server/asr/"
    val logStsUrl = "$server/log/logStsAuth"
    /**
     * The log SDK puts the project name before this address's host.
     */
    val logEndpoint = server
    val appId = 12
    val appSecret = "d63460b6c3b741ef"
}
