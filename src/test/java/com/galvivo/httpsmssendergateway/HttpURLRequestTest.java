package com.galvivo.httpsmssendergateway;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HttpURLRequestTest extends AppTest {

    @Test
    public void getDataReturnsBodyOrNullWhenNothingListens() {
        // The gateway writes no newline, so this expects getData itself to end the body with one.
        assertEquals("{\"code\":\"0\"}\n", HttpURLRequest.getData(gateway.url() + "get_sms.php", "userID=1"));
        gateway.stop();
        assertNull(HttpURLRequest.getData(gateway.url() + "get_sms.php", "userID=1"));
    }
}
