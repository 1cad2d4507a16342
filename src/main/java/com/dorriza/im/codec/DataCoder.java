/*
 * Encodes each outgoing message as a 4-byte little-endian length followed by UTF-8 text; a Map is
 * first turned into a JSONObject, and anything else is sent as its toString.
 */
package com.dorriza.im.codec;

import android.util.Log;

import java.nio.ByteOrder;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.json.JSONObject;

public class DataCoder extends ProtocolEncoderAdapter {
    private final String TAG = "Coder";

    @Override
    public void encode(IoSession ioSession, Object message, ProtocolEncoderOutput out) throws Exception {
        Log.d(TAG, "encode: ");
        byte[] data = (message instanceof Map ? new JSONObject((Map) message) : message).toString().getBytes("utf-8");
        IoBuffer buffer = IoBuffer.allocate(data.length+4);

        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The length counts bytes, not characters, so a 3-byte character adds 3.
        buffer.putInt(data.length);

        buffer.put(data);
        buffer.flip();
        out.write(buffer);
    }
}
