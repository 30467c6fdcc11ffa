package com.lenovo.security;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 提供简单的DES加密
 */
public class DESEncoder {
	
	private static String DES = "DES";
	
	/** 
	 * 加密
	 * 
	 * @param src byte数组格式的数据 
	 * @param key 密钥，长度至少8字节 
	 * @return byte数组格式的加密后的密文
	 * @throws Exception 
	 */  
	public static byte[] encrypt(byte[] src, byte[] key) throws Exception {  
	   // 从原始密钥数据创建DESKeySpec对象  
	   DESKeySpec dks = new DESKeySpec(key);  
	   // 创建一个密钥工厂，然后用它把DESKeySpec转换成SecretKey  
	   SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);  
	   SecretKey securekey = keyFactory.generateSecret(dks);  
	   // Cipher对象实际完成加密操作  
	   Cipher cipher = Cipher.getInstance(DES + "/CBC/PKCS5Padding");  
	   // 用密钥初始化Cipher对象,设置 IV 参数值  
	   IvParameterSpec iv = new IvParameterSpec(getIv(key));
	   cipher.init(Cipher.ENCRYPT_MODE, securekey, iv);
	   // 执行加密操作 
	   return cipher.doFinal(src);  
	}
	
	/** 
	* 解密 
	*  
	* @param src byte数组格式的加密后的密文
	* @param key 密钥，长度至少8字节 
	* @return byte数组格式的解密后的原文
	* @throws Exception 
	*/  
	public static byte[] decrypt(byte[] src, byte[] key) throws Exception {  
		// 从原始密钥数据创建 DESKeySpec 对象
		DESKeySpec dks = new DESKeySpec(key);  
		// 创建一个密钥工厂，然后用它把 DESKeySpec 转换成一个 SecretKey 对象
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);  
		SecretKey securekey = keyFactory.generateSecret(dks);  
		// Cipher对象实际完成解密操作  
		Cipher cipher = Cipher.getInstance(DES + "/CBC/PKCS5Padding");  
		// 用密钥初始化Cipher对象,设置 IV 参数值  
		IvParameterSpec iv = new IvParameterSpec(getIv(key));
		cipher.init(Cipher.DECRYPT_MODE, securekey, iv); 
		// 执行解密 
		return cipher.doFinal(src);  
	}
	
	/** <br>
     * 描述：解密 String 密文(Base64)输入,String 明文(UTF-8)输出,失败时返回null . <br>
     * 方法名：decrypt <br>
     * @param strMi
     * @param password
     */
    public final static String decrypt(String strMi, String password) {
        String strMing = null;
        try {
            byte[] byteKey = MD5Encoder.encodeTobytes(password);
            byte[] byteMi = Base64.decode(strMi, Base64.DEFAULT);
            byte[] byteMing = decrypt(byteMi, byteKey);
            strMing = new String(byteMing, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMing;
    }
    
    /** <br>
     * 描述：加密 String 明文(UTF-8)输入,String 密文(Base64)输出,失败时返回null . <br>
     * 方法名：encrypt <br>
     * @param strMing
     * @param password
     */
    public final static String encrypt(String strMing, String password) {
        String strMi = null;
        try {
            byte[] byteKey = MD5Encoder.encodeTobytes(password);
            byte[] byteMing = strMing.getBytes("utf-8");
            strMi = Base64.encodeToString(encrypt(byteMing, byteKey),Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMi;
    }
    
    // 取密钥前8字节作为IV，不足部分补0
    protected static byte[] getIv(byte[] key) {
    	byte[] ivBytes = new byte[8];
        if (key != null && key.length != 0) {
            for(int i = 0;i<8 && i<key.length;i++)
                ivBytes[i] = key[i];
        }
        return ivBytes;
    }
}
