/*
 * The job `plantfx ui` without FILE: the default workspace gets example.yaml, the printed URL
 * serves the page, and the end of stdin ends the command (--exit-with-stdin).
 */
package de.zentevex.plantfx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class UiCommandTest {

  @Test
  @Timeout(60)
  void servesTheDefaultWorkspaceUntilStdinEnds(@TempDir Path dir) throws Exception {
    // The workspace property points the default workspace at the temporary directory. The finally
    // block clears it so that later tests in the same JVM see the default again.
    System.setProperty("plantfx.workspace", dir.toString());
    try (PipedOutputStream stdin = new PipedOutputStream(); PipedInputStream out = new PipedInputStream()) {
      // Pipes wire the command's stdin and stdout to the test. Closing stdin later gives the
      // command end of input, and its printed lines are read from out.
      PipedInputStream in = new PipedInputStream(stdin);
      PrintStream printed = new PrintStream(new PipedOutputStream(out), true);
      // Port 0 lets the server choose a free port. Main.run runs asynchronously so that the test
      // thread can read the printed URL while the command keeps serving.
      CompletableFuture<Integer> ui = CompletableFuture.supplyAsync(() -> Main.run(
          new String[] {"ui", "--port", "0", "--exit-with-stdin"}, in, printed,
          new PrintStream(new ByteArrayOutputStream()), Map.of()));
      String line = new BufferedReader(new InputStreamReader(out)).readLine();
      // The first line is "ui " followed by the URL, whose token is 43 characters from the
      // URL-safe base64 alphabet. substring(3) strips the "ui " prefix before the page is fetched.
      assertTrue(line.matches("ui http://127\\.0\\.0\\.1:\\d+/\\?t=[A-Za-z0-9_-]{43}"), line);
      HttpResponse<String> page = HttpClient.newHttpClient().send(
          HttpRequest.newBuilder(URI.create(line.substring(3))).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(200, page.statusCode());
      assertTrue(Files.isRegularFile(dir.resolve("example.yaml")));
      // Closing the writer end is the end of stdin that --exit-with-stdin waits for. The command
      // must then return 0 within 30 s.
      stdin.close();
      assertEquals(0, ui.get(30, TimeUnit.SECONDS));
    } finally {
      // Clearing the property in finally restores it even when an assertion or the timeout ends
      // the test early.
      System.clearProperty("plantfx.workspace");
    }
  }
}
