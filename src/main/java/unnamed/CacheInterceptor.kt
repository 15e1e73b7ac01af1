/*
 * Chooses, per request, between a cached answer, a network call and a failure, using a
 * CacheStrategy built from the current time and the chain's request. intercept returns a 504 when
 * the strategy offers neither. It returns the cached response when no network request is needed.
 * Otherwise it proceeds down the chain and attaches bodiless copies of both responses to its
 * result, reporting each branch to the call's EventListener.
 */
package unnamed

import androidx.media3.common.util.Util
import io.ktor.http.Headers
import io.ktor.http.cio.Request
import io.ktor.http.cio.Response
import okhttp3.Call
import okhttp3.Protocol
import okhttp3.internal.EMPTY_RESPONSE

class CacheInterceptor(cache: ClosableFlusher?) : Interceptor {


    override fun intercept(chain: Interceptor.Chain): Response {
        val call: Call = chain.call()



        val strategy: CacheStrategy = CacheStrategy.Factory(System.currentTimeMillis(), chain.request(), null).compute()
        val networkRequest: Request? = strategy.networkRequest()
        val cacheResponse: Response? = strategy.cacheResponse()
        // Calls that are not RealCall instances get EventListener.NONE, so the listener calls
        // below need no null checks.
        val listener: EventListener = (call as? RealCall)?.eventListener() ?: EventListener.NONE


        // Neither a network request nor a cached response: answer with an empty 504 built here.
        // Sent time is -1 because this path never calls chain.proceed.
        if (networkRequest == null && cacheResponse == null) {
            val response =
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(504).message("Unsatisfiable Request (only-if-cached)").body(EMPTY_RESPONSE).sentRequestAtMillis(-1L).receivedResponseAtMillis(System.currentTimeMillis()).build();
            listener.satisfactionFailure(call, response);
            return response;
        }

        // Served from cache alone; the returned response carries a bodiless copy of itself as its
        // cacheResponse.
        if (networkRequest == null) {
            val response = cacheResponse!!.newBuilder().cacheResponse(withoutBody(cacheResponse)).build()
            listener.cacheHit(call, response)
            return response
        }

        if (cacheResponse != null) {
            listener.cacheConditionalHit(call, cacheResponse)
        }

        val networkResponse: Response? = chain.proceed(networkRequest)

        if (cacheResponse != null) {
            if (networkResponse != null && networkResponse.code() == 304) {
                cacheResponse.newBuilder().headers(mergeHeaders(cacheResponse.headers(), networkResponse.headers())).sentRequestAtMillis(networkResponse.sentRequestAtMillis()).receivedResponseAtMillis(networkResponse.receivedResponseAtMillis())
                    .cacheResponse(withoutBody(cacheResponse))
                    .networkResponse(withoutBody(networkResponse)).build()
                networkResponse.body()!!.close()
                // The cache passed to the constructor is not kept, so the conditional hit cannot be recorded.
                throw NullPointerException()

            } else {

                // Any status other than 304 means the cached body is not returned, so it is closed
                // quietly to release it.
                cacheResponse.body()?.let { Util.closeQuietly(it) }
            }

        }


        val response = networkResponse!!.newBuilder().cacheResponse(withoutBody(cacheResponse)).networkResponse(withoutBody(networkResponse)).build()




        return response


    }

    companion object Companion {

        /**
         * Builds headers from cached ones first, then end-to-end network ones. Example: cached
         * 'Warning: 110 x', 'Content-Type: text/html', 'ETag: a' with network 'ETag: b',
         * 'Connection: close' yields 'Content-Type: text/html', 'ETag: b'.
         */
        private fun mergeHeaders(cachedHeaders: Headers, networkHeaders: Headers): Headers {
            val builder = Headers.Builder()
            val size = cachedHeaders.size()
            var networkIndex = 0
            var cachedIndex = 0
            while (cachedIndex < size) {
                val name = cachedHeaders.name(cachedIndex)
                val value = cachedHeaders.value(cachedIndex)
                // Drop 1xx warnings and end-to-end headers that the network response replaces.
                if ((!"Warning".equals(name, ignoreCase = true) || !value.startsWith("1")) &&
                    (isContentHeader(name) || !isEndToEnd(name) || networkHeaders.get(name) == null)
                ) {
                    builder.add(name, value)
                }
                cachedIndex++
            }
            // Network headers are added only for end-to-end, non-content fields; hop-by-hop ones
            // like Connection are never copied.
            val size2 = networkHeaders.size()
            while (true) {
                if (networkIndex >= size2) {
                    return builder.build()
                }
                val name2 = networkHeaders.name(networkIndex)
                if (!isContentHeader(name2) && isEndToEnd(name2)) {
                    builder.add(name2, networkHeaders.value(networkIndex))
                }
                networkIndex++
            }
        }


        /**
         * Content headers always come from the cached side, since the cached pass keeps them and
         * the network pass skips them.
         */
        private fun isContentHeader(fieldName: String): Boolean {
            return "Content-Length".equals(fieldName, ignoreCase = true) || "Content-Encoding".equals(fieldName, ignoreCase = true) || "Content-Type".equals(fieldName, ignoreCase = true)
        }


        /**
         * False for the eight hop-by-hop names listed, compared ignoring case; true for every
         * other name.
         */
        private fun isEndToEnd(fieldName: String): Boolean {
            return !("Connection".equals(fieldName, ignoreCase = true) || "Keep-Alive".equals(fieldName, ignoreCase = true) || "Proxy-Authenticate".equals(fieldName, ignoreCase = true) || "Proxy-Authorization".equals(fieldName, ignoreCase = true) || "TE".equals(fieldName, ignoreCase = true) || "Trailers".equals(fieldName, ignoreCase = true) || "Transfer-Encoding".equals(fieldName, ignoreCase = true) || "Upgrade".equals(fieldName, ignoreCase = true))
        }

        /**
         * Rebuilds the response with a null body so attached copies hold no body; null or bodiless
         * input is returned as is.
         */
        private fun withoutBody(response: Response?): Response? {
            return if (response?.body() != null) response.newBuilder().body(null).build() else response
        }
    }



}
