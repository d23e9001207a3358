// Stand-in harness, not part of the SDK: starts the Node.js stand-in for the servers AiDeal talks to
// (stubs/aideal-server) for the tests and the example, and points the host's manifest at it.
package standin.aideal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts and stops the AiDeal stand-in server (stubs/aideal-server/server.js, Node.js with
 * socket.io) for tests and the example: config/campaign host, socket.io visitor server and
 * Rollbar item endpoint on 127.0.0.1 with an ephemeral port. Needs `npm ci --prefix
 * stubs/aideal-server` to have been run.
 */
public final class AiDealServer implements AutoCloseable {
    private final Process process;
    public final int port;

    private AiDealServer(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    public static AiDealServer start() throws IOException {
        File dir = new File("stubs/aideal-server");
        Process process = new ProcessBuilder("node", "server.js")
                .directory(dir)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("listening ")) {
            process.destroy();
            throw new IOException("aideal-server did not start: " + line);
        }
        return new AiDealServer(process, Integer.parseInt(line.substring("listening ".length()).trim()));
    }

    /** Base URL, e.g. http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * The host's manifest meta-data that names AiDeal's servers, pointed at the stand-in and set
     * under Robolectric, with the given entries beside them.
     */
    public void setHostMetaData(Application app, Bundle metaData) {
        metaData.putString("apr_http_host", url() + "api/v1/");
        metaData.putString("apr_socket_host", url());
        metaData.putString("apr_rollbar_url", url() + "api/1/item/");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** What the stand-in recorded so far, as a JSON array of {apikey, event, data, sid, at}. */
    public String records() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + "records").openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
