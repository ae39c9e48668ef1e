/*
 * Empty marker object that carries no data and has only a no-argument constructor.
 */
package cn.veldera.player.base.evmsg;

public class NoticeByDMREnd {
    public NoticeByDMREnd() {
    }
}
