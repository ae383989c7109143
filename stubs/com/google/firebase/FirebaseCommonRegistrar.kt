// Stand-in for Firebase's FirebaseCommonRegistrar (outside code).
package com.google.firebase

object FirebaseCommonRegistrar {
    fun a(name: String) = name.replace(' ', '_').replace('/', '_')
}
