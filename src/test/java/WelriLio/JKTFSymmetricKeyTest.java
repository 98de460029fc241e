/*
 * Round-trips data through a standalone symmetric key for each cipher value and checks the error
 * codes for bad input.
 */
package WelriLio;

import static org.junit.Assert.*;

import org.junit.Test;

public class JKTFSymmetricKeyTest {

   @Test
   public void encryptsAndDecryptsWithEachCipher() {
      byte[] plain = {1, 2, 3, 4, 5};
      // Values 1 to 3 are the same values as the three cipher constants in JKTFSessionKey.
      for(short algo = 1; algo <= 3; algo++) {
         JKTFSymmetricKey k = new JKTFSymmetricKey();
         k.setCipherAlgorithm(algo);
         k.InitSecretKey();
         String cipher = k.EncryptData(plain);
         assertEquals(0, k.getErrorCode());
         assertArrayEquals(plain, k.DecryptData(cipher));
         assertEquals(0, k.getErrorCode());
      }
   }

   @Test
   public void errorPaths() {
      JKTFSymmetricKey k = new JKTFSymmetricKey();
      // Input that is not Base64 fails with 1, and InitSecretKey with no cipher set reports 2.
      assertNull(k.DecryptData("not base64!"));
      assertEquals(1, k.getErrorCode());
      k.InitSecretKey();
      assertEquals(2, k.getErrorCode());
   }
}
