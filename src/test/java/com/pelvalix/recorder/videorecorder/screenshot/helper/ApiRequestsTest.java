/*
 * Drives the API helpers against the ServerRule's test server. The test first fixes the device's
 * ANDROID_ID, then requests native ads and checks that only the requested count comes back. It
 * then runs the verify-code and register recheck twice: once for a phone the server treats as pro
 * and once for a phone it does not. The into helper turns each success callback into a one-slot
 * array that await polls.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.provider.Settings;

import com.fenmeza.jbase.network.EmptyCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ServerRule;

import static apiserver.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {

    @Rule
    public ServerRule api = new ServerRule();

    /**
     * Only onSuccess is overridden, so a failed request leaves the slot null and the matching
     * await never sees its condition met.
     */
    private static <D> EmptyCallback<D> into(Object[] answer) {
        return new EmptyCallback<D>() {
            @Override public void onSuccess(D data) {
                answer[0] = data;
            }
        };
    }

    @Test
    public void nativeAdsAndTheProRecheckAreSignedAsTheServerChecks() throws Exception {
        // The same "device-1" id is passed to registerWithoutPro in recheck, so both requests
        // identify the same device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Two ads are configured, but the request asks for 1, so only the first ("One") may come
        // back.
        api.data("ad.1.title=One", "ad.1.url=https://example.org/1", "ad.2.title=Two");
        Object[] ads = new Object[1];
        ApiRequests.requestNativeAds(true, 1, into(ads));
        await(() -> ads[0] != null);
        JSONArray list = new JSONObject((String) ads[0]).getJSONArray("ads");
        assertEquals(1, list.length());
        assertEquals("One", list.getJSONObject(0).getString("title"));

        // The server's proPhones set decides which phones get a pro answer.
        api.server.proPhones.add("5550100");
        JSONObject pro = recheck("5550100");
        assertEquals(1, pro.getInt("status_code"));
        // A pro phone gets a non-empty pro_token.
        assertFalse(pro.optString("pro_token").isEmpty());
        JSONObject notPro = recheck("5550111");
        assertEquals(1, notPro.getInt("status_code"));
        // A phone that isn't pro still gets status_code 1, but with neither pro_token nor
        // trans_info.
        assertTrue(!notPro.has("pro_token") && !notPro.has("trans_info"));
    }

    /**
     * The calls must run in order: the code request has to finish before lastSms(phone) can return
     * the code that registerWithoutPro needs.
     */
    private JSONObject recheck(String phone) throws InterruptedException {
        Object[] code = new Object[1];
        ApiRequests.requestVerifyCode(1, phone, into(code));
        await(() -> code[0] != null);
        Object[] answer = new Object[1];
        ApiRequests.registerWithoutPro(phone, "device-1", api.server.lastSms(phone), into(answer));
        await(() -> answer[0] != null);
        return (JSONObject) answer[0];
    }
}
