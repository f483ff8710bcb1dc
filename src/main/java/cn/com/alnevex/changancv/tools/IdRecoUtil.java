/*
 * Runs in three steps. YoutuSign.appSign fills the Authorization value from the idReco settings.
 * The photo is then read whole into memory and Base64-encoded into a JSON body, and OkHttp posts
 * that body asynchronously. Each early failure calls callbackContext.error and returns before any
 * request is sent.
 */
package cn.com.alnevex.changancv.tools;

import com.rendalia.common.GlobalConfig;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * ID-card recognition for the page (AppInfo "idRecognition"): the photo at imagePath goes to the
 * recognition service (Youtu's ID-card OCR) signed with YoutuSign, and the page gets the fields
 * the service read, or an error. The service's address and key pair are settings
 * (assets/config.json "idReco": url, appId, secretId, secretKey).
 */
public class IdRecoUtil {
    private static final String PATH = "/youtu/ocrapi/idcardocr";
    /** A signature stays valid for 30 days (seconds). */
    private static final long SIGN_LIFETIME = 30L * 24 * 60 * 60;
    private static final MediaType JSON_TYPE = MediaType.parse("text/json");
    /** The front of the card, the side with the name and the number. */
    private static final int CARD_FRONT = 0;

    public static void idReco(String imagePath, final CallbackContext callbackContext) {
        GlobalConfig config = GlobalConfig.instance();
        String appId = config.getString("idReco.appId");
        StringBuffer sign = new StringBuffer();
        // The expiry is the current time in seconds plus 30 days: a clock of 1,000 s gives 1,000 +
        // 2,592,000 = 2,593,000.
        long expired = System.currentTimeMillis() / 1000 + SIGN_LIFETIME;
        int signed = YoutuSign.appSign(appId, config.getString("idReco.secretId"),
                config.getString("idReco.secretKey"), expired, "", sign);
        // appSign reports success with 0; any other value is passed to the page in the error text.
        if (signed != 0) {
            callbackContext.error("sign failed: " + signed);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", appId);
            body.put("image", Base64Util.encode(readFile(imagePath)));
            body.put("card_type", CARD_FRONT);
        } catch (IOException | JSONException e) {
            callbackContext.error(e.getMessage());
            return;
        }
        Request request = new Request.Builder()
                .url(config.getString("idReco.url") + PATH)
                .header("Authorization", sign.toString())
                .post(RequestBody.create(JSON_TYPE, body.toString()))
                .build();
        // enqueue returns at once, and the callbacks run on OkHttp's own threads, not on the
        // caller's.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callbackContext.error(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                try {
                    JSONObject reply = new JSONObject(text);
                    // A reply without errorcode counts as -1 and takes the error path. On 0 the
                    // page gets the whole reply object.
                    if (reply.optInt("errorcode", -1) == 0) {
                        callbackContext.success(reply);
                    } else {
                        callbackContext.error(reply.optString("errormsg"));
                    }
                } catch (JSONException e) {
                    // A body that is not JSON is reported by its HTTP status instead, for example
                    // "HTTP 502".
                    callbackContext.error("HTTP " + response.code());
                }
            }
        });
    }

    private static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Reads to the end of the file in 8 KB chunks; read returns -1 there, which ends the
            // loop.
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
