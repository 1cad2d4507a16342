/*
 * Robolectric tests of DataDecoder's TCP framing. Each frame is a 4-byte little-endian byte count
 * followed by that many UTF-8 bytes, and it decodes to one String. A ProtocolCodecSession marked
 * as a stream transport plays the socket's session. frame builds a frame and receive feeds one
 * byte range of it to the same decoder. One test splits a frame over four reads and expects
 * nothing until the last; the other puts two frames in one read and expects both strings in order.
 */
package com.dorriza.im.codec;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TCP framing: a 4-byte little-endian length, then UTF-8 text. */
@RunWith(RobolectricTestRunner.class)
public class DataDecoderTest {
    private final DataDecoder decoder = new DataDecoder();
    private final ProtocolCodecSession session = new ProtocolCodecSession();

    @Before
    public void streamTransport() {
        // connectionless false and fragmentation true describe a TCP-like stream, where one frame
        // can arrive over several reads.
        session.setTransportMetadata(new DefaultTransportMetadata("nio", "socket", false, true,
                InetSocketAddress.class, IoSessionConfig.class, Object.class));
    }

    private static byte[] frame(String text) throws Exception {
        byte[] data = text.getBytes("UTF-8");
        // For example, "one" is 3 bytes, giving the 7-byte frame 03 00 00 00 'o' 'n' 'e'.
        IoBuffer buffer = IoBuffer.allocate(data.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(data.length).put(data).flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    private void receive(byte[] bytes, int from, int to) throws Exception {
        decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(bytes, from, to)), session.getDecoderOutput());
    }

    @Test
    public void frameInPiecesIsDecodedOnceWhole() throws Exception {
        byte[] bytes = frame("{\"msgContent\":\"你好\"}");
        // The text is 23 UTF-8 bytes, so the frame is 27. The cut at 2 falls inside the length
        // prefix and the one at 9 inside the JSON text. The third read stops 2 bytes short of the
        // end.
        receive(bytes, 0, 2);
        receive(bytes, 2, 9);
        receive(bytes, 9, bytes.length - 2);
        assertEquals(0, session.getDecoderOutputQueue().size());
        receive(bytes, bytes.length - 2, bytes.length);
        assertEquals("{\"msgContent\":\"你好\"}", session.getDecoderOutputQueue().poll());
    }

    @Test
    public void twoFramesInOneReadGiveTwoMessages() throws Exception {
        byte[] first = frame("one");
        byte[] second = frame("two");
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        receive(both, 0, both.length);
        assertEquals("one", session.getDecoderOutputQueue().poll());
        assertEquals("two", session.getDecoderOutputQueue().poll());
    }
}
