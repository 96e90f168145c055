package se.selvalor.abc

import android.util.Base64

/**
 * Decodes the base64 file bodies of the conversion server's replies.
 */
object LegacyBase64 {
    fun decode(source: ByteArray): ByteArray {
        return Base64.decode(source, Base64.DEFAULT)
    }
}
