package com.dorriza.beacon.filter.json;

import com.dorriza.beacon.data.Command;

import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.json.JSONObject;

public class CommandProtocolCoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        // The message must be a map such as Command.getMap(); any other object fails this cast.
        Map<String, Object> msgMap = (Map)message;
        JSONObject msgJson = new JSONObject(msgMap);
        // Throws if msgContent is absent or null, so every message needs that key.
        String msgContent = msgJson.getString("msgContent");
        IoBuffer buffer = IoBuffer.allocate(20 * 1024);
        byte[] msg = msgContent.getBytes("UTF-8");
        int count = msg.length;
        // Content longer than 20 KiB of UTF-8 is split into pieces of at most 20 KiB, each cut at the
        // start of a character; for example 50 KiB gives START, SENDING, then END with the rest. A
        // message whose JSON needs more than the four-digit length goes out as pieces too (here END alone).
        int size = 20 * 1024;
        if(count > size || msgJson.toString().getBytes("UTF-8").length > 9999){
            int startIndex = 0;
            int offset = 0;
            String data_str = "";
            while (count > size){
                if(startIndex == 0){
                    msgJson.put("msgState", Command.MSG_SEND_STATE_START);
                }else{
                    msgJson.put("msgState", Command.MSG_SEND_STATE_SENDING);
                }
                // Backs the cut off to the first byte of a character, so none is split across pieces.
                int length = size;
                while ((msg[offset + length] & 0xC0) == 0x80) {
                    length--;
                }
                data_str = new String(msg, offset, length, "UTF-8");
                msgJson.put("msgContent", data_str);
                byte[] b = msgJson.toString().getBytes("UTF-8");
                count = count - length;
                offset = offset + length;
                session.write(IoBuffer.wrap(b));
                startIndex++;
            }
            data_str = new String(msg, offset, count, "UTF-8");
            msgJson.put("msgContent", data_str);
            msgJson.put("msgState", Command.MSG_SEND_STATE_END);
            byte[] b = msgJson.toString().getBytes("UTF-8");
            session.write(IoBuffer.wrap(b));
        }else{
            // Short messages get a four-digit zero-padded byte length ahead of the JSON; split
            // pieces are written with no such prefix.
            String jsonString = msgJson.toString();
            byte[] b = jsonString.getBytes("utf-8");
            buffer.put(String.format("%04d", b.length).getBytes("UTF-8"));
            buffer.put(b);
            buffer.flip();
            session.write(buffer);
        }
    }
}
