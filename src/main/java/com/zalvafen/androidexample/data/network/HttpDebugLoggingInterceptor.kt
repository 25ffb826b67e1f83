/*
 * Debug OkHttp interceptor that writes each outgoing request (line, headers, body text or summary)
 * and an equivalent curl command to a log sink. It then times the call through the rest of the
 * chain and writes either the response or a failure line. The result or exception is handed back
 * to the caller unchanged.
 */
package com.zalvafen.androidexample.data.network

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class HttpDebugLoggingInterceptor(
    private val logSink: HttpLogSink = AndroidHttpLogSink,
) : Interceptor {
    /**
     * Body snapshots are taken before proceeding so the request log and curl command reflect what
     * is sent. The elapsed time is measured right after proceed returns, so it excludes reading
     * the response body for the log.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBody = HttpBodyLogReader.readRequestBody(request.body)
        logSink.http(formatRequest(request, requestBody))
        logSink.curl(CurlCommandBuilder.build(request, requestBody))

        val startedAtNanos = System.nanoTime()
        return try {
            val response = chain.proceed(request)
            val tookMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos)
            val responseBody = HttpBodyLogReader.readResponseBody(response)
            logSink.http(formatResponse(response, tookMillis, responseBody))
            response
        } catch (exception: Exception) {
            val tookMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos)
            logSink.http(
                "<-- HTTP FAILED ${request.method} ${request.url} (${tookMillis}ms): " +
                    "${exception.javaClass.simpleName}: ${exception.message.orEmpty()}",
            )
            // The exception is rethrown as is, so logging never changes the call's outcome; this
            // failure line is the only record, since no response log is written.
            throw exception
        }
    }

    private fun formatRequest(request: Request, requestBody: HttpBodyLogSnapshot): String = buildString {
        appendLine("--> ${request.method} ${request.url}")
        request.headers.forEach { (name, value) ->
            appendLine("$name: $value")
        }
        // Content-Type normally sits on the body rather than in request.headers, so it is printed
        // from the body only when no explicit header already showed it, avoiding a duplicate line.
        request.body?.contentType()?.takeIf { request.header("Content-Type") == null }?.let { contentType ->
            appendLine("Content-Type: $contentType")
        }
        // Readable body text is preferred; the snapshot's summary is used when no text is
        // available.
        appendLine(requestBody.text ?: requestBody.summary)
        append("--> END ${request.method}")
    }

    private fun formatResponse(
        response: Response,
        tookMillis: Long,
        responseBody: HttpBodyLogSnapshot,
    ): String = buildString {
        appendLine("<-- ${response.code} ${response.request.url} (${tookMillis}ms)")
        response.headers.forEach { (name, value) ->
            appendLine("$name: $value")
        }
        appendLine(responseBody.text ?: responseBody.summary)
        append("<-- END HTTP")
    }
}
