/* Stand-in for the obfuscated name under which the code calls RxJava 1's Func1 (the real rx.functions.Func1). */
package rx.b;

public interface f<T, R> extends rx.functions.Func1<T, R> {
}
