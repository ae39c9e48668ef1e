/*
 * Plain holder that pairs a public boolean state with a public String message.
 */
package cn.veldera.player.base.evmsg;

public class StartDlnaState {
    public boolean state;
    public String msg;

    public StartDlnaState(boolean state, String msg) {
        this.state = state;
        this.msg = msg;
    }

}
