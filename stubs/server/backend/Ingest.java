// Stand-in for the app's live ingest server, the RTMP address /media/addstreamingvideo hands out:
// Debian's nginx with its RTMP module (stubs/nginx/nginx.conf), started at first need on a free
// port of the stand-in's address, recording each stream under a folder of its own.
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public final class Ingest {

    private static Process nginx;
    private static File record;
    private static int port;

    private Ingest() {
    }

    /**
     * The RTMP application streams are published to, under their key.
     */
    public static synchronized String url() throws IOException {
        if (nginx == null || !nginx.isAlive()) {
            start();
        }
        return "rtmp://" + StandInServer.HOST + ":" + port + "/live";
    }

    /**
     * What nginx recorded of the stream published under this key.
     */
    public static synchronized File recording(String key) {
        return new File(record, key + ".flv");
    }

    private static void start() throws IOException {
        InetAddress address = InetAddress.getByName(StandInServer.HOST);
        try (ServerSocket socket = new ServerSocket(0, 1, address)) {
            port = socket.getLocalPort();
        }
        File prefix = Files.createTempDirectory("ingest").toFile();
        record = new File(prefix, "rec");
        new File(prefix, "logs").mkdirs();
        record.mkdirs();
        String conf = new String(Files.readAllBytes(new File("stubs/nginx/nginx.conf").toPath()), UTF_8)
                .replace("@ADDRESS@", address.getHostAddress()).replace("@PORT@", "" + port)
                .replace("@RECORD@", record.getPath());
        File confFile = new File(prefix, "nginx.conf");
        Files.write(confFile.toPath(), conf.getBytes(UTF_8));
        nginx = new ProcessBuilder("nginx", "-p", prefix + "/", "-c", confFile.getPath(), "-e", prefix + "/logs/error.log")
                .redirectErrorStream(true).redirectOutput(new File(prefix, "logs/nginx.out")).start();
        Process started = nginx;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket(address, port)) {
                return;
            } catch (IOException e) {
                if (i == 100 || !started.isAlive()) {
                    throw e;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }
}
