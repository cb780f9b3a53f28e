package subscriber;

import rx.Subscriber;

/**
 * The subscriber AuthPresenterImpl hands each account call's Observable.
 */
public abstract class ResultSubscriber<T> extends Subscriber<T> {
}
