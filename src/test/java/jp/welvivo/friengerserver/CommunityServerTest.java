package jp.welvivo.friengerserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CommunityServerTest {

	private static String call(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int n; (n = in.read()) >= 0;) {
			b.write(n);
		}
		return c.getResponseCode() + " " + b.toString("UTF-8");
	}

	@Test
	public void loginThenHomeNeedsTheToken() throws Exception {
		String api = new JSONObject(call(CommunityServer.settingsUrl(), null).substring(4)).getString("api");
		String app = api + "/api/v1/apps/" + CommunityServer.APP_ID + "/user/";
		String me = new JSONObject(call(app + "login/", "user_game_id=test-uuid&name=Tester&os=android&language=en&uuid=d1").substring(4)).getString("oid");
		assertEquals(me, new JSONObject(call(app + "login/", "user_game_id=test-uuid&name=X").substring(4)).getString("oid"));
		String h = CommunityServer.token(CommunityServer.APP_ID, CommunityServer.APP_SECRET);
		JSONObject home = new JSONObject(call(app + me + "/group/home/?h=" + h, null).substring(4));
		assertTrue(home.getJSONArray("hot_threads").length() > 0);
		assertEquals(0, home.getJSONArray("my_threads").length());
		assertTrue(call(app + me + "/group/home/?h=" + CommunityServer.token(CommunityServer.APP_ID, "wrong"), null).startsWith("401"));
		String tid = home.getJSONArray("hot_threads").getJSONObject(0).getString("oid");
		call(app + me + "/group/" + tid + "/join/?h=" + h, null);
		JSONObject tl = new JSONObject(call(app + me + "/post/" + tid + "/timeline/?d=down&h=" + h, null).substring(4));
		assertTrue(tl.getBoolean("is_joined"));
		String pid = tl.getJSONArray("data").getJSONObject(0).getString("oid");
		assertEquals("200 {\"data\":1}", call(app + me + "/post/" + pid + "/like/?h=" + h, null));
		JSONObject detail = new JSONObject(call(app + me + "/post/" + pid + "/detail/?h=" + h, null).substring(4));
		assertTrue(detail.getBoolean("is_liked") && detail.getJSONObject("group").getBoolean("is_joined"));
	}
}
