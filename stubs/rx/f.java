/* Stand-in for the obfuscated name under which the code calls RxJava 1's Observer (the real rx.Observer). */
package rx;

public interface f<T> extends Observer<T> {
}
