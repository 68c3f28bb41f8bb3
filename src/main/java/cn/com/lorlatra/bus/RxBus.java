package cn.com.lorlatra.bus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import timber.log.Timber;

/**
 * App-wide event bus. Events posted from any thread reach the subscribers of their class on the
 * main thread. Only subscribers present at the time of the post receive an event.
 */
public class RxBus {

    private static final RxBus INSTANCE = new RxBus();

    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    private RxBus() {
    }

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public static RxBus getDefault() {
        return INSTANCE;
    }

    public void post(Object event) {
        if (event != null) {
            bus.onNext(event);
        }
    }

    /**
     * Delivers every later event that is an instance of eventType. An exception thrown by the
     * consumer is logged and ends that subscription.
     */
    public <T> Disposable subscribe(Class<T> eventType, Consumer<T> consumer) {
        return bus.ofType(eventType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, throwable -> Timber.d("RxBus subscriber of %s failed: %s", eventType.getSimpleName(), throwable));
    }
}
