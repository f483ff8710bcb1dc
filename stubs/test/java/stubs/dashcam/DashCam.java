package stubs.dashcam;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubs.StubServer;

/**
 * Stand-in for the car's dash-cam (a device on its own Wi-Fi, reached through the setting
 * "dashcamUrl"): a memory card of named files, each served for download at /files/<name>;
 * GET /dir/saveFile?filename= copies a file on the card into the emergency folder, and
 * GET /dir/deleteFile?fileType=&filename= deletes it. Both answer {"success":true}, or an error
 * status when the card has no such file.
 */
public class DashCam {
    public final StubServer server;
    private final Map<String, byte[]> card = new ConcurrentHashMap<String, byte[]>();
    private final Set<String> emergency = ConcurrentHashMap.newKeySet();

    public DashCam() throws IOException {
        server = new StubServer();
        server.route("/dir/saveFile", new StubServer.Route() {
            @Override
            public Object answer(StubServer.Request request) {
                String name = onCard(request.param("filename"));
                emergency.add(name);
                return "{\"success\":true}";
            }
        });
        server.route("/dir/deleteFile", new StubServer.Route() {
            @Override
            public Object answer(StubServer.Request request) {
                String name = onCard(request.param("filename"));
                card.remove(name);
                emergency.remove(name);
                return "{\"success\":true}";
            }
        });
        server.start();
    }

    private String onCard(String name) {
        if (name == null || !card.containsKey(name)) {
            throw new IllegalArgumentException("no file " + name + " on the card");
        }
        return name;
    }

    /** Records a file on the card; returns its download URL. */
    public String addFile(final String name, byte[] content) {
        card.put(name, content);
        server.route("/files/" + name, new StubServer.Route() {
            @Override
            public Object answer(StubServer.Request request) {
                return card.get(onCard(name));
            }
        });
        return url() + "/files/" + name;
    }

    public boolean hasFile(String name) {
        return card.containsKey(name);
    }

    public boolean isSaved(String name) {
        return emergency.contains(name);
    }

    public String url() {
        return server.url();
    }

    public void stop() {
        server.stop();
    }
}
