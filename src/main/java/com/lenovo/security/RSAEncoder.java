/*
 * Applies RSA with PKCS#1 padding to byte arrays and to strings, where plaintext is UTF-8 and
 * ciphertext is Base64. The byte methods enCrypt and deCrypt cut input into cipher-sized chunks
 * and join the results. The string helpers parse Base64 keys (X.509 public, PKCS#8 private), call
 * those methods and encode the output. Every encrypt and decrypt method catches failures, prints
 * the trace and returns null, so callers must check for null. Keys can also be written to a file
 * with Java object serialization.
 */
package com.lenovo.security;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAEncoder {
	
	/** 
     * <p>
     * 加密
     * @param inputArray 加密前的数据
     * @param key 密钥
     * @return 加密后的数据,失败时返回null
     */  
    public static byte[] enCrypt(byte[] inputArray, Key key) {  
        try {      
        	Cipher cipher = Cipher.getInstance( "RSA/NONE/PKCS1Padding");  
            cipher.init(Cipher.ENCRYPT_MODE, key);  
            // blockSize is the most input bytes one doFinal call takes here; outputSize is what
            // the cipher reports for the whole input length and is used as the stride between
            // encrypted chunks in raw.
            int blockSize = cipher.getBlockSize();//获得加密块大小
            int outputSize = cipher.getOutputSize(inputArray.length);//获得加密块加密后块大小  
            int remainder = inputArray.length % blockSize;
            // Rounds up: e.g. 250 input bytes with a blockSize of 117 give remainder 16 and 250 /
            // 117 + 1 = 3 blocks; empty input gives 0 blocks and an empty result. A reported
            // blockSize of 0 makes the modulo throw, so null is returned.
            int blockCount = remainder != 0 ? inputArray.length / blockSize + 1 : inputArray.length / blockSize;  
            byte[] raw = new byte[outputSize * blockCount];
            int i = 0;
            // Each pass encrypts one chunk into raw at offset i * outputSize, full chunks first
            // and then the shorter tail, each as its own RSA operation; because the test is
            // strictly greater, a last chunk of exactly blockSize bytes takes the else branch with
            // the same length.
            while (inputArray.length - i * blockSize > 0) { 
                if (inputArray.length - i * blockSize > blockSize)//得到分块的加密数据块  
                    cipher.doFinal(inputArray, i * blockSize, blockSize, raw, i * outputSize); 
                else 
                    //得到剩余的加密数据块  
                    cipher.doFinal(inputArray, i * blockSize, inputArray.length - i * blockSize, raw, i * outputSize);
                i++;  
            }
            return raw;
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return null;  
    }
    
    /** 
     * <p>
     * 解密
     * @param inputArray  加密后的数据
     * @param key  密钥
     * @return  解密后的数据,失败时返回null
     */  
    public static byte[] deCrypt(byte[] inputArray, Key key) {  
        try {  
        	Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");  
            cipher.init(Cipher.DECRYPT_MODE, key);  
            // Ciphertext is read in blockSize chunks, each decrypted by its own doFinal and
            // appended to bout, so its length must be a whole multiple of blockSize; a short last
            // chunk makes doFinal read past the array, which throws and yields null. Empty input
            // gives an empty array.
            int blockSize = cipher.getBlockSize();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int j = 0; 
            while (inputArray.length - j * blockSize > 0){ 
                bout.write(cipher.doFinal(inputArray, j * blockSize, blockSize)); 
                j++; 
            }
            return bout.toByteArray();
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return null;  
    }
    
    /** <br>
     * 描述：解密 String 密文(Base64)输入,String 明文(UTF-8)输出,失败时返回null . <br>
     * 方法名：deCrypt <br>
     * @param strMi
     * @param key
     */
    public static String deCrypt(String strMi, Key key) {
        String strMing = null;
        try {
            byte[] byteMi = Base64.decode(strMi, Base64.DEFAULT);
            byte[] byteMing = deCrypt(byteMi, key);
            // If deCrypt returned null, this constructor throws, so the failure still ends in a
            // null result rather than an exception.
            strMing = new String(byteMing, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMing;
    }
    
    
    /** <br>
     * 描述：用私钥解密 String 密文(Base64)输入,String 明文(UTF-8)输出,失败时返回null . <br>
     * 方法名：deCryptPrivateKey <br>
     * @param strMi
     * @param privateKeyString
     */
    public static String deCryptPrivateKey(String strMi, String privateKeyString) {
        String strMing = null;
        try {
        	// A malformed key string makes getPrivateKey throw; that is caught here and null is
        	// returned.
        	RSAPrivateKey privateKey = getPrivateKey(privateKeyString);
            strMing = deCrypt(strMi, privateKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMing;
    }
    
    /** <br>
     * 描述：用私钥加密 String 明文(UTF-8)输入,String 密文(Base64)输出,失败时返回null . <br>
     * 方法名：enCryptPrivateKey <br>
     * @param strMing
     * @param privateKeyString
     */
    public static String enCryptPrivateKey(String strMing, String privateKeyString) {
        String strMi = null;
        try {
        	RSAPrivateKey privateKey = getPrivateKey(privateKeyString);
        	byte[] byteMing = strMing.getBytes("utf-8");
            // If enCrypt fails it returns null, Base64.encodeToString then throws on it, and null
            // is returned.
            strMi = Base64.encodeToString(enCrypt(byteMing,privateKey), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMi;
    }
    
    /** <br>
     * 描述：加密 String 明文(UTF-8)输入,String 密文(Base64)输出,失败时返回null . <br>
     * 方法名：enCryptPrivateKey <br>
     * @param strMing
     * @param key
     */
    public static String enCryptPrivateKey(String strMing, Key key) {
        String strMi = null;
        try {
        	byte[] byteMing = strMing.getBytes("utf-8");  
            // Accepts any Key already built by the caller, skipping the string-to-key parsing the
            // other helpers do.
            strMi = Base64.encodeToString(enCrypt(byteMing, key), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMi;
    }
    
    /** <br>
     * 描述：用公钥解密 String 密文(Base64)输入,String 明文(UTF-8)输出,失败时返回null . <br>
     * 方法名：deCryptPublicKey <br>
     * @param strMi
     * @param publicKeyString
     */
    public static String deCryptPublicKey(String strMi, String publicKeyString) {
        String strMing = null;
        try {
        	PublicKey publicKey = getPublicKey(publicKeyString);
            strMing = deCrypt(strMi, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMing;
    }
    /** <br>
     * 描述：用公钥加密 String 明文(UTF-8)输入,String 密文(Base64)输出,失败时返回null . <br>
     * 方法名：enCryptPublicKey <br>
     * @param strMing
     * @param publicKeyString
     */
    public static String enCryptPublicKey(String strMing, String publicKeyString) {
        String strMi = null;
        try {
        	PublicKey publicKey = getPublicKey(publicKeyString);
        	byte[] byteMing = strMing.getBytes("utf-8");
            strMi = Base64.encodeToString(enCrypt(byteMing, publicKey), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMi;
    }
	
	/** 
     * <p>
     * 生成1024位RSA密钥对(公钥和私钥)
     */
    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {  
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");  
        // A new SecureRandom is supplied on each call, so separate calls give independent key
        // pairs with a 1024-bit modulus.
        keyPairGen.initialize(1024, new SecureRandom());  
        return keyPairGen.genKeyPair();  
    }  
    
    /** 
     * <p>
     * 得到公钥
     * @param publicKeyStr 密钥字符串（经过base64编码）
     */  
    private static PublicKey getPublicKey(String publicKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException{  
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding; otherwise
        // generatePublic throws InvalidKeySpecException to the caller.
        byte[] keyBytes = Base64.decode(publicKeyStr, Base64.DEFAULT);
        X509EncodedKeySpec x509keySpec = new X509EncodedKeySpec(keyBytes);  
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");  
        return keyFactory.generatePublic(x509keySpec);  
    }
    
    
    /** 
     * <p>
     * 得到私钥
     * @param privateKeyStr 密钥字符串（经过base64编码）
     */  
    private static RSAPrivateKey getPrivateKey(String privateKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException {  
        // The decoded bytes must be a PKCS#8 encoding; the cast holds because an RSA KeyFactory
        // yields RSA private keys.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKeyStr, Base64.DEFAULT));  
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");  
        return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);  
    }
    
    
    /**
     * Stores the key with Java object serialization, so the file holds a serialized object rather
     * than the key's encoded bytes; errors while creating or writing the file are ignored and the
     * method returns normally.
     */
    public static void saveKeyFile(PrivateKey privatekey, File fi){
    	
    	FileOutputStream fs = null;
    	ObjectOutputStream objectOut = null;   	
    	try {
			// An existing file is kept, but opening a FileOutputStream on it truncates the old
			// content.
			if(!fi.exists()){
				fi.createNewFile();
			}
			fs=new FileOutputStream(fi);
			objectOut=new ObjectOutputStream(fs);
			objectOut.writeObject(privatekey);
			// 先写出缓冲数据，下面会先关闭底层文件流
			objectOut.flush();
		} catch (Exception e) {
			// 写入失败时忽略
		}finally{
			// Each close sits in its own try, so a failure closing one stream does not stop the
			// other from being closed.
			if(fs != null){
				try{
					fs.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if(objectOut != null){
				try{
					objectOut.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return;
    }
    
    public static void saveKeyFile(RSAPublicKey publicKey, File fi){
    	
    	FileOutputStream fs = null;
    	ObjectOutputStream objectOut = null;   	
    	try {
			if(!fi.exists()){
				fi.createNewFile();
			}
			fs=new FileOutputStream(fi);
			objectOut=new ObjectOutputStream(fs);
			objectOut.writeObject(publicKey);
			// 先写出缓冲数据，下面会先关闭底层文件流
			objectOut.flush();
		} catch (Exception e) {
			// 写入失败时忽略
		}finally{
			if(fs != null){
				try{
					fs.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if(objectOut != null){
				try{
					objectOut.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return;
    }

}
