// Stand-in for Tink's obfuscated internal classes e0_2 (AES-GCM ciphertext), f0_2 (associated data) and h0_2 (outside code).
package com.google.crypto.tink.internal

import com.android.billingclient.api.m_2
import com.android.billingclient.api.o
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

class h0_2(val v: List<m_2>?, val w: List<o>?)
