/*
 * Sends HTTP requests on the IO dispatcher and turns every result, I/O failures included, into an
 * ApiResponse instead of throwing. ApiRequests picks the method and body and passes them to
 * ApiClient.send. send reads the answer as text from the input stream or the error stream,
 * depending on the status code.
 */
package unnamed

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The answer to a request: isSuccess for a 2xx answer, body the answer's text or the error's message. */
class ApiResponse(val isSuccess: Boolean, val body: String)

/**
 * The SDK's HTTP client over HttpURLConnection. When the system property unnamed.api.base is set
 * (http://127.0.0.1:PORT), it replaces the scheme and host of each request URL.
 */
class ApiClient {
    suspend fun send(method: String, url: String, body: String?, headers: Map<String, String>?): ApiResponse =
        withContext(Dispatchers.IO) {
            try {
                val base = System.getProperty("unnamed.api.base")
                // When the property is set, URL(url).file keeps only the path and query of the
                // request URL, and these are appended to the base. The request's own scheme, host
                // and port are dropped.
                val connection = URL(if (base == null) url else base + URL(url).file).openConnection() as HttpURLConnection
                connection.requestMethod = method
                headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                if (body != null) {
                    connection.doOutput = true
                    // Writing the body opens the connection. toByteArray encodes with UTF-8.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Reading responseCode sends the request if it has not been sent already.
                val success = connection.responseCode in 200..299
                // errorStream can be null when the server sent no body, and the answer's body is
                // then the empty string.
                val stream = if (success) connection.inputStream else connection.errorStream
                ApiResponse(success, stream?.bufferedReader()?.use { it.readText() } ?: "")
            } catch (e: IOException) {
                // Only IOException is caught, and that includes MalformedURLException for a bad
                // URL. Other exceptions propagate to the caller.
                ApiResponse(false, e.message ?: e.toString())
            }
        }
}

object ApiClientProvider {
    fun create(factory: ObjectFactory): ApiClient = ApiClient()
}

object ApiRequests {
    suspend fun get(flags: Int, client: ApiClient, url: String, headers: Map<String, String>?): ApiResponse =
        client.send("GET", url, null, headers)

    suspend fun post(client: ApiClient, url: String, body: String, headers: Map<String, String>?): ApiResponse =
        client.send("POST", url, body, headers)
}

class CardDetails(
    val cardNumber: String?,
    val cvv: String?,
    val expiryMonth: String?,
    val expiryYear: String?,
    val holderName: String?,
)
