import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadImagesTest {
    private static final String KEY = "test-key";
    private static HttpServer server;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startApi() throws IOException {
        server = AutonomousApiStub.start(0, Paths.get("stubs/data"), KEY);
        System.setProperty("autonomous.url", "http://localhost:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopApi() {
        server.stop(0);
    }

    // Runs DownloadImages; returns what it printed on both streams, in order.
    private static String run(String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            DownloadImages.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    private static void assertSameBytes(String imageID, File saved) throws IOException {
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/images", imageID + ".png")),
                Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void downloadsNewestExecutionIntoNewNestedFolder() throws IOException {
        File folder = new File(temp.getRoot(), "a/b");
        run(KEY, "Nightly build", folder.getPath());

        String login = "Login_page_chrome_1024x768_Desktop.png";
        String cart = "Cart_Checkout__step_1_firefox_800x600_Pixel_7.png";
        assertEquals(new HashSet<>(Arrays.asList(login, "Login_page_chrome_1024x768_Desktop_2.png", cart)),
                new HashSet<>(Arrays.asList(folder.list())));
        assertSameBytes("img-login", new File(folder, login));
        assertSameBytes("img-cart", new File(folder, cart));
    }

    @Test
    public void fewerThanThreeArgumentsPrintUsage() {
        String printed = run(KEY, "Nightly build");
        assertEquals("Usage: java DownloadImages <apiKey> <planName> <folderName>", printed.trim());
    }

    @Test
    public void unknownPlanOrWrongKeyFindsNoExecution() {
        File folder = new File(temp.getRoot(), "out");
        assertEquals("No execution ID found.", run(KEY, "No such plan", folder.getPath()).trim());
        String printed = run("wrong-key", "Nightly build", folder.getPath());
        assertTrue(printed, printed.matches("(?s)HTTP Error: 401\\R+No execution ID found\\.\\R*"));
    }

    @Test
    public void missingImageEndsTheRun() {
        String printed = run(KEY, "Broken plan", new File(temp.getRoot(), "out").getPath());
        assertTrue(printed, printed.startsWith(
                "Error fetching images: Failed to download image: HTTP error code 404" + System.lineSeparator()));
    }
}
