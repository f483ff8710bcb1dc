/*
 * Checks each request's signature first and answers errorcode -1 with the reason when it fails;
 * otherwise it runs local OCR on the Base64 photo and builds the reply only from the first
 * 18-character citizen number found, answering -5208 when there is none.
 */
package stubs.idreco;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.StubServer;

/**
 * Stands in for the ID-card recognition service behind IdRecoUtil (Youtu's ID-card OCR, a
 * remote service that can't be reached from here), on StubServer. It checks the request's
 * signature (Base64 of HMAC-SHA1 then the plain text "a=&k=&e=&t=&r=&u=") against the key pair it
 * was given, then reads the card photo with Debian's tesseract-ocr and answers the citizen number
 * it finds there, with the birth date and sex that the number encodes.
 */
public class IdRecoServer {
    public static final String PATH = "/youtu/ocrapi/idcardocr";
    private static final Pattern ID_NUMBER = Pattern.compile("\\d{17}[\\dX]");
    private static final int HMAC_LENGTH = 20;

    public final StubServer server;
    private final String appId;
    private final String secretId;
    private final String secretKey;

    public IdRecoServer(String appId, String secretId, String secretKey) throws IOException {
        this.appId = appId;
        this.secretId = secretId;
        this.secretKey = secretKey;
        server = new StubServer().route(PATH, new StubServer.Route() {
            @Override
            public Object answer(StubServer.Request request) throws Exception {
                return recognise(request);
            }
        });
    }

    public IdRecoServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    private String recognise(StubServer.Request request) throws Exception {
        JSONObject body = new JSONObject(request.bodyText());
        String refused = checkSign(request.headers.get("authorization"), body.optString("app_id"));
        if (refused != null) {
            return reply(-1, refused);
        }
        String text = ocr(Base64.getDecoder().decode(body.getString("image")));
        Matcher number = ID_NUMBER.matcher(text.toUpperCase().replaceAll("\\s", ""));
        if (!number.find()) {
            return reply(-5208, "no id number in the image");
        }
        String id = number.group();
        JSONObject reply = new JSONObject(reply(0, "OK"));
        reply.put("id", id);
        reply.put("birth", Integer.parseInt(id.substring(6, 10)) + "/" + Integer.parseInt(id.substring(10, 12))
                + "/" + Integer.parseInt(id.substring(12, 14)));
        reply.put("sex", (id.charAt(16) - '0') % 2 == 1 ? "男" : "女");
        return reply.toString();
    }

    /** Returns why the signature is refused, or null when it holds. */
    private String checkSign(String sign, String bodyAppId) throws Exception {
        if (sign == null) {
            return "no signature";
        }
        byte[] all = Base64.getDecoder().decode(sign);
        if (all.length <= HMAC_LENGTH) {
            return "signature too short";
        }
        byte[] plain = Arrays.copyOfRange(all, HMAC_LENGTH, all.length);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        if (!MessageDigest.isEqual(mac.doFinal(plain), Arrays.copyOf(all, HMAC_LENGTH))) {
            return "signature mismatch";
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : new String(plain, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            fields.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        if (!appId.equals(fields.get("a")) || !appId.equals(bodyAppId)) {
            return "wrong app id";
        }
        if (!secretId.equals(fields.get("k"))) {
            return "wrong secret id";
        }
        if (Long.parseLong(fields.get("e")) < System.currentTimeMillis() / 1000) {
            return "signature expired";
        }
        return null;
    }

    private static String ocr(byte[] image) throws Exception {
        File file = File.createTempFile("idcard", ".img");
        try {
            Files.write(file.toPath(), image);
            // Recognition runs locally through the tesseract program, which must be on the PATH,
            // so what the stub can read depends on that program's output and not on a remote
            // service.
            Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout", "--psm", "6")
                    .redirectErrorStream(true).start();
            String text = new String(readAll(tesseract.getInputStream()), StandardCharsets.UTF_8);
            if (!tesseract.waitFor(30, TimeUnit.SECONDS)) {
                tesseract.destroy();
                throw new IOException("tesseract took too long");
            }
            return text;
        } finally {
            file.delete();
        }
    }

    private static String reply(int code, String message) throws Exception {
        return new JSONObject().put("errorcode", code).put("errormsg", message).toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}
