/*
 * Lists the three message kinds: ACTION, DATA and EXCHANGE.
 */
package com.lorvavo.alrara.ui.classes.wifip2p.messages.raw;

public enum  MessageType {
    ACTION,
    DATA,
    EXCHANGE
}
