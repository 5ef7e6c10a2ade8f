/*
 * Stand-in for the payment gateway's client security library, which cannot be had here.
 * Only the members that PHPService calls. It encrypts and decrypts for real with AES/CBC/PKCS5Padding
 * under the merchant's key: 16, 24 or 32 bytes written as hex text in the file merchant.key of the key folder.
 * Encrypted data is the hex of a 16-byte IV followed by the cipher text.
 * Each operation appends a line (time, operation, result code) to ipgclient2.log in the log folder.
 */
package ipgclient2;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CShroff2 {
  private static final String KEY_FILE = "merchant.key";
  private static final String LOG_FILE = "ipgclient2.log";
  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
  private static final int IV_SIZE = 16;

  private SecretKeySpec key = null;
  private String logFile = null;
  private int errorCode = 0;
  private String errorMsg = "";
  private String encryptedInvoice = "";
  private String plainTextReceipt = "";

  public CShroff2(String keyPath, String logPath) {
    logFile = Paths.get(logPath, LOG_FILE).toString();
    try {
      byte[] keyBytes = HexFormat.of().parseHex(Files.readString(Paths.get(keyPath, KEY_FILE)).trim());
      if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
        throw new IllegalArgumentException("an AES key has 16, 24 or 32 bytes, not " + keyBytes.length);
      }
      key = new SecretKeySpec(keyBytes, "AES");
    } catch (Exception e) {
      setResult(-1, "Cannot read the key " + KEY_FILE + " in the key folder " + keyPath + ": " + e);
    }
    log("open");
  }

  public int setPlainTextInvoice(String invoice) {
    try {
      byte[] iv = new byte[IV_SIZE];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      byte[] cipherText = cipher.doFinal(invoice.getBytes(StandardCharsets.UTF_8));
      encryptedInvoice = HexFormat.of().formatHex(iv) + HexFormat.of().formatHex(cipherText);
      setResult(0, "");
    } catch (Exception e) {
      setResult(-2, "Cannot encrypt the invoice: " + e);
    }
    return log("setPlainTextInvoice");
  }

  public String getEncryptedInvoice() {
    return encryptedInvoice;
  }

  public int setEncryptedReceipt(String receipt) {
    try {
      byte[] data = HexFormat.of().parseHex(receipt);
      if (data.length < 2 * IV_SIZE) {
        throw new IllegalArgumentException("shorter than an IV and a block");
      }
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_SIZE));
      plainTextReceipt = new String(cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE), StandardCharsets.UTF_8);
      setResult(0, "");
    } catch (Exception e) {
      setResult(-3, "Cannot decrypt the receipt: " + e);
    }
    return log("setEncryptedReceipt");
  }

  public String getPlainTextReceipt() {
    return plainTextReceipt;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  private void setResult(int code, String msg) {
    errorCode = code;
    errorMsg = msg;
  }

  private int log(String operation) {
    try (FileWriter writer = new FileWriter(logFile, true)) {
      writer.write(new Date() + " " + operation + " " + errorCode + System.lineSeparator());
    } catch (IOException ioe) {
      setResult(-4, "Cannot write the log " + logFile + ": " + ioe);
    }
    return errorCode;
  }
}
