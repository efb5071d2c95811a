/*
 * Starts one Jetty server on a free loopback port, serving the webapp with the WebServerStandIn
 * filter and a temporary folder as its docRoot. Before each test, it empties that folder and
 * copies stubs/serverroot into it, putting this root and this port into the copied files. Tests
 * then call the webapp through the GET and POST helpers, which record the last response code in
 * status, and read the resulting server.xml back as XmlNode trees. startServer must run first,
 * because root and port are only set there.
 */
import com.iplanet.server.http.util.XmlConfig;
import com.iplanet.server.http.util.XmlNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the webapp of src/main/webapp in Jetty on a free loopback port, with the stand-in of
 * stubs/, over a fresh copy of the sample server root for every test.
 */
public abstract class WebAppHarness
{
    protected static File root;
    protected static int port;
    private static Server server;
    protected int status;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The static server outlives each test class, so later subclasses in the same JVM reuse
        // the running server, its port and its root.
        if (server != null)
            return;
        root = Files.createTempDirectory("serverroot").toFile().getCanonicalFile();
        // Port 0 lets the system choose a free port; the real number is read back only after
        // start.
        server = new Server(new InetSocketAddress("localhost", 0));
        // a request with X-Forwarded-Proto: https stands for one over a secure connection
        server.getConnectors()[0].getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration()
            .addCustomizer(new ForwardedRequestCustomizer());
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setInitParameter("docRoot", root.getPath());
        // Mapped for REQUEST dispatches only, so the forward the filter makes to /monitorstats
        // does not pass through it a second time.
        webapp.addFilter(WebServerStandIn.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // Classes are looked up on the test class path first, so the webapp and the tests load the
        // same filter and XML classes.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Copies stubs/serverroot as the build does, naming this root and this port. */
    @Before
    public void copyServerRoot() throws IOException
    {
        try (Stream<Path> old = Files.walk(root.toPath())) {
            // Reverse order puts every path before its parent (root/a/b before root/a), so each
            // folder is already empty when it is deleted; root itself stays because the running
            // webapp points at it.
            old.sorted((a, b) -> b.compareTo(a)).filter(p -> !p.equals(root.toPath())).forEach(p -> p.toFile().delete());
        }
        Path sample = Paths.get("stubs/serverroot");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Iterator<Path> it = files.iterator(); it.hasNext(); ) {
                Path from = it.next();
                // The walk's first path is sample itself, which relativizes to an empty path and
                // so resolves to root.
                Path to = root.toPath().resolve(sample.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    // For example, with port 54321, port="8080" becomes port="54321" and the
                    // build-directory placeholder becomes the absolute root path.
                    String text = new String(Files.readAllBytes(from), StandardCharsets.UTF_8)
                        .replace("${project.build.directory}/serverroot", root.getPath())
                        .replace("port=\"8080\"", "port=\"" + port + "\"");
                    Files.write(to, text.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    protected String get(String path) throws IOException
    {
        return send(open(path), null);
    }

    /** Posts name, value, name, value ... as a form. */
    protected String post(String path, String... pairs) throws IOException
    {
        StringBuilder form = new StringBuilder();
        // Pairs are read two at a time, so an odd count throws on the last name; ("a", "1", "b",
        // "x y") gives a=1&b=x+y.
        for (int i = 0; i < pairs.length; i += 2)
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        return send(open(path), form.toString());
    }

    /** Makes count calls, four at a time, and gives their answers in order once all are done. */
    protected static List<String> concurrently(int count, IntFunction<Callable<String>> call) throws Exception
    {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> futures = new ArrayList<Future<String>>();
        for (int i = 0; i < count; i++)
            futures.add(pool.submit(call.apply(i)));
        pool.shutdown();
        // shutdown lets the queued calls finish while awaitTermination waits at most a minute; get
        // then still blocks on any call left running and rethrows a call's failure as
        // ExecutionException.
        pool.awaitTermination(1, TimeUnit.MINUTES);
        List<String> answers = new ArrayList<String>();
        for (Future<String> future : futures)
            answers.add(future.get());
        return answers;
    }

    protected HttpURLConnection open(String path) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Redirects are returned as they are, so tests see the 3xx status rather than the target
        // page.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    private String send(HttpURLConnection conn, String form) throws IOException
    {
        if (form != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the response code sends the request; status is overwritten on every send.
        status = conn.getResponseCode();
        // For codes of 400 and above, HttpURLConnection throws from getInputStream, so the error
        // stream is read instead; it can be null when there is no body.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(body);
            in.close();
        }
        return body.toString("UTF-8");
    }

    protected static File file(String path)
    {
        return new File(root, path);
    }

    protected static String read(String path) throws IOException
    {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    /** The SERVER of https-test as it is on disk. */
    protected static XmlNode serverXml() throws IOException
    {
        return new XmlConfig(file("https-test/conf_bk/server.xml").getPath()).parseConfig();
    }

    /** The child of node called name whose id is id, or null. */
    protected static XmlNode child(XmlNode node, String name, String id)
    {
        for (Iterator it = node.iterate(name); it.hasNext(); ) {
            XmlNode child = (XmlNode) it.next();
            // Calling equals on id means a child without an id attribute never matches, but id
            // itself must not be null.
            if (id.equals(child.getString("id", null)))
                return child;
        }
        return null;
    }

    /** The VS of that id in the class defaultclass of https-test, or null. */
    protected static XmlNode vs(String id) throws IOException
    {
        return child(child(serverXml(), "VSCLASS", "defaultclass"), "VS", id);
    }

    protected static String var(XmlNode owner, String name)
    {
        XmlNode vars = owner.findConfig("VARS");
        // Null both when owner has no VARS child and when VARS lacks that name.
        return vars == null ? null : vars.getString(name, null);
    }
}
