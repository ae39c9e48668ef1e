/*
 * Holds a public boolean state and a String message, which the single constructor assigns
 * together.
 */
package cn.veldera.player.base.evmsg;

public class StopDlnaState {
    public boolean state;
    public String msg;

    public StopDlnaState(boolean state, String msg) {
        this.state = state;
        this.msg = msg;
    }

}
