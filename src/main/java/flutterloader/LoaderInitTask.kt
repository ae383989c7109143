/*
 * Wraps a FlutterLoader, which holds the FlutterJNI that kind 15 uses to prefetch the font
 * manager.
 */
package flutterloader

import io.flutter.embedding.engine.FlutterJNI

class FlutterLoader(val flutterJni: FlutterJNI)

class LoaderInitTask(val loader: FlutterLoader)
