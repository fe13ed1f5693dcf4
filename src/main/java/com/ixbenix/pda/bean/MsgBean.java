package com.ixbenix.pda.bean;

/**
 * An EventBus message from the page's bridges and the dialogs to MainActivity: a code and an
 * optional text.
 */
public class MsgBean {
    private final int code;
    private final String msg;

    public MsgBean(int code) {
        this(code, null);
    }

    public MsgBean(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
