// Stand-in for media3's obfuscated Format class b_2 (outside code).
package androidx.media3.common

class b_2(val n: String?)
