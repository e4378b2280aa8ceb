// Stand-in for wroup's DataReceivedListener (com.abemart.wroup, not on Maven Central): told of each message received.
package com.abemart.wroup.common.listeners;

import com.abemart.wroup.common.messages.MessageWrapper;

public interface DataReceivedListener {
    void onDataReceived(MessageWrapper messageWrapper);
}
