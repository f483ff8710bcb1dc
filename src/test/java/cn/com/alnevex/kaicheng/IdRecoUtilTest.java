package cn.com.alnevex.kaicheng;

import cn.com.alnevex.changancv.tools.IdRecoUtil;

import com.rendalia.common.GlobalConfig;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.idreco.IdRecoServer;

import static org.junit.Assert.assertEquals;

public class IdRecoUtilTest extends AppTestBase {
    private IdRecoServer service;

    @After
    public void stopService() {
        if (service != null) {
            service.stop();
        }
    }

    @Test
    public void readsTheNumberOffTheCardPhoto() throws Exception {
        MainActivity activity = launch(null).get();
        PageBridge page = new PageBridge(activity);
        GlobalConfig config = GlobalConfig.instance();
        service = new IdRecoServer(config.getString("idReco.appId"), config.getString("idReco.secretId"),
                config.getString("idReco.secretKey")).start();
        config.getJSONObject().getJSONObject("idReco").put("url", service.server.url());
        File photo = card(activity.getCacheDir(), "11010519491231002X");

        IdRecoUtil.idReco(photo.getPath(), new CallbackContext("AppInfo1", page.appView));
        JSONObject read = new JSONObject(page.result("AppInfo1").substring(1));
        assertEquals("11010519491231002X", read.getString("id"));
        assertEquals("1949/12/31", read.getString("birth"));
        assertEquals("女", read.getString("sex"));
    }

    static File card(File dir, String number) throws Exception {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(640, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 200);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 40));
        g.drawString(number, 30, 120);
        g.dispose();
        File file = new File(dir, "idcard.png");
        ImageIO.write(image, "png", file);
        return file;
    }
}
