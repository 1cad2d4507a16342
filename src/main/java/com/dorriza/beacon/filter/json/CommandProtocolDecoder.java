package com.dorriza.beacon.filter.json;

import com.dorriza.beacon.data.Command;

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
 * it when the message is short) back into the message map; the pieces of a split content are
 * joined into one message.
 */
public class CommandProtocolDecoder extends ProtocolDecoderAdapter {
    /**
     * Session attribute that holds the content gathered so far. The class-name prefix keeps it
     * apart from other attributes of the session.
     */
    private static final String PIECES = CommandProtocolDecoder.class.getName() + ".pieces";

    @Override
    public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        byte[] bytes = new byte[in.remaining()];
        in.get(bytes);
        String text = new String(bytes, "UTF-8");
        // The four-digit length is dropped only when a brace follows it, and its value is never
        // checked. (?s) lets .* run across newlines in the content.
        if (text.matches("(?s)\\d{4}\\{.*")) {
            text = text.substring(4);
        }
        Map<String, Object> msgMap = toMap(new JSONObject(text));
        Object msgState = msgMap.get("msgState");
        // A message without msgState is read as MSG_SEND_STATE_NONE. The value may arrive as a
        // number or as a string.
        int state = msgState == null ? Command.MSG_SEND_STATE_NONE : Integer.parseInt(String.valueOf(msgState));
        // States outside START..END mark a whole message, which goes out unchanged.
        if (state < Command.MSG_SEND_STATE_START || state > Command.MSG_SEND_STATE_END) {
            out.write(msgMap);
            return;
        }
        // A piece of a content split by CommandProtocolCoder: START, SENDING..., END.
        StringBuilder content = (StringBuilder) session.getAttribute(PIECES);
        // A piece that arrives with no START before it still opens a new buffer rather than
        // failing.
        if (state == Command.MSG_SEND_STATE_START || content == null) {
            content = new StringBuilder();
            session.setAttribute(PIECES, content);
        }
        content.append(msgMap.get("msgContent"));
        // Only END emits a message: the joined text replaces msgContent and the state becomes
        // SINGLE, so the reader sees one ordinary message.
        if (state == Command.MSG_SEND_STATE_END) {
            session.removeAttribute(PIECES);
            msgMap.put("msgContent", content.toString());
            msgMap.put("msgState", Command.MSG_SEND_STATE_SINGLE);
            out.write(msgMap);
        }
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
            // JSONObject.NULL is a marker object, not null. Turning it into null lets the map
            // compare equal to the one that was encoded.
            msgMap.put(key, value == JSONObject.NULL ? null : value);
        }
        return msgMap;
    }
}
