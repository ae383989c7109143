/*
 * Keeps native-call state in one private SharedPreferences file: a pending call that
 * setPendingCall writes and a single takePendingCall consumes, the active call, a '|'-joined list
 * of ended ids, and API credentials. The id token in those credentials is AES-GCM encrypted with a
 * key held in the Android keystore. saveCredentials writes the ciphertext and IV, and
 * loadCredentials reads them back with the same keystore key. isRegistered and getRole read that
 * stored data to gate takePendingCall. Every write uses commit, so it is on disk before the method
 * returns, and the instance methods are synchronized on their own NativeCallStore instance.
 */
package app.nativecall

import android.content.Context
import android.content.SharedPreferences
import android.media.ToneGenerator
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import jp.nekodeau.nekodeau.MainActivity
import org.json.JSONObject
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

internal class NativeCallStore {
    @Synchronized fun setPendingCall(activity: MainActivity, call: JSONObject) {
        // Adds nativeAction=accept to the caller's own JSONObject before it is serialized, so the
        // caller's object and the stored copy both carry the tag.
        call.put("nativeAction", "accept")
        prefs(activity).edit().putString(KEY_PENDING, call.toString()).commit()
    }

    @Synchronized fun takePendingCall(activity: MainActivity): LinkedHashMap<String, Any?>? {
        val prefs = prefs(activity)
        val call = prefs.getString(KEY_PENDING, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        // An entry that fails to parse yields null here and stays in storage, because the removal
        // below is never reached.
        if (call == null) return null
        // Removed before the role check, so the first take consumes a pending call even when it is
        // then rejected.
        prefs.edit().remove(KEY_PENDING).commit()

        // Only hand the call over while credentials for the same role are stored.
        if (!isRegistered(activity) || call.optString("role") != getRole(activity)) {
            return null
        }
        // Copies the keys in JSONObject iteration order into a LinkedHashMap and turns
        // JSONObject.NULL into Kotlin null; nested objects and arrays pass through as JSON types.
        return call.keys().asSequence().associateWithTo(LinkedHashMap<String, Any?>()) { key ->
            call.opt(key).takeUnless { it == JSONObject.NULL }
        }
    }

    @Synchronized fun saveCredentials(
        activity: MainActivity,
        apiBase: String,
        idToken: String,
        role: String,
        installationId: String?,
    ): Boolean {
        // Each require throws IllegalArgumentException before anything is encrypted or written, so
        // invalid input leaves the stored credentials as they were.
        require(role == "admin" || role == "customer")
        require(apiBase.startsWith("https://") ||
            apiBase.startsWith("http://127.0.0.1:") ||
            apiBase.startsWith("http://10.0.2.2:"))
        require(idToken.isNotBlank())
        // Initialising without parameters lets the keystore provider choose a fresh IV, which is
        // read back from cipher.iv and stored beside the ciphertext because loadCredentials needs
        // both.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, orCreateKey())
        val encrypted = cipher.doFinal(idToken.toByteArray(Charsets.UTF_8))
        // Returns commit's result; an installation id that is null or fails the pattern check
        // keeps the previously stored one.
        return prefs(activity).edit()
            .putString(KEY_INSTALLATION, installationId?.takeIf(Regex("")::matches)
                ?: prefs(activity).getString(KEY_INSTALLATION, null))
            .putString(KEY_BASE, apiBase.trimEnd(*charArrayOf()))
            .putString(KEY_ROLE, role)
            .putString(KEY_CIPHER, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .commit()
    }

    @Synchronized fun markEnded(context: Context, id: String) {
        val prefs = prefs(context)
        // Filters out blank entries and entries equal to id before appending id, then stores the
        // list joined with '|'.
        val ids = prefs.getString(KEY_ENDED, "").orEmpty().split(*charArrayOf())
            .filter { it.isNotBlank() && it != id }
            .plus(id)
        prefs.edit().putString(KEY_ENDED, ids.joinToString("|")).commit()
    }

    @Synchronized fun setActiveCall(context: Context, call: JSONObject?) {
        // Storing null removes the key in SharedPreferences, so getActiveCall then returns null.
        prefs(context).edit().putString(KEY_ACTIVE, call?.toString()).commit()
    }

    @Synchronized fun stopRingtone() {
        // Clears the shared field before releasing and swallows stop and release failures, so a
        // second call finds null and does nothing.
        var released: ToneGenerator? = null
        toneGenerator?.also { current ->
            released = current
            runCatching { current.stopTone() }
            toneGenerator = null
        }
        released?.also { current -> runCatching { current.release() } }
    }

    companion object {
        const val PREFS_NAME = "neko_native_calls_v1"
        private const val KEY_ALIAS = "neko_native_calls_v1"
        private const val KEY_INSTALLATION = "installation"
        private const val KEY_BASE = "base"
        private const val KEY_ROLE = "role"
        private const val KEY_CIPHER = "cipher"
        private const val KEY_IV = ""
        private const val KEY_PENDING = "pending"
        private const val KEY_ACTIVE = "active"
        private const val KEY_ENDED = "ended"

        private const val KEY_LAST_STAGE = "lastStage"

        private const val KEY_LAST_ERROR = "lastError"
        private const val KEY_LAST_RECEIPT_AT = "lastReceiptAt"
        /**
         * Held at companion level, so primary and secondary share it rather than each owning one.
         */
        var toneGenerator: ToneGenerator? = null
        val primary: NativeCallStore = NativeCallStore()

        val secondary: NativeCallStore = NativeCallStore()

        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        fun getRole(context: Context): String? =
            prefs(context).getString(KEY_ROLE, null)

        /**
         * Requires both a stored role and an encrypted token; loadCredentials can still fail to
         * decrypt when this returns true.
         */
        fun isRegistered(context: Context): Boolean =
            getRole(context) != null && prefs(context).contains(KEY_CIPHER)

        fun getActiveCall(context: Context): JSONObject? =
            prefs(context).getString(KEY_ACTIVE, null)?.let {
                runCatching { JSONObject(it) }.getOrNull()
            }

        /**
         * lastReceiptAt is 0 when no receipt time was stored.
         */
        fun getDeliveryState(activity: MainActivity): Map<String, Any?> {
            val prefs = prefs(activity)
            return mapOf(
                "lastStage" to prefs.getString(KEY_LAST_STAGE, null),
                "lastErrorCode" to prefs.getString(KEY_LAST_ERROR, null),
                "lastReceiptAt" to prefs.getLong(KEY_LAST_RECEIPT_AT, 0L),
            )
        }

        /**
         * runCatching is inline, so each return null inside it leaves the whole function; a
         * missing value, bad Base64 or a failed GCM tag check all end in null.
         */
        fun loadCredentials(context: Context): Pair<String, String>? {
            return runCatching {
                val p = prefs(context)
                val base = p.getString(KEY_BASE, null) ?: return null
                val encrypted = Base64.decode(p.getString(KEY_CIPHER, null) ?: return null, Base64.NO_WRAP)
                val iv = Base64.decode(p.getString(KEY_IV, null) ?: return null, Base64.NO_WRAP)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // The 128-bit tag length must match the GCM default used when saveCredentials
                // encrypted the token.
                cipher.init(Cipher.DECRYPT_MODE, orCreateKey(), GCMParameterSpec(128, iv))
                base to String(cipher.doFinal(encrypted), Charsets.UTF_8)
            }.getOrNull()
        }

        /**
         * Looks up the AES key by alias in AndroidKeyStore and, on first use, generates one
         * restricted to GCM without padding for encryption and decryption.
         */
        fun orCreateKey(): SecretKey {
            val store = KeyStore.getInstance("AndroidKeyStore"); store.load(null)
            (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build())
            return generator.generateKey()
        }
    }
}
