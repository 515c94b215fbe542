/*
 * Builds one outgoing packet for a socket send. Depending on the owner's connection state, the
 * payload is either copied as is or wrapped as header, encrypted body and trailer. The packet also
 * records the destination and the transport used.
 */
package com.lanmelio.mizudroid.sipstack;

public final class SockData {
    String address = "";
    int port = 0;
    byte[] buffer = null;
    int length = 0;
    PhoneCore owner = null;
    CallLine transport = null;
    boolean isRtp = false;
    int transportType = -1;

    public SockData()
    {
        length = 0;
        port = 0;
    }

    public SockData(PhoneCore _owner, String addr, int _port, byte[] buf, int len, CallLine _transport, boolean _isRtp)
    {
        length = 0;
        port = 0;

        // If the length or port is not positive, the object is left empty with length 0. Otherwise
        // the owner must not be null.
        if (len<=0 || _port<=0) {return;}

        address = addr;
        port = _port;
        owner = _owner;
        // The 30 spare bytes hold the header, the RTP flag byte, the trailer and a closing zero.
        buffer = new byte[len+30];

        if (owner.encryptedV2)
        {
            owner.log(5,"WARNING,using SockData while encv2", false);
        }

        // The packet is wrapped only without encryptedV2 and for connection type 4 or 5, or type 3
        // with a relay count above 0.
        if (owner.encryptedV2 || !(owner.connectionType==4 || owner.connectionType==5 || (owner.connectionType==3 && owner.rtpRelayCount>0)))
        {
            System.arraycopy(buf, 0, buffer, 0, len);
            length = len;
        }
        else
        {
            int off = 0;
            if (PhoneCore.keyLength>0) {
                buffer[off++] = owner.keyHead;
                // A random byte r from 1 to 126 follows keyHead, then r XOR keyB through keyE.
                buffer[off] = (byte) owner.randomByte(1,126);
                buffer[off + 1] = (byte) (buffer[off]^ owner.keyB);
                buffer[off + 2] = (byte) (buffer[off]^ owner.keyC);
                buffer[off + 3] = (byte) (buffer[off]^ owner.keyD);
                buffer[off + 4] = (byte) (buffer[off]^ owner.keyE);
                off+=5;
            } else {
                buffer[off++]=68; buffer[off++]=97; buffer[off++]=54; buffer[off++]=65;
            }
            if (_isRtp)
            {// marks the payload as RTP
                buffer[off++]=103;
            }
            // Payloads of 4 bytes or fewer are copied unencrypted.
            if (len>4) { off+= owner.encryptInto(buffer, off, buf, len, false); }
            else {  System.arraycopy(buf, 0, buffer, off, len); off+=len;}
            if (PhoneCore.keyLength>0) {
                buffer[off] = owner.keyHead;
                buffer[off + 1] = (byte) owner.randomByte(1,126);
                buffer[off + 2] = (byte) (buffer[off+1]^ owner.keyB);
                buffer[off + 3] = (byte) (buffer[off+1]^ owner.keyC);
                buffer[off + 4] = (byte) (buffer[off+1]^ owner.keyD);
                buffer[off + 5] = (byte) (buffer[off+1]^ owner.keyE);
                off+=6;
            } else {
                buffer[off]=68; buffer[off+1]=97; buffer[off+2]=54; buffer[off+3]=65;
                off+=4;
            }
            // For example, with a key, RTP, a 100-byte payload and encryptInto returning 100, the
            // length is 6+1+100+6 = 113 and buffer[113] is 0.
            length = off;
            buffer[length]=0;
        }

        transport = _transport;
        isRtp = _isRtp;
        if (_transport!=null) {transportType = _transport.getTransportType();}
    }

    final String describe()
    {
        try
        {
            return "SockData: addr: " + address + ":" + PhoneCore.intName(port) + " len: " + PhoneCore.intName(length) + " len: " + PhoneCore.intName(length) +
                    " trans: " + PhoneCore.intName(transportType) + " rtp: " + PhoneCore.boolToStr(isRtp);
        }
        catch (Throwable ex)
        {
            return "SockData: unknown";
        }
    }

    public final int getTransport()
    {
        // The CallLine's own transport type is preferred, then the owner's connection type, then
        // -1.
        if (transportType>=0) {return transportType;}
        if (owner!=null) {return owner.connectionType;}
        return -1;
    }

}
