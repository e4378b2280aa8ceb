/*
 * Unchecked exception with no message or fields of its own.
 */
package com.lorvavo.alrara.ui.classes.wifip2p.messages.exceptions;

public class NotValidSignatureException extends RuntimeException {
}
