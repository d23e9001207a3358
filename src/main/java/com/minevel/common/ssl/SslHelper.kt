package com.minevel.common.ssl

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/**
 * Null arguments to init select the default key managers, trust managers and random source.
 */
object SslHelper {
    /** The platform's default TLS socket factory, with its own trust store. */
    @JvmStatic
    fun defaultSocketFactory(): SSLSocketFactory =
        SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory
}
