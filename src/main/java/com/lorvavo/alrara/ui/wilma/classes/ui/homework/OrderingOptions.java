/*
 * Two ordering choices; the constructor takes an order number but keeps nothing.
 */
package com.lorvavo.alrara.ui.wilma.classes.ui.homework;

public enum OrderingOptions {
    SCHEDULE(0),
    DEFAULT(1);

    OrderingOptions(int order) {}
}
