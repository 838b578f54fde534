// Stand-in for me.android.tools Async: the result callback of background work.
package me.android.tools.reflect;

public class Async {
    public interface Observer<T> {
        void onResult(T result);
        void onError(Throwable error);
    }
}
