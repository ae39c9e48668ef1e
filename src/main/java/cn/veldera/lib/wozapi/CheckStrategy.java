/*
 * Gets the app's registration info either from a local cache or from the server. RxCheck in cache
 * mode reads two WozStorage entries, "localcount" and "localtempdata". A counter within max
 * replays the stored DpsAppNetInfo and bumps the counter. A missing counter, a counter past max,
 * or an unreadable cache calls registerApp instead, which sends the request through
 * RxApkHttpClient.AppRegister. On success, registerApp stores the result and resets the counter to
 * 0, so the next calls hit the cache again.
 */
package cn.veldera.lib.wozapi;

import android.content.Context;

import cn.veldera.lib.wozapi.model2.DpsAppNetInfo;
import cn.veldera.lib.wozkit.JsonConvert;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.lib.wozkit.WozStorage;

import io.reactivex.Observable;

import java.util.TimerTask;

public class CheckStrategy {

    private int retryIntervalMs=3000;
    private int maxRetryCount=5;


    /**
     * The doOnNext write happens before map, so the cache is refreshed before the caller sees the
     * result.
     */
    private Observable<DpsAppNetInfo> registerApp(Context context,String secret, int appType,  int platform,int verSdk,int localCount) {
             return new RxApkHttpClient(context).AppRegister(secret,appType,platform,verSdk,localCount).doOnNext(tempData ->
            {
                if (tempData.isSuccess()) {
                    WozStorage.of(context).put("localcount", 0L);
                    WozStorage.of(context).put("localtempdata", JsonConvert.toJson(tempData.getResult()));
                }
            }).map(tempData ->
            {
                if (tempData.isSuccess()) {
                    return tempData.getResult();
                } else {
                    return null;
                }
            });
    }

    /**
     * 零号检查策略
     * */
    public Observable<DpsAppNetInfo> RxCheck(Context context, String secret, int appType,  int platform,int verSdk, boolean isCache, int max)
    {

        if (isCache)
        {

            if (max<1){
                WozLogger.e("max值错误 max="+max);
            }
            int localcount = (int) WozStorage.of(context).getAsLong("localcount", -1L);
            // With max = 2, counters 0, 1 and 2 each replay the cache and store 1, 2 and 3; at 3
            // the request is made with localCount 3.
            if (localcount != -1 && localcount <=max) {
                String nodejsstring = WozStorage.of(context).getAsString("localtempdata", null);
                if (nodejsstring == null) {

                    return  registerApp( context,secret,appType,platform,verSdk,0);

                } else {
                    try {
                        DpsAppNetInfo nodejsModel = JsonConvert.toBean(nodejsstring,DpsAppNetInfo.class);
                        WozStorage.of(context).put("localcount", localcount + 1);
                        WozLogger.json(nodejsModel);
                        return Observable.just(nodejsModel);
                    } catch (Exception e) {
                        return  registerApp( context,secret,appType,platform,verSdk,0);
                    }
                }

            } else {

                // A counter of -1 means nothing was ever stored, so the server is sent 0 instead.
                return registerApp( context,secret,appType,platform,verSdk,localcount==-1?0:localcount);

            }


        }else
        {

           // Without the cache, storage is neither read nor written, and the server always gets
           // localCount 0.
           return   new RxApkHttpClient(context).AppRegister(secret,appType,platform,verSdk,0).map(tempData->{
                if (tempData.isSuccess()){
                    return tempData.getResult();
                }
                return null;
            });

        }
    }

    /**
     * The context field must be set before the timer runs this task; the push repeats on each run
     * until SetDeviceInfo stores the flag.
     */
    static class PushDeviceInfoTask extends TimerTask {
        Context context;
        @Override
        public void run() {
            if (!WozStorage.of(context).getAsBoolean(WozStorage.Key_IsPushDeviceInfo)) {
                new RxApkHttpClient(context).SetDeviceInfo();

            }
        }
    }
}
