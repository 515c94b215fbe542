/*
 * Wraps a native GSM codec from the gsm_jni library; init sets each instance up as either an
 * encoder or a decoder. encode and decode check that init succeeded, that the direction matches
 * and that the input length is in range. They then call the native routine and check its output
 * length too. A failed check or an Exception is logged through client and returns 0, so 0 means no
 * data.
 */
package com.lanmelio.mizudroid.sipstack;

/**
 * JNI wrapper of the GSM codec.
 */

public class gsmnative {
	boolean encoder = true;
	boolean initialized = false;
	PhoneCore client = null;

	public gsmnative(PhoneCore client) {
		super();
		this.client = client;
	}

	/**
	 * The native routines return a count of output bytes; initex takes 1 for an encoder or 0 for a
	 * decoder, and init treats a positive result as success.
	 */
	private native int encodeex(byte input16[], int len, byte[] output);
	private native int decodeex(byte input[], int len, byte[] output);
	private native int initex(int encoder);

	public final int encode(byte[] input16, int len, byte output[]) {
        try
        {
          if (!initialized)
          {
            client.log(3, "ERROR,gsm using unitialized codec  on encode",false);
            return 0;
          }
          else if (!encoder)
          {
            client.log(3, "ERROR,gsm using encoder on decoder codec",false);
            return 0;
          }
          else if (len<320 || len>9000)
          {
            client.log(3, "ERROR,invalid pcm to gsm packet length " + PhoneCore.format(len),false);
            return 0;
          }
          // Input must be 320 to 9000 bytes of 16-bit PCM, and the encoded result must be 32 to
          // 9000 bytes or it is rejected.
          len = encodeex(input16, len, output);
          if (len<32 || len>9000)
          {
              if (output!=null) client.log(3, "ERROR,invalid pcm to gsm packet length2 " + PhoneCore.format(len) + " " + PhoneCore.format(output.length),false);
              else client.log(3, "ERROR,invalid pcm to gsm packet length2 " + PhoneCore.format(len),false);
              return 0;
          }
          else if (len<0) len=0;
        }
        catch (Exception ee)
        {
          client.log(3, "gsmencode", ee);
          return 0;
        }
        return len;
	}

	public final boolean init(boolean encoder) {
        try
        {
          this.encoder = encoder;
          // The library loads here, so an UnsatisfiedLinkError is caught by the Throwable handler
          // and init returns false unless an earlier call succeeded.
          System.loadLibrary("gsm_jni");
          if (encoder)
          {
            if (initex(1) > 0)
            {
                initialized = true;
                client.log(3, "EVENT,gsm init ok",false);
            }
            else client.log(2, "ERROR,gsm init failed",false);
          }
          else
          {
            if (initex(0)>0)
            {
                initialized = true;
                client.log(3, "EVENT,gsm init ok",false);
            }
            else client.log(2, "ERROR,gsm init failed",false);
          }
        }
        catch (Throwable ee)
        {
          client.log(3, "gsm", ee);
        }
        return initialized;
	}

	public final int decode(byte input[], int len, byte[] output16) {
        try
        {
          if (!initialized)
          {
            client.log(3, "ERROR,gsm using unitialized codec on decode",false);
            return 0;
          }
          else if (encoder)
          {
            client.log(3, "ERROR,gsm using decoder on encoder codec",false);
            return 0;
          }
          else if (len<32 || len>3000)
          {
            client.log(3, "ERROR,invalid gsm to pcm packet length " + PhoneCore.format(len),false);
            return 0;
          }
          // Decode accepts 32 to 3000 input bytes and requires 320 to 9000 PCM bytes back.
          len = decodeex(input, len, output16);
          if (len<320 || len>9000)
          {
              if (output16!=null) client.log(3, "ERROR,invalid gsm to pcm packet length 2 " + PhoneCore.format(len) + " " + PhoneCore.format(output16.length),false);
              else client.log(3, "ERROR,invalid gsm to pcm packet length 2 " + PhoneCore.format(len),false);
              return 0;
          }
          if (len<0) len = 0;
        }
        catch (Exception ee)
        {
          client.log(3, "gsmdecode", ee);
          return 0;
        }
        return len;
	}
}
