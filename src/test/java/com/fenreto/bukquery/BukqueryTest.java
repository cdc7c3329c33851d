/*
 * Runs the plug-in end to end over TCP on the stub server. Each test writes a config.yml into a
 * temporary folder that points the plug-in at a free local port, starts the server, waits for the
 * bind message in the captured "Minecraft" log and then talks to the plug-in line by line. connect
 * keeps the socket's reader and writer in fields that ask reuses, so each ask sends one line and
 * reads exactly one line back. The tests cover the greeting, the key check and its failure count,
 * the rcon words, other commands and shutdown.
 */
package com.fenreto.bukquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BukqueryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // held here, for the log manager keeps loggers only weakly and would lose the filter
    private static final Logger MINECRAFT = Logger.getLogger("Minecraft");

    /**
     * The filter runs on whichever thread logs, while the test thread polls this list, so it must
     * take adds and reads at the same time.
     */
    private final List<String> log = new CopyOnWriteArrayList<String>();
    private int port;
    private Server server;
    private BufferedReader in;
    private PrintWriter out;

    @Before
    public void start() throws Exception {
        // Sets the key "s3cret" that authenticate sends; start(String) lets a test restart with
        // other settings.
        this.start("authkey: s3cret\n");
    }

    private void start(String settings) throws Exception {
        // The lambda returns the result of add, which for a list is true, so each record is still
        // passed on to the handlers after it is recorded.
        MINECRAFT.setFilter(record -> this.log.add(record.getMessage()));
        // Port 0 lets the system pick a free port; the socket closes at once so the plug-in can
        // bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            this.port = free.getLocalPort();
        }
        File config = new File(this.folder.getRoot(), "plugins/Bukquery/config.yml");
        config.getParentFile().mkdirs();
        // Written before the server starts, since JavaPlugin.init reads config.yml then; the
        // default settings give three keys (authkey, ip, port), and "" gives only ip and port.
        Files.writeString(config.toPath(), settings + "ip: 127.0.0.1\nport: " + this.port);
        this.server = this.startServer();
        this.waitForLog("[Bukquery] Successfully bound to port " + this.port + ".");
    }

    @After
    public void stop() {
        this.server.stop();
    }

    private Server startServer() throws Exception {
        // "Miner" has a leading colour code, "Digger" a trailing one and "Builder" answers by
        // thread, so the expected "Miner Builder Digger" needs colour stripping, both worlds in
        // order and names read on the main thread.
        Server started = new Server(this.folder.getRoot(), List.of(
                new World(List.of(new Player("\u00A7aMiner"), new Player("Builder") {
                    // commands must run on the server's main thread
                    @Override
                    public String getDisplayName() {
                        // Off the thread named "Server thread", which the stub scheduler runs its
                        // tasks on, the name comes out as "?".
                        return Thread.currentThread().getName().equals("Server thread") ? "Builder" : "?";
                    }
                })),
                new World(List.of(new Player("Digger\u00A7r")))), 20);
        started.start();
        return started;
    }

    private void waitForLog(String message) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, and stops as soon as the message
        // appears.
        for (int i = 0; i < 100 && !this.log.contains(message); i++) {
            Thread.sleep(50);
        }
        assertTrue(message + " not in " + this.log, this.log.contains(message));
    }

    private String connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", this.port);
        // A read that waits 5 seconds without a line throws, so a silent plug-in fails the test
        // instead of hanging it.
        socket.setSoTimeout(5000);
        this.in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        this.out = new PrintWriter(socket.getOutputStream(), true);
        return this.in.readLine();
    }

    /**
     * Assumes one reply line per request; a further line, such as a kick, is read with in.readLine
     * directly.
     */
    private String ask(String line) throws IOException {
        this.out.println(line);
        return this.in.readLine();
    }

    private void authenticate() throws IOException {
        this.connect();
        assertEquals("rcon authResponse ok", this.ask("rcon auth s3cret"));
    }

    @Test
    public void connectSendsVersionLine() throws IOException {
        assertEquals("Bukquery v1.0 on Java " + System.getProperty("java.version")
                + " (hostname: " + InetAddress.getLocalHost().getHostName() + ")", this.connect());
    }

    @Test
    public void beforeAuthOnlyAuthIsAnswered() throws IOException {
        this.connect();
        // Before authentication, every line but "rcon auth" gets requestAuth, and "rcon auth" with
        // no key gets authRequest.
        assertEquals("rcon requestAuth", this.ask("list"));
        assertEquals("rcon requestAuth", this.ask("rcon who"));
        assertEquals("rcon authRequest", this.ask("rcon auth"));
    }

    @Test
    public void authAcceptsKeyAndKicksAfterThreeFailuresWithoutLoggingKeys() throws IOException {
        this.authenticate();
        this.connect();
        // The reply gives the failure count and the limit; the third failure is followed by a kick
        // line and then end of stream.
        assertEquals("rcon authResponse fail 1 3", this.ask("rcon auth guess"));
        assertEquals("rcon authResponse fail 2 3", this.ask("rcon auth guess"));
        assertEquals("rcon authResponse fail 3 3", this.ask("rcon auth guess"));
        assertEquals("rcon kick Too many failed authentication attempts", this.in.readLine());
        assertNull(this.in.readLine());
        // counted per address
        this.connect();
        // The new connection continues at 4, and even the right key is refused once the limit is
        // passed.
        assertEquals("rcon authResponse fail 4 3", this.ask("rcon auth s3cret"));
        assertFalse(this.log.stream().anyMatch(line -> line.contains("s3cret") || line.contains("guess")));
    }

    @Test
    public void noKeyIsTakenWithoutOneInConfig() throws Exception {
        // Stopped here because @After stops only the server in the field, which start replaces.
        this.server.stop();
        this.start("");
        this.connect();
        assertEquals("rcon authResponse fail 1 3", this.ask("rcon auth -"));
    }

    @Test
    public void whoListsPlayersOfEveryWorld() throws IOException {
        this.authenticate();
        assertEquals("rcon who Miner Builder Digger", this.ask("rcon who"));
    }

    @Test
    public void countPlayersCountsEveryWorld() throws IOException {
        this.authenticate();
        assertEquals("rcon countPlayers 3 20", this.ask("rcon countPlayers"));
    }

    @Test
    public void nameIsAccepted() throws IOException {
        this.authenticate();
        assertEquals("rcon name ok", this.ask("rcon name Alex"));
    }

    @Test
    public void byeKicksAndCloses() throws IOException {
        this.authenticate();
        assertEquals("rcon kick disconnect.connectionClosed", this.ask("rcon bye"));
        assertNull(this.in.readLine());
    }

    @Test
    public void unknownRconWordIsAnswered() throws IOException {
        this.authenticate();
        assertEquals("rcon unknownCommand", this.ask("rcon jump"));
    }

    @Test
    public void otherCommandReachesServer() throws IOException {
        this.authenticate();
        // "list" is not a plugin.yml command, so the stub server answers "Unknown command: list",
        // and that message comes back over the socket.
        assertEquals("Unknown command: list", this.ask("list"));
    }

    @Test
    public void disableKicksClientsAndFreesPort() throws Exception {
        this.authenticate();
        this.server.stop();
        assertEquals("rcon kick Server shutting down!", this.in.readLine());
        assertNull(this.in.readLine());
        // the listening socket is let go once the thread that waits in accept wakes
        boolean free = false;
        for (int i = 0; !free && i < 100; i++) {
            try (ServerSocket again = new ServerSocket()) {
                again.bind(new InetSocketAddress("127.0.0.1", this.port));
                free = true;
            } catch (BindException ex) {
                Thread.sleep(50);
            }
        }
        assertTrue(free);
    }

    @Test
    public void takenPortDisablesPlugin() throws Exception {
        this.log.clear();
        // A second server on the same folder reads the same config and tries the port the first
        // one still holds.
        this.startServer();
        String failed = "[Bukquery] Failed to bind to port " + this.port + "!";
        this.waitForLog(failed);
        this.waitForLog("[Bukquery] Disabled.");
        assertTrue(this.log.indexOf("[Bukquery] Disabled.") > this.log.indexOf(failed));
    }
}
