/*
 * Stand-in for the Temp2Cloud cloud dashboard, which can't be had here: a small HTTPS server on
 * localhost that answers ServerInterfaceCore's posts from its own data. The app reaches it only
 * through the DASHBOARD_URL setting. See README.md.
 *
 * Request body, form-encoded: <DASHBOARD_KEY>={<KEY1>,<KEY2>,<KEY3>,<command ordinal>,<fields>,DONT CARE};
 * Answer: [<code>]=... as ServerInterfaceCore.processResponse reads it.
 *
 * Data folder: companies.txt (company,user,password,user index,company index, one a line) and
 * localhost.p12 (the self-signed localhost certificate, password t2cstub), read only.
 * Work folder: records.txt (one line a record it took) and configs.txt (company<TAB>settings
 * string, sent once with the next record of that company).
 *
 * Run: java stubs/host/standin/DashboardServer.java <port> [data folder] [work folder]
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DashboardServer {
    public static final String STORE_PASSWORD = "t2cstub";
    // ServerInterfaceCore.PostCommands ordinals
    static final int CMD_DATA_ENTRY = 0;
    static final int CMD_LOGIN_ENTRY = 5;
    static final int CMD_VERIFY_COMPANY = 7;
    // Failure codes, taken from ServerInterfaceCore.FAILED_NUMBERS
    static final String UNKNOWN_COMPANY = "203";
    static final String WRONG_CREDENTIALS = "205";
    static final String BAD_REQUEST = "501";
    static final String RECORD_END = "\"}}#!~@;";

    private final Path dataDir;
    private final Path workDir;
    private final HttpsServer server;

    public DashboardServer(int port, Path dataDir, Path workDir) throws Exception {
        this.dataDir = dataDir;
        this.workDir = workDir;
        Files.createDirectories(workDir);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dataDir.resolve("localhost.p12"))) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // a form: <DASHBOARD_KEY>=<the request, URL-encoded>
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String body = URLDecoder.decode(form.split("&", 2)[0], StandardCharsets.UTF_8);
            byte[] answer = answer(body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    public DashboardServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The records taken so far, one line each: the fields as the app sent them. */
    public List<String> records() throws IOException {
        Path file = workDir.resolve("records.txt");
        return Files.exists(file) ? Files.readAllLines(file) : new ArrayList<>();
    }

    /** Leaves a settings string for the company, sent with its next record. */
    public void queueConfigs(String company, String configs) throws IOException {
        Files.writeString(workDir.resolve("configs.txt"), company + "\t" + configs + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    synchronized String answer(String body) throws IOException {
        int open = body.indexOf("={");
        int close = body.lastIndexOf(",DONT CARE};");
        if (open < 0 || close < open) {
            return "[" + BAD_REQUEST + "]=BAD REQUEST";
        }
        String[] parts = body.substring(open + 2, close).split(",", -1);
        if (parts.length < 5) {
            return "[" + BAD_REQUEST + "]=BAD REQUEST";
        }
        int command = Integer.parseInt(parts[3]);
        if (command == CMD_VERIFY_COMPANY) {
            return find(parts[4], null, null) != null ? "[200]={}" : "[" + UNKNOWN_COMPANY + "]=UNKNOWN COMPANY";
        }
        if (command == CMD_LOGIN_ENTRY && parts.length >= 7) {
            if (find(parts[4], null, null) == null) {
                return "[" + UNKNOWN_COMPANY + "]=UNKNOWN COMPANY";
            }
            String[] user = find(parts[4], parts[5], parts[6]);
            if (user == null) {
                return "[" + WRONG_CREDENTIALS + "]=WRONG CREDENTIALS";
            }
            return "[200]={\"ROW CNTS\":\"1\"}\n{\"" + user[3] + "\":\"" + user[4] + RECORD_END;
        }
        if (command == CMD_DATA_ENTRY) {
            // each field is followed by a comma, so the last part is empty
            String fields = String.join(",", Arrays.copyOfRange(parts, 4, parts.length - 1));
            Files.writeString(workDir.resolve("records.txt"), fields + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            String configs = takeConfigs(parts.length > 5 ? parts[5] : "");
            if (configs != null) {
                return "[200]={\"ROW CNTS\":\"1\"}\n{\"Configs\":\"" + configs + RECORD_END;
            }
            return "[200]={}";
        }
        return "[" + BAD_REQUEST + "]=BAD REQUEST";
    }

    /** The companies.txt line for a company (and user and password, when given), or null. */
    String[] find(String company, String user, String password) throws IOException {
        for (String line : Files.readAllLines(dataDir.resolve("companies.txt"))) {
            String[] row = line.split(",");
            if (line.startsWith("#") || row.length < 5 || !row[0].equalsIgnoreCase(company)) {
                continue;
            }
            if (user == null || (row[1].equals(user) && row[2].equals(password))) {
                return row;
            }
        }
        return null;
    }

    /** Takes out the first settings string waiting for the company with this index. */
    String takeConfigs(String companyIndex) throws IOException {
        Path file = workDir.resolve("configs.txt");
        if (!Files.exists(file)) {
            return null;
        }
        List<String> lines = new ArrayList<>(Files.readAllLines(file));
        for (int i = 0; i < lines.size(); i++) {
            String[] entry = lines.get(i).split("\t", 2);
            String[] company = find(entry[0], null, null);
            if (entry.length == 2 && company != null && company[4].equals(companyIndex)) {
                lines.remove(i);
                Files.write(file, lines);
                return entry[1];
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/dashboard");
        Path work = Paths.get(args.length > 2 ? args[2] : "target/dashboard");
        DashboardServer server = new DashboardServer(port, data, work).start();
        System.out.println("Dashboard stand-in on https://localhost:" + server.port() + "/ , records in " + work.resolve("records.txt"));
    }
}
