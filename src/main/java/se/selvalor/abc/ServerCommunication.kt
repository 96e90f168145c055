/*
 * Uploads a file as the body of an HTTP POST with media type text/abc. It hands back the server's
 * response, or null when the call throws an IOException.
 */
package se.selvalor.abc

import android.util.Log

import java.io.File
import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

class ServerCommunication {

    fun postPage(url: String, data: File) : Response? {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .post(data.asRequestBody("text/abc".toMediaType()))
            .build()
        try {
            // execute() blocks the calling thread until the response arrives, and the caller owns
            // the returned Response and must close it.
            return client.newCall(request).execute()
        }
        catch (ex: IOException) {
            Log.d("Server", "Exception: " + ex.message)
            return null
        }
    }
}
