/*
 * Stores the access token and its absolute expiry time in WozStorage, and reports whether that
 * token is still usable.
 */
package cn.veldera.lib.wozapi.auxiliary;

import android.content.Context;

import cn.veldera.lib.wozkit.WozStorage;

import java.util.Date;

public class AuthTokenCache {
    public String getToken(Context context){
        String token = WozStorage.of(context).getAsString(WozStorage.Key_Token);
        return token;
    }

    public boolean isEffective(Context context){
        long expireTime = WozStorage.of(context).getAsLong(WozStorage.Key_TokenExpireKey);
        if(expireTime==0){
            return false;
        }
        Date date = new Date();
        // Ten-second margin: a token stored with 3600 seconds to live counts as expired once 3590
        // seconds have passed.
        Date eTime = new Date(expireTime - 10* 1000);
        return eTime.after(date);
    }

    public void setToken(Context context, String token,int expiretime){
        WozStorage.of(context).put(WozStorage.Key_Token,token);

        // Stored as epoch milliseconds; the 1000L keeps the multiplication in long arithmetic, so
        // 3600 becomes now plus 3,600,000.
        long ttl = new Date().getTime() + (expiretime * 1000L);
        WozStorage.of(context).put(WozStorage.Key_TokenExpireKey,ttl);
    }
}
