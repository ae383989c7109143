// Stand-in for the FlutterFire core plugin's shared state (outside code).
package io.flutter.plugins.firebase.core

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object FlutterFirebasePlugin {
    val customAuthDomain = HashMap<String, String>()
    val cachedThreadPool: ExecutorService = Executors.newCachedThreadPool()
}
