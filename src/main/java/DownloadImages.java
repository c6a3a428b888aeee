/*
 * Downloads the expected baseline images for a named plan's execution from the Autonomous API into
 * a local folder. main passes the key and plan name to fetchExecutionID, which asks for one plan
 * execution and returns its id or an empty string. downloadImagesForExecution then lists that
 * execution's sessions and calls downloadImage for each expected output image. makeApiRequest
 * turns a non-200 status into null, which callers treat as nothing to do, while downloadImage
 * throws on a non-200 status, ending the run in main's catch.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class DownloadImages {
    // Base address of the Autonomous API; the autonomous.url system property points it elsewhere.
    private static final String API_URL = System.getProperty("autonomous.url", "https://autonomous.applitools.com");

    public static void main(String[] args) {
        // All three arguments are required; any extra arguments are ignored.
        if (args.length < 3) {
            System.out.println("Usage: java DownloadImages <apiKey> <planName> <folderName>");
            return;
        }

        String apiKey = args[0];
        String planName = args[1];
        String folderName = args[2];

        try {
            String execID = fetchExecutionID(apiKey, planName);
            // An empty id covers both an empty item list and a failed request.
            if (!execID.isEmpty()) {
                downloadImagesForExecution(apiKey, execID, folderName);
            } else {
                System.out.println("No execution ID found.");
            }
        } catch (Exception e) {
            System.err.println("Error fetching images: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static String fetchExecutionID(String apiKey, String planName) throws IOException {
        // The plan name is URL-encoded so spaces or ampersands cannot break the query, e.g. "My
        // Plan" becomes "My+Plan".
        String apiUrl = String.format("%s/api/plan-executions?apiKey=%s&plan_name=%s&limit=1",
                API_URL, apiKey, URLEncoder.encode(planName, "UTF-8"));
        String response = makeApiRequest(apiUrl);

        if (response != null) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(response);
            JsonNode itemsNode = rootNode.get("items");

            // Only the first item's metadata id is used, matching the limit=1 in the query.
            if (itemsNode.isArray() && itemsNode.size() > 0) {
                return itemsNode.get(0).get("metadata").get("id").asText();
            }
        }
        return "";
    }

    private static void downloadImagesForExecution(String apiKey, String execID, String folderName) throws IOException {
        // At most 1000 session executions are requested in this single call.
        String apiUrl = String.format("%s/api/session-executions?apiKey=%s&plan_execution_id=%s&limit=1000",
                API_URL, apiKey, execID);
        String response = makeApiRequest(apiUrl);

        if (response != null) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(response);
            JsonNode itemsNode = rootNode.get("items");

            if (itemsNode.isArray()) {
                for (JsonNode resultNode : itemsNode) {
                    String testName = resultNode.get("resource").get("name").asText();
                    String browser = resultNode.get("resource").get("browser_name").asText();
                    String viewport = resultNode.get("resource").get("viewport").asText();
                    String device = resultNode.get("resource").get("device_name").asText();
                    JsonNode expectedOutputNode = resultNode.get("resource").get("eyes_session").get("expectedAppOutput");

                    if (expectedOutputNode.isArray()) {
                        int count = 0;
                        for (JsonNode outputNode : expectedOutputNode) {
                            String imageID = outputNode.get("image").get("id").asText();
                            // The counter restarts for each session, so a session's first image
                            // gets no suffix and later ones get "_2", "_3" and so on appended to
                            // the device name. This keeps file names distinct within one session,
                            // e.g. "Desktop", then "Desktop_2".
                            String suffix = ++count > 1 ? "_" + count : "";
                            downloadImage(apiKey, imageID, testName, browser, viewport, device + suffix, folderName);
                        }
                    }
                }
            }
        }
    }

    private static String makeApiRequest(String apiUrl) throws IOException {
        // try-with-resources closes the client once the body has been read into a string,
        // including on the early null return.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet request = new HttpGet(apiUrl);
            HttpResponse response = httpClient.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success, so any other 2xx status is also reported and
            // yields null.
            if (statusCode != 200) {
                System.err.println("HTTP Error: " + statusCode);
                return null;
            }

            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }

    private static void downloadImage(String apiKey, String imageID, String testName, String browser, String viewport,
            String device, String folderName) throws IOException {
        String apiUrl = String.format("%s/eyes_pass/api/images/%s?apiKey=%s", API_URL, imageID, apiKey);
        // The client stays open until the body stream has been copied, because the entity content
        // is read through its connection.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet request = new HttpGet(apiUrl);
        HttpResponse response = httpClient.execute(request);

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != 200) {
            httpClient.close();
            // This unchecked exception is not caught in downloadImagesForExecution, so one failed
            // image stops all remaining downloads.
            throw new RuntimeException("Failed to download image: HTTP error code " + statusCode);
        }

        InputStream inputStream = response.getEntity().getContent();
        // Slashes, colons and whitespace become underscores, e.g. "Login page", "chrome",
        // "1280x800", "Desktop" gives "Login_page_chrome_1280x800_Desktop.png". Sessions producing
        // the same name overwrite the earlier file.
        String fileName = String.format("%s_%s_%s_%s.png", testName, browser, viewport, device)
                .replaceAll("[/:\\s]", "_");

        File directory = new File(folderName);
        // mkdirs also creates any missing parent directories of the folder path.
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File file = new File(directory, fileName);
        FileOutputStream outputStream = new FileOutputStream(file);
        byte[] buffer = new byte[4096];
        int bytesRead;
        // read returns -1 at end of stream, and only the bytesRead bytes of each 4096-byte chunk
        // are written.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.close();
        httpClient.close();

        System.out.println("Image saved to: " + file.getAbsolutePath());
    }
}
