package cn.veldera.lib.IDps;

import cn.veldera.lib.player.core.StartUpCfg;
import cn.veldera.player.iDps.IMirrorDataListener;

import io.reactivex.Observable;

/**
 * 播放器接口定义
 */
public interface IDpsPlayer{
    /**
     * 生成二维码url连接,由调用者自己生成二维码图片
     */
    String GetQrUrl();

    /**
     * 是否已经启动服务
     */
    boolean IsStartUp();

    /**
     * 获取推送服务灵动码
     */
    Observable<String> GetScreenCode();

    /**
     * 获取投屏地址
     *
     * @return dlna投屏播放地址
     */
    String GetPresentationUrl();

    /**
     * 启动设备端MediaRender服务，此服务为非阻塞服务，
     * 此服务请在app启动后执行或用户登录成功后执行，在此函数调用后请监听QrUrl()与ScreenCode()返回值
     * 以确保设备启动成功，可向用户提供二维码或投屏码
     *
     * @param cfg 启动配置
     * @return 是否启动成功
     */
    Observable<Boolean> StartService(StartUpCfg cfg);

    /**
     *关闭服务，释放资源
     */
    void Close();

    /**
     * 设置本地解码器解码类型
     * @param decoderType 解码类型
     */
    void setDecoderType(int decoderType);

    /**
     *
     * @param enable 是否启用airplay服务
     */
    void setEnableAirplay(boolean enable);

    /**
     *
     * @param enablemDNS 是否启动mDNS
     */
    void setEnablemDNS(boolean enablemDNS);

    /**
     * Forwarded to the dRender kit only when useDRender has loaded it; otherwise the call has no
     * effect.
     */
    void setMusicBackground(int backgroundResourceid);

    /**
     * Values of raopFd at or below zero are ignored by the implementation.
     */
    void setRenderPlayerStop(int raopFd);

    /**
     * 直接调用此函数不应该报错，不应该影响后面的builder，这样可以保持去耦合
     */
    IDpsPlayer useDRender();

    /**
     * 设置设备强制认证模式
     * @param mode 认证模式
     */
    void setAuthMode(int mode);

    /**
     * The implementation reads app info from the server, so call this only after StartService has
     * delivered it.
     */
    void setMirrorDataListener(IMirrorDataListener listener);

    String getMediaRenderUUID();

    /**
     * Set by the AirPlay start thread; zero means the server failed to start.
     */
    int getRaopPort();

    int getAirplayPort();

    String getIp();

    int getDLNAPort();

    String getMediaRenderName();

    String getSDKVersion();

    /**
     * Returns the config last passed to StartService, or a default one before that.
     */
    StartUpCfg getStartUpCfg();
}
