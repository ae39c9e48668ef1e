/*
 * Placeholder INonSafe used before the player exists or before cloud info arrives. It reports not
 * started and no extended renderer, and its app info has every flag false, empty strings and an id
 * of -1.
 */
package cn.veldera.lib.IDps;

import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;

public class VNonSafe implements INonSafe{

    @Override
    public IDpsAppNetInfo get() {
        // A new anonymous object is built on each call; MYOUPlayer.get also returns this until its
        // cloud check has stored real info.
        return new IDpsAppNetInfo(){
            @Override
            public boolean getiSupportGA() {
                return false;
            }

            @Override
            public boolean getisCustomAir() {
                return false;
            }

            @Override
            public boolean getisCustomVideo() {
                return false;
            }

            @Override
            public boolean getisCustomAudio() {
                return false;
            }

            @Override
            public boolean getisCustomPicture() {
                return false;
            }

            @Override
            public boolean getisCustomMirror() {
                return false;
            }

            @Override
            public boolean getiSupportMirror() {
                return false;
            }

            @Override
            public boolean getisExtenRender() {
                return false;
            }

            @Override
            public String getAlias() {
                return "";
            }

            @Override
            public String getVideoUrl() {
                return "";
            }

            @Override
            public long getId() {
                return -1;
            }

            @Override
            public boolean getiSupportQr() {
                return false;
            }
        };
    }

    /**
     * Always false, so MYOUPlayer.nonSafe reports a player that has not been created as not
     * started.
     */
    @Override
    public boolean IsStartUp() {
        return false;
    }

    @Override
    public boolean IsUseDRender() {
        return false;
    }
}
