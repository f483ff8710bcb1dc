package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import stubs.StubServer;

/**
 * Stand-in for the back end's splash banners (the real back end is not reachable): the welcome
 * page list (getAppWelcomePage) from the banners it holds, the image download through the file
 * cloud by handle, and the banner log (recordAppWelcomeLog), whose entries it keeps.
 */
public class BannerRoutes {
    public static final String WELCOME_PAGE = "/appserver/api/appResource/getAppWelcomePage";
    public static final String DOWNLOAD = "/filecloud/filedown/down";
    public static final String WELCOME_LOG = "/appserver/api/appResource/recordAppWelcomeLog";

    /** One banner as the back end keeps it; times are ms since the epoch. */
    public static class Banner {
        public long validStart;
        public long validEnd;
        public int priority;
        public long updateAt;
        public String imageHandler;
        public String wallpaperId;
        public byte[] image;
    }

    public final List<Banner> banners = new CopyOnWriteArrayList<Banner>();
    /** Each logged banner action: token, imageLocation, actionType. */
    public final List<Map<String, String>> logs = new CopyOnWriteArrayList<Map<String, String>>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    public static BannerRoutes install(StubServer server) {
        final BannerRoutes routes = new BannerRoutes();
        server.route(WELCOME_PAGE, new StubServer.Route() {
            @Override
            public Object answer(StubServer.Request request) throws Exception {
                return routes.welcomePage(request);
            }
        });
        server.route(DOWNLOAD, new StubServer.Route() {
            @Override
            public Object answer(StubServer.Request request) throws Exception {
                return routes.download(request);
            }
        });
        server.route(WELCOME_LOG, new StubServer.Route() {
            @Override
            public Object answer(StubServer.Request request) throws Exception {
                routes.logs.add(request.params);
                return new JSONObject().put("success", true).put("code", "0").toString();
            }
        });
        return routes;
    }

    /** Adds a banner whose image is a small PNG of one colour. */
    public Banner add(long validStart, long validEnd, int priority, long updateAt, int rgb) throws Exception {
        Banner banner = new Banner();
        banner.validStart = validStart;
        banner.validEnd = validEnd;
        banner.priority = priority;
        banner.updateAt = updateAt;
        banner.wallpaperId = String.valueOf(banners.size() + 1);
        banner.imageHandler = "banner" + banner.wallpaperId;
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        banner.image = png.toByteArray();
        files.put(banner.imageHandler, banner.image);
        banners.add(banner);
        return banner;
    }

    private String welcomePage(StubServer.Request request) throws Exception {
        if (request.param("token") == null || request.param("token").isEmpty()) {
            return new JSONObject().put("success", false).put("msg", "token not exists").toString();
        }
        JSONArray data = new JSONArray();
        for (Banner banner : banners) {
            data.put(new JSONObject().put("validStart", banner.validStart).put("validEnd", banner.validEnd)
                    .put("priority", banner.priority).put("updateAt", banner.updateAt)
                    .put("imageHandler", banner.imageHandler).put("wallpaperId", banner.wallpaperId));
        }
        return new JSONObject().put("success", true).put("data", data).toString();
    }

    private byte[] download(StubServer.Request request) throws Exception {
        byte[] file = files.get(String.valueOf(request.param("dsshandle")));
        if (file == null || request.param("token") == null) {
            throw new FileNotFoundException("no file " + request.param("dsshandle"));
        }
        return file;
    }
}
