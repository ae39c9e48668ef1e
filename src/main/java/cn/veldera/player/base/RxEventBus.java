/*
 * Provides one process-wide event bus: emit pushes any object into a serialized PublishSubject,
 * and each on call adds a subscription that filters by type and delivers on the Android main
 * thread. Subscriptions are grouped in CompositeDisposables under a key, either the event class's
 * canonical name or a caller string, so un disposes a whole group at once and clear drops every
 * group. Events emitted while no matching subscription exists are not kept.
 */
package cn.veldera.player.base;

import cn.veldera.lib.wozkit.WozLogger;

import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RxEventBus{
    /**
     * volatile lets the double-checked locking in of() publish a fully built instance.
     */
    private static volatile RxEventBus uniqueInstance = null;

    private RxEventBus() {
        // toSerialized makes onNext calls from several threads reach subscribers one at a time.
        mSubject = PublishSubject.create().toSerialized();
    }

    public static RxEventBus of() {
        if (uniqueInstance == null) {
            synchronized (RxEventBus.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new RxEventBus();
                }
            }
        }
        return uniqueInstance;
    }

    private Subject<Object> mSubject;

    public void emit(Object object) {
        // Subscribers only see events emitted after they subscribed, as with any PublishSubject.
        mSubject.onNext(object);
    }

    public boolean hasObservers() {
        return mSubject.hasObservers();
    }

    /**
     * Created on first subscription; class keys and string keys share this map, so a string key
     * equal to a class's canonical name joins that class's group.
     */
    private HashMap<String, CompositeDisposable> mSubscriptionMap;

    /**
     * 订阅
     */
    @SuppressWarnings("unchecked")
    public <T> void on(Class<T> eventType, Consumer<T> onNext) {
        if (mSubscriptionMap == null)
            mSubscriptionMap = new HashMap<>();

        // BUFFER queues events without bound when the main thread falls behind; errors are logged
        // and end that subscription.
        Disposable disposable = mSubject.toFlowable(BackpressureStrategy.BUFFER)
                .ofType(eventType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext,
                        e -> {
                            WozLogger.e(e.getLocalizedMessage());
                            e.printStackTrace();
                });

        // getCanonicalName is null for anonymous and local classes, so all such types share the
        // null key.
        String key = eventType.getCanonicalName();
        if (mSubscriptionMap.get(key) != null) {
            mSubscriptionMap.get(key).add(disposable);
        } else {
            CompositeDisposable disposables = new CompositeDisposable();
            disposables.add(disposable);
            mSubscriptionMap.put(key, disposables);
        }
    }

    /**
     * 订阅(注册) DpsActionRequest 消息
     * @param key     事件的key
     * @param onNext  onResponse
     */
    public void on(String key, Consumer<DpsActionRequest> onNext) {
        if (mSubscriptionMap == null)
            mSubscriptionMap = new HashMap<>();

        // The key only labels the group; whatever the key, this subscription receives only
        // DpsActionRequest events.
        Disposable disposable = mSubject.toFlowable(BackpressureStrategy.BUFFER)
                .ofType(DpsActionRequest.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext,
                        e -> {
                            WozLogger.e(e.getLocalizedMessage());
                            e.printStackTrace();
                        });

        if (mSubscriptionMap.get(key) != null) {
            mSubscriptionMap.get(key).add(disposable);
        } else {
            CompositeDisposable disposables = new CompositeDisposable();
            disposables.add(disposable);
            mSubscriptionMap.put(key, disposables);
        }
    }

    /**
     * 取消订阅
     */
    public void un(Class eventType) {
        if (mSubscriptionMap == null)
            return;
        String key = eventType.getCanonicalName();
        // An unknown key is a no-op; otherwise the group's subscriptions are disposed and the key
        // removed, so HasKey then returns false.
        if (!mSubscriptionMap.containsKey(key))
            return;
        if (mSubscriptionMap.get(key) != null) {
            mSubscriptionMap.get(key).dispose();
        }
        mSubscriptionMap.remove(key);
    }

    public void un(String key) {
        if (mSubscriptionMap == null)
            return;
        if (!mSubscriptionMap.containsKey(key))
            return;
        if (mSubscriptionMap.get(key) != null) {
            mSubscriptionMap.get(key).dispose();
        }
        mSubscriptionMap.remove(key);
    }

    /**
     * 清空集合中的事件
     */
    public void clear() {
        if (mSubscriptionMap == null)
            return;
        // Disposes each group before emptying the map; the singleton stays usable for new
        // subscriptions.
        for (CompositeDisposable disposables : mSubscriptionMap.values()) {
            disposables.dispose();
        }
        mSubscriptionMap.clear();
    }

    /**
     * 输出日志
     */
    public void log() {
        if (mSubscriptionMap == null) {
            WozLogger.i(" WozLogger.RxEventBus", "尚无事件注册");
            return;
        }
        if (mSubscriptionMap.size() > 0) {
            for(Map.Entry<String, CompositeDisposable> item: mSubscriptionMap.entrySet()){
                WozLogger.i(" WozLogger.RxEventBus", item.getKey());
            }
        } else {
            WozLogger.i(" WozLogger.RxEventBus", "事件数量为 0");
        }
    }

    /**
     * 获取所有事件的key 集合
     * @return  键集合
     */
    public Set<String> KeySet(){
        // The returned set is a live view of the map, or an empty set when nothing has subscribed
        // yet.
        if (mSubscriptionMap != null)
            return mSubscriptionMap.keySet();
        else
            return new HashMap<String, CompositeDisposable>().keySet();
    }

    /**
     * 获取当前已注册事件的数量
     * @return 事件数量
     */
    public int Size(){
        int result = 0;
        // Stays 0 until the first subscription creates the map.
        if (mSubscriptionMap != null)
            result = mSubscriptionMap.size();
        return result;
    }

    /**
     * 根据 key 判断此事件是否已经订阅
     * @param key 事件的key
     * @return    true or false
     */
    public boolean HasKey(String key){
        if (mSubscriptionMap != null)
            return mSubscriptionMap.containsKey(key);
        return false;
    }

    /**
     * 根据 class 判断此事件是否已经订阅
     * @param eventType 事件的key(class)
     * @param <T>       事件class
     * @return          true or false
     */
    public <T> boolean HasKey(Class<T> eventType){
        if (mSubscriptionMap != null) {
            String key = eventType.getCanonicalName();
            return mSubscriptionMap.containsKey(key);
        }
        return false;
    }

    /**
     * 清除掉所有事件注册
     */
    public void clean(){
        if (mSubscriptionMap != null)
            clear();
    }
}
