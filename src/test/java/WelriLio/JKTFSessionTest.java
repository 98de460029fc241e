/*
 * Tests a session object that takes the server role. The server accepts either a key made by a
 * JKTFSessionKey client or a 32-byte secret that the test encrypts itself with the server's public
 * key. Once the key is installed, data moves both ways. The session can also be expired by a
 * timeout.
 */
package WelriLio;

import static org.junit.Assert.*;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;
import org.junit.Test;

public class JKTFSessionTest {

   @Test
   public void opensASessionFromAClientKey() {
      JKTFSession first = new JKTFSession(), server = new JKTFSession();
      String sessid = first.getSessionID();
      // A second call must return the same id, so the id is created once and then kept.
      assertEquals(sessid, first.getSessionID());
      server.setSessionID(sessid);
      server.setCipherAlgorithm(JKTFSession.CIPHER_SEED_ALGO);
      JKTFSessionKey client = new JKTFSessionKey();
      client.setCipherAlgorithm(JKTFSessionKey.CIPHER_SEED_ALGO);
      server.InitSession(client.CreateSessionKey());
      assertEquals(0, server.getErrorCode());
      assertArrayEquals(new byte[] {1, 2}, server.DecryptData(client.EncryptData(new byte[] {1, 2})));
      assertArrayEquals(new byte[] {3}, client.DecryptData(server.EncryptData(new byte[] {3})));
   }

   @Test
   public void opensASessionFromThePublicKeyAlone() throws Exception {
      JKTFSession server = new JKTFSession();
      server.getSessionID();
      // The public key is Base64 X.509 SubjectPublicKeyInfo, which is why an X509EncodedKeySpec
      // can load it for RSA-OAEP encryption.
      byte[] spki = Base64.getDecoder().decode(server.getPublicKey());
      Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
      rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki)));
      byte[] secret = new byte[32];
      new SecureRandom().nextBytes(secret);
      // A 32-byte secret encrypted this way is enough for InitSession, with no JKTFSessionKey
      // involved.
      server.InitSession(Base64.getEncoder().encodeToString(rsa.doFinal(secret)));
      assertEquals(0, server.getErrorCode());
   }

   @Test
   public void expiredSession() throws Exception {
      JKTFSession server = new JKTFSession();
      server.setCipherAlgorithm(JKTFSession.CIPHER_DES_ALGO);
      // With a timeout of 0, sleeping just over a second makes the session expired by the time
      // InitSession runs, so it reports 5.
      server.setTimeOut(0);
      server.getSessionID();
      String esecret = new JKTFSessionKey().CreateSessionKey();
      Thread.sleep(1100);
      server.InitSession(esecret);
      assertEquals(5, server.getErrorCode());
      // After expiry, encryption also fails with the same code 5.
      assertNull(server.EncryptData(new byte[] {1}));
      assertEquals(5, server.getErrorCode());
   }
}
