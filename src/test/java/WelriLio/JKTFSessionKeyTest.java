/*
 * Two instances act as the two ends of an exchange. One instance creates the session key and the
 * other decrypts it, and then data travels in both directions. A second test checks the error
 * codes for an unknown key id and for a damaged encrypted key.
 */
package WelriLio;

import static org.junit.Assert.*;

import java.util.Base64;
import org.junit.Test;

public class JKTFSessionKeyTest {

   @Test
   public void handsOnASessionKey() {
      JKTFSessionKey client = new JKTFSessionKey(), holder = new JKTFSessionKey();
      client.setCipherAlgorithm(JKTFSessionKey.CIPHER_3DES_ALGO);
      holder.setCipherAlgorithm(JKTFSessionKey.CIPHER_3DES_ALGO);
      holder.DecryptSessionKey(client.CreateSessionKey());
      assertEquals(0, holder.getErrorCode());
      assertArrayEquals(new byte[] {1, 2, 3}, holder.DecryptData(client.EncryptData(new byte[] {1, 2, 3})));
      assertArrayEquals(new byte[] {4, 5}, client.DecryptData(holder.EncryptData(new byte[] {4, 5})));
   }

   @Test
   public void errorPaths() {
      JKTFSessionKey client = new JKTFSessionKey();
      String esecret = client.CreateSessionKey();
      // Changing the key id to one the library does not know should make key creation fail with
      // code 3.
      client.setKeyId("nokey");
      assertNull(client.CreateSessionKey());
      assertEquals(3, client.getErrorCode());
      byte[] damaged = Base64.getDecoder().decode(esecret);
      // Flipping one bit of the encrypted key must make DecryptSessionKey report code 4 rather
      // than install a wrong key.
      damaged[10] ^= 1;
      JKTFSessionKey holder = new JKTFSessionKey();
      holder.DecryptSessionKey(Base64.getEncoder().encodeToString(damaged));
      assertEquals(4, holder.getErrorCode());
   }
}
