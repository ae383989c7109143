// Stand-in for the Kotlin stdlib's AbstractLongTimeSource, with the static a(source) that the code calls.
package kotlin.time;

public abstract class AbstractLongTimeSource {
    protected abstract long read();

    public static Long a(AbstractLongTimeSource source) {
        return source.read();
    }
}
