/*
 * Checks how Constants builds signed API requests: a GET call puts the action, app id, timestamp,
 * signature, URL-encoded params and saved token into slash-separated URL segments, and a POST call
 * puts the same signature into its form. Both tests recompute the signature as md5 of app id plus
 * access key plus timestamp plus md5 of the params JSON.
 */
package com.quavedor.haoxue_gaokao.http;

import static org.junit.Assert.assertEquals;

import com.quavedor.haoxue_gaokao.AppTest;
import com.quavedor.haoxue_gaokao.util.Md5Util;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;

import org.junit.Test;

import java.net.URLDecoder;

public class ConstantsTest extends AppTest {

    @Test
    public void aGetCarriesTheSignedParamsAndTheToken() throws Exception {
        SharedPreferencesUtil.saveString("token", "t0k");
        String params = "{\"course_id\":\"1001\",\"a b\":\"x/y+z\"}";
        String url = Constants.apiGet("get_course_info", params);
        // Strips the API base and splits on "/", so the tested values sit at even positions 0, 2,
        // 4, 6, 8 and 10.
        String[] parts = url.substring(Host().apiUrl().length()).split("/");
        assertEquals("get_course_info", parts[0]);
        assertEquals("YOUR_APP_ID", parts[2]);
        // The timestamp is read back from the URL, so the signature can be recomputed without
        // knowing the clock.
        assertEquals(Md5Util.md5("YOUR_APP_IDYOUR_ACCESS_KEY" + parts[4] + Md5Util.md5(params)), parts[6]);
        // The params hold a space, "/" and "+", so they only come back whole if they were
        // URL-encoded as one segment.
        assertEquals(params, URLDecoder.decode(parts[8], "UTF-8"));
        assertEquals("t0k", parts[10]);
    }

    @Test
    public void aPostCarriesTheSameFieldsInTheForm() {
        Constants.PostData post = Constants.apiPost("do_comment", "{\"content\":\"好\"}");
        assertEquals(Host().apiUrl() + "do_comment", post.url);
        String form = post.params.toString();
        // Pulls the digits after "ts=" out of the form's string form, since the timestamp isn't
        // known ahead.
        String ts = form.replaceAll(".*ts=(\\d+).*", "$1");
        assertEquals(true, form.contains("sign=" + Md5Util.md5("YOUR_APP_IDYOUR_ACCESS_KEY" + ts + Md5Util.md5("{\"content\":\"好\"}"))));
    }

    private static backend.BackendServer Host() {
        return com.quavedor.haoxue_gaokao.host.Host.backend();
    }
}
