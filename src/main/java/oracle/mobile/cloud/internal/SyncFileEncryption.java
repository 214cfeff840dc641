/*
 * Encrypts and decrypts whole files with AES/CBC/PKCS5Padding, using a key from the current
 * synchronizer worker's settings. Both public methods do nothing, returning null for decryption,
 * when encryption is disabled in those settings. Each builds its cipher through makeCipher, which
 * needs a key string that encodes to exactly 16 bytes.
 */
package oracle.mobile.cloud.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SyncFileEncryption
{
	public SyncFileEncryption()
	{
	}

	private static Cipher makeCipher(String pass, boolean encryptMode) throws Exception
	{
		// this requires 16 byte IV
		byte[] ivBytes = new byte[16];
		// encryptFile and decryptFile both build the same IV here, so data encrypted by one
		// decrypts with the other.
		IvParameterSpec iv = new IvParameterSpec(ivBytes);

		byte[] keyBytes = pass.getBytes();
		// The key string must encode to exactly 16 bytes, which gives AES-128. Any other length
		// throws IllegalArgumentException.
		if( keyBytes.length != 16 )
			throw new IllegalArgumentException("Invalid key size.");

		SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		if (encryptMode)
			cipher.init(Cipher.ENCRYPT_MODE, newKey, iv);
		else
			cipher.init(Cipher.DECRYPT_MODE, newKey, iv);

		return cipher;
	}

	public static void encryptFile(String outFile, byte[] plainData) throws Exception
	{
		String fileEncryptionKey = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getFileEncryptionKey();
		// The key is read before the enabled check, so the settings must be reachable even when
		// encryption is off.
		if( !SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isEnableEncryption() )
			return;
		
		File inFile = new File(outFile);
		Cipher cipher = makeCipher(fileEncryptionKey, true);
		// With null data, the current contents of outFile are read and encrypted in place. An
		// unreadable file is left as it is.
		if( plainData == null )
		{
			if (!inFile.canRead()) 
				return;

			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(inFile);
				plainData = new byte[(int) inFile.length()];
				inStream.read(plainData);
			}
			finally{
				if( inStream != null )
					inStream.close();
			}
		}

		byte[] encData = cipher.doFinal( plainData );

		FileOutputStream out = null;
		try{
			// The ciphertext overwrites outFile.
			out = new FileOutputStream(new File(outFile));
			out.write(encData);
		}
		finally
		{
			if( out != null )
				out.close();
		}
	}

	public static byte[] decryptFile(String inputFile) throws Exception
	{
		String fileEncryptionKey = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getFileEncryptionKey();
		if( !SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isEnableEncryption() )
			return null;

		File inFile = new File(inputFile);

	    // Returns null for an unreadable file, so callers fall back to opening the file without
	    // decryption.
	    if( !inFile.canRead() )
	    	return null;

	    Cipher cipher = makeCipher(fileEncryptionKey, false);

	    FileInputStream inStream = null;
	    byte[] encData = null;
	    try {
	    	inStream = new FileInputStream(inFile);
	  	  	encData = new byte[(int) inFile.length()];
	  	  	inStream.read(encData);
	    }
	    finally
	    {
	    	if( inStream != null )
	    		inStream.close();
	    }

	    // The whole file is decrypted in memory. Wrong padding or a wrong key makes doFinal throw.
	    return cipher.doFinal(encData);
	}
}
