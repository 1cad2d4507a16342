/*
 * Splits the incoming byte stream back into the length-prefixed UTF-8 text frames that DataCoder
 * writes. A frame that arrives over several reads is kept in a DataState stored as the session
 * attribute dataState. It holds the length from the header, the bytes so far and their count, and
 * it is removed once the frame is complete.
 */
package com.dorriza.im.codec;

import android.util.Log;

import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class DataDecoder extends CumulativeProtocolDecoder {
    public static final String TAG = DataDecoder.class.getName();

    @Override
    protected boolean doDecode(IoSession ioSession, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        boolean decoded = false;
        in.order(ByteOrder.LITTLE_ENDIAN);
        // With no saved state and fewer than 4 bytes, nothing is read and false is returned, which
        // leaves the bytes buffered for the next call.
        if(ioSession.containsAttribute("dataState") || in.remaining() >= 4){//有未接收完的数据包，或缓存中含有一个完整的数据头
            DataState state = (DataState) ioSession.getAttribute("dataState");
            if (state == null){//无有效状态，则说明现在是缓存中第一次接收到到的数据，其实也就是第一个数据包
                int total = in.getInt();//获取数据体的总长度
                if (total < 0) {
                    throw new ProtocolDecoderException("Invalid data length: " + total);
                }
                state = new DataState();
                state.setComplete(0);
                state.setTotal(total);
                state.setData(new byte[0]);
                ioSession.setAttribute("dataState",state);
            }

            int less = state.getTotal() - state.getComplete();
            Log.d(TAG, "less :" + less);
            Log.d(TAG, "total:"+in.remaining());
            // If total is 10 and 6 bytes are held, less is 4; a 5-byte read fills the frame and
            // leaves 1 byte, and returning true makes the cumulative decoder call again for the
            // next frame. A total of 0 yields an empty string.
            if (in.remaining() >= less){//剩余数据足以补全当前数据包
                byte[] full = Arrays.copyOf(state.getData(), state.getTotal());
                in.get(full,state.getComplete(),less);
                state.setData(full);
                ioSession.removeAttribute("dataState");//完整，移除状态

                String str = new String(state.getData(),"utf-8");
                Log.d(TAG, "data: " + str);
                out.write(str);

                decoded = true;
            }else{//数据包不完整，先保存已收到的部分
                // All remaining bytes go into the partial frame, so the buffer is drained and
                // returning false asks for more input.
                int complete = state.getComplete();
                int received = in.remaining();
                byte[] partial = Arrays.copyOf(state.getData(), complete + received);
                in.get(partial,complete,received);
                state.setData(partial);
                state.setComplete(received+complete);
            }

        }
            return decoded;
    }

    class DataState{
        private int complete;
        private int total;
        private byte[] data;

        public int getComplete() {
            return complete;
        }

        public void setComplete(int complete) {
            this.complete = complete;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }
}
