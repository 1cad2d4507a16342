/*
 * Gives MINA's codec filter one CommandProtocolCoder and one CommandProtocolDecoder for the UDP
 * JSON messages. Every session gets these same two instances, so the decoder keeps the pieces of a
 * split message in a session attribute rather than in its own fields.
 */
package com.dorriza.beacon.filter.json;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class CodeFactory implements ProtocolCodecFactory {
    private final ProtocolEncoder encoder = new CommandProtocolCoder();
    private final ProtocolDecoder decoder = new CommandProtocolDecoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }
}
