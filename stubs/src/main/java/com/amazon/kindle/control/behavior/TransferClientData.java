// Stands in for the device framework's class com.amazon.kindle.control.behavior.TransferClientData.
package com.amazon.kindle.control.behavior;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The content a transfer is for, kept as JSON in the transfer's client data.
 */
public class TransferClientData {
    private final String cdeKey;
    private final String cdeType;

    private TransferClientData(String cdeKey, String cdeType) {
        this.cdeKey = cdeKey;
        this.cdeType = cdeType;
    }

    /**
     * @return the client data in the JSON text, or null if the text is no JSON object
     */
    public static TransferClientData parse(String json) {
        Object parsed = JSONValue.parse(json);
        if (!(parsed instanceof JSONObject)) {
            return null;
        }
        JSONObject object = (JSONObject) parsed;
        return new TransferClientData((String) object.get("cdeKey"), (String) object.get("cdeType"));
    }

    public String getCdeKey() {
        return cdeKey;
    }

    public String getCdeType() {
        return cdeType;
    }
}
