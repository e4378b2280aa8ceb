/*
 * Names the action steps, each paired with a short string code that getActionCode returns.
 */
package com.lorvavo.alrara.ui.classes.wifip2p.messages.raw;

public enum ActionCode {
    WELCOME("welcome"),
    START_KEY_EXCHANGE("start_kxchg"),
    SERVER_BUSY("srv_bsy"),
    CANCEL_KEY_EXCHANGE("cnc_kxchg"),
    WAIT_SERVER_KEY_EXCHANGE("wsv_kxchg"),
    RENEW_KEY_EXCHANGE("rnw_kxchg"),
    START_DATA_EXCHANGE("start_dxchg"),
    TRANSFER_KEY_REQUEST("trf_krq"),
    START_DATA_KEY_EXCHANGE("start_dkxchg"),
    CONTINUE_SELECTION("cnt_acslct"),
    DATA_RECEIVED("data_rc"),
    DONE_MIGRATION("finish");

    private String actionCode;

    ActionCode(String actionCode) {

        this.actionCode = actionCode;
    }

    public String getActionCode() {
        return actionCode;
    }

    /**
     * Enum constants are single shared instances, so a change made here is seen by every user of
     * that constant.
     */
    public void setActionCode(String code) {
        actionCode = code;
    }

}
