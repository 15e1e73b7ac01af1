/*
 * Fetches the signed-in Dropbox account with one bearer-token POST on the IO dispatcher and reads
 * the JSON reply into a name and email pair. Any failure, an error status included, comes back as
 * a failed Result rather than being thrown.
 */
package unnamed

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Dropbox API v2 calls made with a signed-in access token; apiBaseUrl is the API host. */
class DropboxApi(
    val apiBaseUrl: String = "https://api.dropboxapi.com",
) {
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The signed-in account's display name and email. */
    suspend fun fetchAccountInfo(accessToken: String): Result<Pair<String, String>> = withContext(Dispatchers.IO) {
        runCatching {
            // The endpoint takes no arguments, so the body is the JSON literal null, sent with no
            // media type.
            val request = Request.Builder()
                .url("$apiBaseUrl/2/users/get_current_account")
                .header("Authorization", "Bearer $accessToken")
                .post("null".toRequestBody(null))
                .build()
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw IOException("Dropbox account lookup failed (${response.code}).")
                val json = JSONObject(body)
                // Missing name data gives an empty name rather than a failure.
                val name = json.optJSONObject("name")?.optString("display_name").orEmpty()
                name to json.optString("email")
            }
        }
    }
}
