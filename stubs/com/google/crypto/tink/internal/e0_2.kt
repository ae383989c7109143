// Stand-in for Tink's obfuscated internal classes e0_2 (AES-GCM ciphertext) and f0_2 (associated data) (outside code).
package com.google.crypto.tink.internal

import java.security.Key
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class e0_2(private val nonce: ByteArray, private val ciphertext: ByteArray) {
    fun a(key: Key, aad: ByteArray): ByteArray = Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
        updateAAD(aad)
        doFinal(ciphertext)
    }
}

class f0_2(private val aad: ByteArray) {
    fun a() = aad
}
