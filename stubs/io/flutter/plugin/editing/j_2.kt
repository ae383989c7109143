// Stand-in for the Flutter editing plugin's j_2 (outside code).
package io.flutter.plugin.editing

class j_2(val value: Int)
