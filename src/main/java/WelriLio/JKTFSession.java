/*
 * Wraps a native crypto library for session-based encryption, with Base64 on the Java string side:
 * strings are decoded before each native call and results encoded after it. The instance holds
 * sessid, sesskey, keyid, timeout and cipher_algo and passes them into the native calls. A session
 * id comes from getSessionID or setSessionID, InitSession then stores the key it gets back, and
 * EncryptData and DecryptData use that key. Each native-backed method copies NativeGetErrorCode
 * into error_code on failure (value-returning ones also return null) and sets it to 0 on success.
 */
package WelriLio;

public class JKTFSession {

   public static final short CIPHER_SEED_ALGO = 1;
   public static final short CIPHER_3DES_ALGO = 2;
   public static final short CIPHER_DES_ALGO = 3;
   /**
    * Result of the last native-backed call: 0 on success, otherwise the code read from
    * NativeGetErrorCode right after the step that failed.
    */
   private long error_code;
   private String keyid = "default";
   private int timeout;
   private byte[] sessid = null;
   private byte[] sesskey = null;
   /**
    * The constructor does not set this, so it stays 0 until setCipherAlgorithm is called, and none
    * of the three constants is 0.
    */
   private short cipher_algo;

   public byte[] DecryptData(String cipherData) {
      byte[] cipher;
      byte[] plain;
      if((cipher = NativeBase64Decoded(cipherData)) == null) {
    	 setErrorCode(NativeGetErrorCode());
         return null;
      }
      // sesskey is still null unless InitSession has succeeded; timeout is 1200 unless setTimeOut
      // changed it.
      plain = NativeDecryptData(sessid, sesskey, cipher, cipher_algo, timeout);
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
      cipherData = NativeEncryptData(sessid, sesskey, plain, cipher_algo, timeout);
      if(cipherData == null){
         setErrorCode(NativeGetErrorCode());
         return null;
      }else {
         setErrorCode(0);
      }
      // A failure here overwrites the 0 just stored, so error_code always reflects the last step
      // that ran.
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
   
   public String getKeyID() {
      // Returns the id reported by native code, not the keyid field; setKeyID only changes what
      // getPublicKey and InitSession pass.
      String keyid = null;
      if((keyid = NativeGetKeyID()) == null){
          setErrorCode(NativeGetErrorCode());
          return null;
      }else{
          setErrorCode(0);
      }
      return keyid;
   }
   
   public String getPublicKey() {   
      byte[] bytedata;
      String bytekey;
      bytedata = NativeGetPublicKey(keyid);
      if(bytedata == null){
          setErrorCode(NativeGetErrorCode());
          return null;
      }else{
          setErrorCode(0);
      }
      if((bytekey = NativeBase64Encoded(bytedata)) == null){
          setErrorCode(NativeGetErrorCode());
          return null;
      }else{
          setErrorCode(0);
      }
      return bytekey;
   }
   
   public String getSessionID() {
      String sessidS;
      // a session id is created natively only when none has been set yet
      if(sessid == null) {
         byte[] sessionID = null;
         if((sessionID = NativeGetSessionID()) == null){
             setErrorCode(NativeGetErrorCode());
             return null;
         }else{
             setErrorCode(0);
         }
         this.sessid = sessionID;
      }
      if((sessidS = NativeBase64Encoded(sessid)) == null){
          setErrorCode(NativeGetErrorCode());
          return null;
      }else{
          setErrorCode(0);
      }
      return sessidS;
   }
   
   public void InitSession(String esecret) {
      byte[] esecret_k;
      if((esecret_k = NativeBase64Decoded(esecret)) == null){
          setErrorCode(NativeGetErrorCode());
          return;
      }
      byte[] key = null;
      // Passes the current sessid, which is still null unless getSessionID or setSessionID has
      // filled it.
      key = NativeInitSession(sessid, keyid, esecret_k, timeout);
      if(key  == null) {
         setErrorCode(NativeGetErrorCode());
      }else {
         setErrorCode(0);
         // The key is replaced only on success; a failed call leaves any earlier key in place.
         sesskey = key;
      }
      return;
   }
   
   public native byte[] NativeBase64Decoded(String msg);
   
   public native String NativeBase64Encoded(byte[] bytedata);

   public native byte[] NativeDecryptData(byte[] sessid, byte[] sesskey, byte[] data, short cipher, int timeout);   

   public native byte[] NativeEncryptData(byte[] sessid, byte[] sesskey, byte[] data, short cipher, int timeout);

   public native int NativeGetErrorCode();
   
   public native String NativeGetKeyID();

   public native byte[] NativeGetPublicKey(String keyid);

   public native byte[] NativeGetSessionID();

   public native byte[] NativeInitSession(byte[] sessid, String keyid, byte[] esecret, int timeout);

   public void setCipherAlgorithm(short algo) {
      cipher_algo = algo;
   }

   public void setErrorCode(long err) {
      error_code = err;
   }
   
   public void setKeyID(String kid) {
      keyid = kid;
   }

   public void setSessionID(String sessid) {
      // If decoding fails, sessid becomes null, so the next getSessionID asks native code for a
      // new id instead of reusing the old one.
      this.sessid = NativeBase64Decoded(sessid);
      if(this.sessid == null){
         setErrorCode(NativeGetErrorCode());
         return;
      }
      setErrorCode(0);
   }
   
   public void setTimeOut(int timeout) {
      this.timeout = timeout;
   }

   static {
      // Loaded in the static initializer, which runs before any instance exists and so before any
      // native method is called; JKTFSymmetricKey loads the same library.
      String libName = "jniktfcrypt"; 
      try {
         System.loadLibrary(libName);
      } catch(Exception e) {
         e.printStackTrace();
      }	
   }
   
   public JKTFSession() {
      super();
      sessid = null;
      sesskey = null;
      error_code = 0;
      timeout = 1200;
   }
}
