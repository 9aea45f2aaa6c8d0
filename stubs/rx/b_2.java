/*
 * Stand-in for the obfuscated name under which the code calls RxJava 1's Observable:
 * a(value) = just, b(scheduler) = subscribeOn, a(func) = map, a(scheduler) = observeOn,
 * b(observer) = subscribe. Hands on to the real RxJava 1.3.8.
 */
package rx;

public class b_2<T> {
    private final Observable<T> observable;

    private b_2(Observable<T> observable) {
        this.observable = observable;
    }

    public static <T> b_2<T> a(T value) {
        return new b_2<T>(Observable.just(value));
    }

    public b_2<T> b(Scheduler scheduler) {
        return new b_2<T>(observable.subscribeOn(scheduler));
    }

    public <R> b_2<R> a(rx.b.f<? super T, ? extends R> func) {
        return new b_2<R>(observable.map(func));
    }

    public b_2<T> a(Scheduler scheduler) {
        return new b_2<T>(observable.observeOn(scheduler));
    }

    public Subscription b(f<? super T> observer) {
        return observable.subscribe(observer);
    }
}
