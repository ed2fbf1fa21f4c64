package utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts files with AES-128 (CBC, PKCS5 padding) under a key derived from a
 * password. An encrypted file holds a marker, the random IV and the cipher text.
 */
public class FileEncryptor {

	/**
	 * Written at the start of every encrypted file; decrypt rejects a file that does not start
	 * with it.
	 */
	private static final byte[] MARKER = "SYNENC01".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Fails before anything is written when out exists and overwrite is false.
	 */
	public void encrypt(File in, File out, String key, boolean overwrite) throws IOException, GeneralSecurityException {
		if (!overwrite && out.exists()) {
			throw new IOException(out + " already exists");
		}
		// A new random 16-byte IV (one AES block) per file, so the same input and password give
		// different output each time.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		try (InputStream input = new BufferedInputStream(new FileInputStream(in));
				OutputStream output = new BufferedOutputStream(new FileOutputStream(out))) {
			output.write(MARKER);
			output.write(iv);
			// Closing this inner stream finishes the cipher and writes the last padded block. That
			// must happen before output is closed by the outer try.
			try (OutputStream cipherOut = new CipherOutputStream(output, cipher(Cipher.ENCRYPT_MODE, key, iv))) {
				input.transferTo(cipherOut);
			}
		}
	}

	public void decrypt(File in, File out, String key, boolean overwrite) throws IOException, GeneralSecurityException {
		if (!overwrite && out.exists()) {
			throw new IOException(out + " already exists");
		}
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(in)))) {
			byte[] marker = new byte[MARKER.length];
			byte[] iv = new byte[16];
			try {
				input.readFully(marker);
				input.readFully(iv);
			} catch (java.io.EOFException e) {
				marker = null;
			}
			if (!Arrays.equals(marker, MARKER)) {
				throw new IOException(in + " is not an encrypted file");
			}
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
			try (OutputStream output = new BufferedOutputStream(new FileOutputStream(out))) {
				byte[] buffer = new byte[65536];
				int read;
				while ((read = input.read(buffer)) > 0) {
					// update returns null when less than one block is pending.
					byte[] plain = cipher.update(buffer, 0, read);
					if (plain != null) {
						output.write(plain);
					}
				}
				// doFinal checks and strips the padding. A wrong password usually fails here,
				// after earlier blocks are already written to out.
				output.write(cipher.doFinal());
			} catch (GeneralSecurityException e) {
				// The output stream is already closed when this catch runs. The partial plain text
				// can therefore be deleted.
				out.delete();
				throw new GeneralSecurityException("Wrong password or damaged file: " + in, e);
			}
		}
	}

	private Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		// Key derivation: the SHA-256 digest of the UTF-8 password, cut to its first 16 bytes,
		// makes an AES-128 key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
