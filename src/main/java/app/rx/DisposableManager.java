/*
 * Process-wide registry mapping request tags to their subscriptions, so a running request can be
 * cancelled by tag.
 */
package app.rx;

import io.reactivex.disposables.Disposable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 请求取消管理类
 */
public class DisposableManager {

    /**
     * Holds one subscription per tag; adding under an existing tag replaces the earlier one.
     */
    private Map<Object, Disposable> disposables;

    private static class Holder {

        /**
         * The holder class creates the instance when getInstance is first called.
         */
        private static final DisposableManager INSTANCE = new DisposableManager();
    }

    public static DisposableManager getInstance() {

        return Holder.INSTANCE;
    }

    public DisposableManager() {

        disposables = new ConcurrentHashMap<>();
    }

    /**
     * 添加可回收内容，添加的对象可以用于取消回调
     */
    void add(Object key, Disposable disposable) {

        // Null keys are skipped, because ConcurrentHashMap rejects them.
        if (key == null) return;
        disposables.put(key, disposable);
    }

    /**
     * 释放资源
     */
    public void dispose(Object disposable) {

        // Removing before disposing means a tag is disposed at most once, and a tag that is not
        // present does nothing.
        final Disposable disposable1 = disposables.remove(disposable);
        if (disposable1 != null) {
            disposable1.dispose();
        }
    }

    /**
     * 移除可回收内容
     */
    void remove(Object key) {

        if (key == null) return;
        // Drops the entry without disposing it; this is used once a request has ended.
        disposables.remove(key);
    }
}
