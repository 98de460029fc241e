/*
 * Wraps the same native library for symmetric encryption with a single key held in the instance.
 * InitSecretKey gets that key from native code for the chosen cipher, and EncryptData and
 * DecryptData pass the key and cipher_algo to native code, with Base64 on the string side. On
 * failure, native-backed methods copy NativeGetErrorCode into error_code, and EncryptData and
 * DecryptData also return null; on success error_code is reset to 0.
 */
package WelriLio;

public class JKTFSymmetricKey {

   public static final short CIPHER_SEED_ALGO = 1;
   public static final short CIPHER_3DES_ALGO = 2;
   public static final short CIPHER_DES_ALGO = 3;
   private long error_code;
   private byte[] secretkey = null;
   /**
    * Stays 0 until setCipherAlgorithm is called; InitSecretKey passes whatever value it holds at
    * that moment, so set it first.
    */
   private short cipher_algo;

   public byte[] DecryptData(String cipherData) {
      byte[] cipher;
      byte[] plain;
      if((cipher = NativeBase64Decoded(cipherData)) == null) {
    	 setErrorCode(NativeGetErrorCode());
         return null;
      }
      // secretkey is still null unless InitSecretKey has succeeded.
      plain = NativeDecryptData(secretkey, cipher, cipher_algo);
      if(plain == null) {
         setErrorCode(NativeGetErrorCode());
         return null;
      }else {
         setErrorCode(0);
   	  }
      return plain;
   }
   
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
      // error_code ends as the last step's result: it is 0 only if both encryption and encoding
      // return non-null.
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

   public void InitSecretKey() {
      byte[] key = null;
      key = NativeInitSecretKey(cipher_algo);
      if(key  == null) {
         setErrorCode(NativeGetErrorCode());
      }else {
         setErrorCode(0);
         // The key is replaced only on success; a failed call keeps any earlier key.
         secretkey = key;
      }
      return;
   }
   
   public native byte[] NativeBase64Decoded(String msg); 
   
   public native String NativeBase64Encoded(byte[] bytedata);

   public native byte[] NativeDecryptData(byte[] secret, byte[] data, short cipher); 

   public native byte[] NativeEncryptData(byte[] secret, byte[] data, short cipher);

   public native int NativeGetErrorCode();

   public native byte[] NativeInitSecretKey(short cipher);

   public void setCipherAlgorithm(short algo) {
      cipher_algo = algo;
   }

   public void setErrorCode(long err) {
      error_code = err;
   }
   
   static {
      String libName = "jniktfcrypt"; 
      try {
         System.loadLibrary(libName);
      } catch(Exception e) {
         e.printStackTrace();
      }	
   }
   
   public JKTFSymmetricKey() {
      super();
      secretkey = null;
      error_code = 0;
   }

}
