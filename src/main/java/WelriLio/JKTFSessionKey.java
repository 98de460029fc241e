/*
 * Wraps a native crypto library in an object that holds one session key, a key id and a cipher
 * choice. One party calls CreateSessionKey, which stores a fresh key and returns its encrypted
 * form as Base64. The other party passes that text to DecryptSessionKey to recover the same key.
 * Both then exchange Base64 text through EncryptData and DecryptData. Every public operation
 * writes error_code: 0 on success, or the native error code on failure.
 */
package WelriLio;

public class JKTFSessionKey {

   public static final short CIPHER_SEED_ALGO = 1;
   public static final short CIPHER_3DES_ALGO = 2;
   public static final short CIPHER_DES_ALGO = 3;
   /**
    * Status of the most recent operation, read through getErrorCode; a later successful call
    * resets it to 0.
    */
   private long error_code;
   private String keyid = "default";
   /**
    * Set by CreateSessionKey or DecryptSessionKey, and reset to null when either native call
    * fails; EncryptData and DecryptData use it as the key.
    */
   private byte[] secretkey = null;
   /**
    * Passed unchanged to the native encrypt and decrypt calls; the constructor leaves it at 0,
    * which matches none of the constants, so setCipherAlgorithm comes first.
    */
   private short cipher_algo;
   
   /**
    * The native result holds both key forms; for example, 160 returned bytes give a 32-byte stored
    * key and 128 encrypted bytes, which are returned as Base64.
    */
   public String CreateSessionKey() {
      String esecretkey;
      byte[] data, esecret;
      data = NativeCreateSessionKey(keyid);
      if(data == null) {
         setErrorCode(NativeGetErrorCode());
         secretkey = null; return null;
      }else {
         setErrorCode(0);
         // the first 32 bytes are the plain session key, the rest is its encrypted form
         secretkey =  new byte[32];
         System.arraycopy(data, 0, secretkey, 0, secretkey.length);
         esecret = new byte[data.length - 32];
         System.arraycopy(data, 32, esecret, 0, data.length - 32);
         // If encoding fails, the key copied above stays stored even though null is returned.
         if((esecretkey = NativeBase64Encoded(esecret)) == null){
             setErrorCode(NativeGetErrorCode());
             return null;
         }else{
             setErrorCode(0);
     	}
      }
      return esecretkey;
   }
   
   public byte[] DecryptData(String cipherData) {
      byte[] cipher;
      byte[] plain;
      // A decode failure returns before the key or cipher is used.
      if((cipher = NativeBase64Decoded(cipherData)) == null) {
    	  setErrorCode(NativeGetErrorCode());
          return null;
      }
      plain = NativeDecryptData(secretkey, cipher, cipher_algo);
      if(plain == null) {
         setErrorCode(NativeGetErrorCode());
         return null;
      }else {
         setErrorCode(0);
      }
      return plain;
   }
   
   /**
    * Returns nothing, so callers check getErrorCode to learn whether the new key was installed.
    */
   public void DecryptSessionKey(String esecret) {
      byte[] newkey;
      byte[] esecret_key;
      // Bad Base64 leaves any earlier key in place, while a native decryption failure below clears
      // it.
      if((esecret_key = NativeBase64Decoded(esecret)) == null){
          setErrorCode(NativeGetErrorCode());
          return;
      }
      newkey = NativeDecryptSessionKey(keyid, esecret_key);
      if(newkey == null) {
         setErrorCode(NativeGetErrorCode());
         secretkey = null;
      }else {
         setErrorCode(0);
         secretkey = newkey;
      }
      return;
   }
   
   /**
    * Reverses DecryptData: native encryption with the stored key and cipher, then Base64, so a
    * peer holding the same key can read the result.
    */
   public String EncryptData(byte[] plain) {
      byte[] cipherData;
      String cipher;
      cipherData = NativeEncryptData(secretkey, plain, cipher_algo);
      if(cipherData == null){
         setErrorCode(NativeGetErrorCode());
         return null;
      }else {
         setErrorCode(0);
      }
      if((cipher = NativeBase64Encoded(cipherData)) == null){
          setErrorCode(NativeGetErrorCode());
          return null;
      }else{
          setErrorCode(0);
      }
      return cipher;
   }
   
   public long getErrorCode() {
      return error_code;
   }
 
   public String getKeyId() {
      // This local shadows the field, so the id returned comes from the native library, not from
      // setKeyId.
      String keyid = null;
      if((keyid = NativeGetKeyID()) == null) {
         setErrorCode(NativeGetErrorCode());
         return null;
      }else{
         setErrorCode(0);
      }
      return keyid;
   }
   
   public native byte[] NativeBase64Decoded(String msg); 
   
   public native String NativeBase64Encoded(byte[] bytedata);

   public native byte[] NativeCreateSessionKey(String keyid);

   public native byte[] NativeDecryptData(byte[] secret, byte[] data, short cipher); 

   public native byte[] NativeDecryptSessionKey(String keyid, byte[] esecret);

   public native byte[] NativeEncryptData(byte[] secret, byte[] data, short cipher);

   public native int NativeGetErrorCode();

   public native String NativeGetKeyID();

   public void setCipherAlgorithm(short algo) {
      cipher_algo = algo;
   }

   public void setErrorCode(long err) {
      error_code = err;
   }

   public void setKeyId(String kid) {
      keyid = kid;
   }

   static {
      // Loaded once when the class initialises, before any native method can run.
      String libName = "jniktfcrypt"; 
      try {
         System.loadLibrary(libName);
      } catch(Exception e) {
         e.printStackTrace();
      }	
   }
   
   public JKTFSessionKey() {
      super();
      secretkey = null;
      error_code = 0L;
      cipher_algo = 0;
   }

}
