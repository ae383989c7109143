// Stand-in for Firebase's FirebaseCommonRegistrar (outside code).
package com.google.firebase

object FirebaseCommonRegistrar {
    fun safeValue(name: String) = name.replace(' ', '_').replace('/', '_')
}
