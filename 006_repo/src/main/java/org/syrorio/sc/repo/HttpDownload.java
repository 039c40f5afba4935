/*
 * Fetches a URL with one HTTP GET and streams the response body into a file.
 */
package org.syrorio.sc.repo;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HttpDownload {
    /**
     * Saves the body of an HTTP GET of url at targetFilePath; a status other than 2xx throws.
     */
    static void downloadCSV(String url, String targetFilePath) throws IOException, InterruptedException {
        Path target = Paths.get(targetFilePath);
        // BodyHandlers.ofFile writes into the target path, so its directory is created first.
        if (target.getParent() != null) target.getParent().toFile().mkdirs();
        HttpResponse<Path> response = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofFile(target));
        // Integer division maps 200 to 299 to 2; the body is already on disk by the time this
        // status check runs.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("download of " + url + " answered " + response.statusCode());
        }
    }
}
