/*
 * Encodes an outgoing message map as XML with a length header: packetShell builds the document,
 * its text is taken as UTF-8 bytes, and four decimal digits giving that byte count are put in
 * front before a single write.
 */
package com.dorriza.beacon.filter.xml;

import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.dom4j.Document;

public class CommandProtocolCoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        Document document = DataTransformUtil.packetShell((Map)message);
        // UTF-8 here and for the prefix, as the JSON encoder uses.
        byte[] content = document.asXML().getBytes("UTF-8");
        // For example, 315 bytes gives the prefix 0315. Above 9999 bytes the prefix grows to five
        // or more digits.
        byte[] contentsize = String.format("%04d", content.length).getBytes("UTF-8");
        byte[] msg = new byte[contentsize.length + content.length];
        System.arraycopy(contentsize, 0, msg, 0, contentsize.length);
        System.arraycopy(content, 0, msg, contentsize.length, content.length);
        session.write(IoBuffer.wrap(msg));
    }
}
