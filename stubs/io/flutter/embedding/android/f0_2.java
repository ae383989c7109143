// Stand-in for the Flutter embedding's f0_2 helper: a·b + c + d (outside code).
package io.flutter.embedding.android;

public final class f0_2 {
    public static long i(long a, long b, long c, long d) {
        return a * b + c + d;
    }
}
