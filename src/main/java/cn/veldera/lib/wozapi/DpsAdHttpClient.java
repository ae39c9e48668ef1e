/*
 * Sends ad requests through an IDpsAdHttpClient proxy made once in the constructor and reused.
 * AdClik fills an AdClikInput with the ad id and the app id from AppInfo; GeBanner passes the call
 * straight on. Neither sets a scheduler nor runs JWTAnth2.
 */
package cn.veldera.lib.wozapi;

import android.content.Context;

import cn.veldera.lib.wozapi.auxiliary.ApiHttpClientBase;
import cn.veldera.lib.wozapi.i.IDpsAdHttpClient;
import cn.veldera.lib.wozapi.model.ApkHttpResult;
import cn.veldera.lib.wozapi.model2.DpsAd.AdClikInput;
import cn.veldera.lib.wozapi.model2.DpsAd.OpenAdInfo;
import cn.veldera.lib.wozkit.info.AppInfo;

import io.reactivex.Observable;

public class DpsAdHttpClient extends ApiHttpClientBase {
    IDpsAdHttpClient adService;
    public DpsAdHttpClient(Context context) {
        super(context);
        adService=createApiHub(IDpsAdHttpClient.class);
    }
    public Observable<ApkHttpResult<Object>> AdClik (int adId){


        AppInfo appInfo =new AppInfo(context);
        AdClikInput input= new AdClikInput();
        input.setAdId(adId);
        input.setAppId(appInfo.getAppId());

        return adService.AdClik(input);
    }


    public Observable<ApkHttpResult<OpenAdInfo[]>> GeBanner(){

        return adService.GeBanner();
    }
}
