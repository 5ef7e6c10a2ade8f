/*
 * Runs PHPService.main on a free local port in a background thread and checks its replies over raw
 * sockets. Each request is one connection: write the text, half-close, read until the service
 * closes. The key and log folders are temporary and shared by every test, and
 * gatewayRefusalGivesItsOwnCode briefly moves the key file away.
 */
package com.jaldezo.ipay.client2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts PHPService.main on a free port and talks to it as the PHP shop does. */
class PHPServiceTest {
  private static final String KEY = "000102030405060708090a0b0c0d0e0f";
  /**
   * Matches any negative code except -100 with a non-empty message, so "-3" passes while "-100"
   * and "-0" fail.
   */
  private static final String GATEWAY_ERROR = "<error_code>(?!-100<)-[1-9][0-9]*</error_code><error_msg>.+</error_msg>";
  private static Path keys;
  private static Path logs;
  private static int port;

  @BeforeAll
  static void startService() throws Exception {
    keys = Files.createTempDirectory("keys");
    logs = Files.createTempDirectory("logs");
    Files.writeString(keys.resolve("merchant.key"), KEY + "\n");
    // Port 0 picks a free port; the socket closes at once so the service can bind that same
    // number.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Thread service = new Thread(() -> {
      try {
        PHPService.main(new String[] {"-keypath" + keys, "-logpath" + logs, "-port" + port});
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    // As a daemon, the service thread does not keep the JVM alive once the tests end.
    service.setDaemon(true);
    service.start();
  }

  private static String send(String request) throws Exception {
    // Up to 51 attempts, 100 ms apart, give the service about five seconds to start listening.
    for (int tries = 0; ; tries++) {
      try (Socket socket = new Socket("localhost", port)) {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        // The half-close marks the end of the request; readAllBytes then returns only when the
        // service closes its side.
        socket.shutdownOutput();
        return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      } catch (ConnectException notYetListening) {
        if (tries == 50) {
          throw notYetListening;
        }
        Thread.sleep(100);
      }
    }
  }

  @Test
  void badSwitchesPrintTheUsage() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      assertFalse(PHPService.printUsage(new String[0]));
      assertTrue(printed.toString().contains("Usage :"));
      assertFalse(PHPService.printUsage(new String[] {"-keypath" + keys, "-logpath" + logs, "-portabc"}));
      assertTrue(printed.toString().contains("Port must be a number"));
    } finally {
      System.setOut(out);
    }
  }

  @Test
  void invoiceComesBackEncryptedAndItsHexDecryptsToItAgain() throws Exception {
    String invoice = "<req><mer_id>11</mer_id><txn_amt>100.00</txn_amt></req>";
    String encrypted = send(invoice);
    // The reply must be lowercase hex in whole 32-character groups, at least three of them.
    assertTrue(encrypted.matches("([0-9a-f]{32}){3,}"), encrypted);
    assertEquals(invoice, send(encrypted));
  }

  @Test
  void requestThatIsNeitherGetsMinus100() throws Exception {
    for (String request : new String[] {"hello", "", "</req> closes before <req>"}) {
      assertTrue(send(request).startsWith("<error_code>-100</error_code><error_msg>"), request);
    }
  }

  @Test
  void gatewayRefusalGivesItsOwnCode() throws Exception {
    // Sixty-four zeros are valid hex, so the reply must be a gateway error code rather than -100.
    assertTrue(send("0".repeat(64)).matches(GATEWAY_ERROR));
    Path key = keys.resolve("merchant.key");
    Path away = keys.resolve("away");
    Files.move(key, away);
    try {
      assertTrue(send("<req></req>").matches(GATEWAY_ERROR));
    } finally {
      // Restores the key so the tests that follow can still encrypt.
      Files.move(away, key);
    }
  }
}
