/*
 * Checks the decryptor channel by encrypting texts here in the byte layout the plugin reads, then
 * sending them all in one decrypt call. Each request map carries id, data, key and salt. The reply
 * is a list of maps with requestId and the plaintext under data. The test collects them into a
 * map, so it does not depend on their order. A request whose data was cut short still gets an
 * answer, with empty data, instead of failing the whole call.
 */
package io.zentaza.decryptor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import io.zentaza.app.Dart;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.crypto.generators.SCrypt;

@RunWith(RobolectricTestRunner.class)
public class DecryptorPluginTest {
  private final Dart dart = new Dart();

  /** IV, cost and key size, then the text behind zero padding, AES/CBC with scrypt's key: Decryptor's layout. */
  private static String encrypt(String text, String key, String salt) throws Exception {
    byte[] plain = text.getBytes(UTF_8);
    byte[] padded = new byte[(plain.length + 15) / 16 * 16];
    // The text is copied to the end of the padded block, so the zeros come before it.
    System.arraycopy(plain, 0, padded, padded.length - plain.length, plain.length);
    byte[] iv = Arrays.copyOf(salt.getBytes(UTF_8), 16);
    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SCrypt.generate(key.getBytes(UTF_8), salt.getBytes(UTF_8), 16, 8, 1, 16), "AES"), new IvParameterSpec(iv));
    byte[] encrypted = cipher.doFinal(padded);
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(20 + encrypted.length)
        .put(iv).putShort((short) 16).putShort((short) plain.length).put(encrypted).array());
  }

  private static HashMap<String, String> request(String id, String data, String key, String salt) {
    HashMap<String, String> request = new HashMap<>();
    request.put("id", id);
    request.put("data", data);
    request.put("key", key);
    request.put("salt", salt);
    return request;
  }

  @Test
  public void decryptAnswersEachRequestByItsId() throws Exception {
    ArrayList<HashMap<String, String>> requests = new ArrayList<>();
    requests.add(request("a", encrypt("first plaintext of many bytes", "key a", "salt a"), "key a", "salt a"));
    requests.add(request("b", encrypt("second", "key b", "salt b"), "key b", "salt b"));
    String broken = encrypt("cut short", "key c", "salt c");
    // "cut short" is 9 bytes, padded to 16, giving 36 bytes or 48 Base64 characters. Dropping 8
    // characters leaves 30 bytes, and the 10 cipher bytes after the header are not a whole AES
    // block.
    requests.add(request("c", broken.substring(0, broken.length() - 8), "key c", "salt c"));
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("requests", requests);

    Map<Object, Object> data = new HashMap<>();
    for (Object result : (List<?>) dart.call("io.zentaza.decryptor", "decrypt", arguments).value) {
      data.put(((Map<?, ?>) result).get("requestId"), ((Map<?, ?>) result).get("data"));
    }
    assertEquals(Map.of("a", "first plaintext of many bytes", "b", "second", "c", ""), data);
  }

  @Test
  public void decryptWithoutRequestsGivesAnEmptyList() throws Exception {
    // A map without requests gives an empty list, not an error.
    assertEquals(List.of(), dart.call("io.zentaza.decryptor", "decrypt", new HashMap<>()).value);
  }
}
