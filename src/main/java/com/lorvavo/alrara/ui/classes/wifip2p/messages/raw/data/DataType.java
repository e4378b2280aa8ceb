/*
 * Lists four data kinds: ACCOUNTS, DB_EXPORT, INTERNAL_FILE and PREFERENCES.
 */
package com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.data;

public enum DataType {
    ACCOUNTS, DB_EXPORT, INTERNAL_FILE, PREFERENCES
}
