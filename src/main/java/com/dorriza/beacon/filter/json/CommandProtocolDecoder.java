package com.dorriza.beacon.filter.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a datagram that CommandProtocolCoder wrote (JSON text, with a four-digit length ahead of
 * it when the message is short) back into the message map.
 */
public class CommandProtocolDecoder extends ProtocolDecoderAdapter {

    @Override
    public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        byte[] bytes = new byte[in.remaining()];
        in.get(bytes);
        String text = new String(bytes, "UTF-8");
        if (text.matches("(?s)\\d{4}\\{.*")) {
            text = text.substring(4);
        }
        out.write(toMap(new JSONObject(text)));
    }

    /**
     * The message map of a JSON message: its values as org.json gives them, with JSON null as null.
     */
    public static Map<String, Object> toMap(JSONObject msgJson) throws JSONException {
        Map<String, Object> msgMap = new HashMap<String, Object>();
        Iterator<String> keys = msgJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = msgJson.get(key);
            msgMap.put(key, value == JSONObject.NULL ? null : value);
        }
        return msgMap;
    }
}
