/*
 * Stand-in for the LLRP Toolkit's net layer on MINA 2 (see LLRPEndpoint).
 */
package org.llrp.ltk.net;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.llrp.ltk.generated.LLRPMessageFactory;
import org.llrp.ltk.types.LLRPMessage;

/**
 * LLRP binary frames to and from LLRPMessage. A frame's header is 10 bytes: 3 reserved bits, the
 * 3-bit protocol version and the 10-bit message type, then the frame length (header included)
 * and the message ID, 4 bytes each.
 */
public class LLRPProtocolCodecFactory implements ProtocolCodecFactory {

	private static final int HEADER_LENGTH = 10;

	private final int version;

	private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
			out.write(IoBuffer.wrap(((LLRPMessage) message).encodeBinary()));
		}
	};

	private final ProtocolDecoder decoder = new CumulativeProtocolDecoder() {
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
			if (in.remaining() < HEADER_LENGTH) {
				return false;
			}
			int frameVersion = (in.get(in.position()) >> 2) & 0x7;
			long length = in.getUnsignedInt(in.position() + 2);
			if (frameVersion != version || length < HEADER_LENGTH) {
				throw new ProtocolDecoderException("Not an LLRP version " + version + " frame: " + in.getHexDump());
			}
			if (in.remaining() < length) {
				return false;
			}
			byte[] frame = new byte[(int) length];
			in.get(frame);
			out.write(LLRPMessageFactory.createLLRPMessage(frame));
			return true;
		}
	};

	/**
	 * @param version the LLRP protocol version of the frames (1 for LLRP 1.0.1)
	 */
	public LLRPProtocolCodecFactory(int version) {
		this.version = version;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}
}
