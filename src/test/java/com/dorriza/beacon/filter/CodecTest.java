/*
 * Robolectric tests of the UDP JSON codec and the XML codec over a MINA ProtocolCodecSession. The
 * session's handler copies each encoded buffer into written, so a test can count the datagrams and
 * feed each one back to the decoder. jsonRoundTrip also asserts that exactly one message comes
 * out. The cases are a short Chinese talk, a content over 20000 chars that goes out as three
 * datagrams and comes back whole, and a content of quotes whose escaped JSON outgrows four digits
 * yet still fits one datagram. The last case checks the XML encoder's UTF-8 length prefix and its
 * fields.
 */
package com.dorriza.beacon.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorriza.beacon.data.Command;
import com.dorriza.beacon.filter.json.CodeFactory;
import com.dorriza.beacon.filter.xml.CommandProtocolCoder;
import com.dorriza.beacon.filter.xml.DataTransformUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The XML codec and the UDP codec: messages encoded and read back. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    private final ProtocolCodecSession session = new ProtocolCodecSession();
    private final List<byte[]> written = new ArrayList<>();

    /**
     * Each encoded buffer reaches this handler's messageSent, which copies its remaining bytes as
     * one datagram.
     */
    public CodecTest() {
        session.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageSent(IoSession ioSession, Object message) {
                IoBuffer buffer = (IoBuffer) message;
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                written.add(bytes);
            }
        });
    }

    private static Command talk(String content) {
        Command command = new Command();
        command.setCommand(Command.MSG_COMMAND_TALK);
        command.setDestID("2");
        command.setMsgContent(content);
        return command;
    }

    /**
     * The decoder keeps pieces in a session attribute, so all datagrams go through this one
     * session in the order they were written.
     */
    private Map<String, Object> jsonRoundTrip(Map<String, Object> message, int datagrams) throws Exception {
        CodeFactory codec = new CodeFactory();
        codec.getEncoder(session).encode(session, message, session.getEncoderOutput());
        assertEquals(datagrams, written.size());
        for (byte[] datagram : written) {
            codec.getDecoder(session).decode(session, IoBuffer.wrap(datagram), session.getDecoderOutput());
        }
        assertEquals(1, session.getDecoderOutputQueue().size());
        return (Map<String, Object>) session.getDecoderOutputQueue().poll();
    }

    @Test
    public void jsonShortMessageComesBackEqual() throws Exception {
        Map<String, Object> message = talk("你好").getMap();
        assertEquals(message, jsonRoundTrip(message, 1));
    }

    @Test
    public void jsonChineseContentOver20KiBIsSplitAndJoinedBackEqual() throws Exception {
        // Starts at 1 char and grows by 4 until at least 20000, ending at 1 + 4 × 5000 = 20001
        // chars, nearly all three UTF-8 bytes each.
        StringBuilder content = new StringBuilder("a");
        while (content.length() < 20000) {
            content.append("中文消息");
        }
        Map<String, Object> message = talk(content.toString()).getMap();
        assertEquals(message, jsonRoundTrip(message, 3));
    }

    @Test
    public void jsonContentUnder20KiBWhoseJsonOutgrowsTheFourDigitLengthComesBackEqual() throws Exception {
        // Each quote is escaped as two JSON chars, so 10240 quotes become 20480 chars, more than a
        // four-digit length can state. The decoder therefore has to accept JSON without the length
        // ahead of it.
        Map<String, Object> message = talk("\"".repeat(10240)).getMap();
        assertEquals(message, jsonRoundTrip(message, 1));
    }

    @Test
    public void xmlEncodesCommandInUtf8WithLengthPrefix() throws Exception {
        Command command = talk("你好 <b>");
        command.setUserName("李雷");
        new CommandProtocolCoder().encode(session, command.getMap(), session.getEncoderOutput());
        String packet = new String(written.get(0), "UTF-8");
        // The first four chars give the length in bytes after the prefix, not in chars; with
        // Chinese text the two differ.
        int length = Integer.parseInt(packet.substring(0, 4));
        assertEquals(written.get(0).length - 4, length);

        Map<String, Object> fields = DataTransformUtil.dePacket(DocumentHelper.parseText(packet.substring(4)));
        assertEquals("你好 <b>", fields.get("msgContent"));
        assertEquals("李雷", fields.get("userName"));
        // The XML fields come back as strings, so the talk command reads "4".
        assertEquals("4", fields.get("command"));
        assertEquals("2", fields.get("destID"));
        assertTrue(!fields.containsKey("sign"));
    }
}
