package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;

import com.LorneNex.wishtalk.MyApplication;
import com.LorneNex.wishtalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class Base64CodecTest {

    @Test
    public void appStartsWithItsResources() {
        assertEquals("WishTalk", MyApplication.getContext().getString(R.string.app_name));
    }

    @Test
    public void basicAuthCredentialsRoundTrip() {
        String credentials = "alice:s3cret\u00e9";
        String encoded = Base64Codec.encodeUtf8(credentials);
        assertEquals(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)), encoded);
        assertEquals("YWxpY2U6cHc=", Base64Codec.encodeString("alice:pw"));
        assertEquals("alice:pw", Base64Codec.decodeString("YWxpY2U6cHc="));
    }

    @Test
    public void encodeBytesPadsPartialGroups() {
        byte[] data = {1, 2, 3, 4, (byte) 0xff};
        assertEquals(Base64.getEncoder().encodeToString(new byte[]{1, 2, 3, 4}), Base64Codec.encodeBytes(data, 4));
        assertEquals(Base64.getEncoder().encodeToString(data), Base64Codec.encodeBytes(data, 5));
        assertEquals("", Base64Codec.encodeBytes(data, 9));
    }
}
