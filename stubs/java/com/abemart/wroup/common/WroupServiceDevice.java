// Stand-in for wroup's WroupServiceDevice (com.abemart.wroup, not on Maven Central): a group owner
// found by discovery, with the TXT record it advertises.
package com.abemart.wroup.common;

import java.util.HashMap;
import java.util.Map;

public class WroupServiceDevice extends WroupDevice {
    private Map<String, String> txtRecordMap = new HashMap<>();

    public Map<String, String> getTxtRecordMap() {
        return txtRecordMap;
    }

    public void setTxtRecordMap(Map<String, String> txtRecordMap) {
        this.txtRecordMap = txtRecordMap;
    }
}
