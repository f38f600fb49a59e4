/*
 * Builds an encrypted user/password login request. A Diffie-Hellman agreement with the server key
 * carried in the init message yields a shared secret. Its first AES block becomes the key that
 * encrypts the credentials, a timestamp and salt padding. The result is sent along with the
 * client's public value in hex.
 */
package com.telsaren.rt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.LoginException;

final class WorkstationConsumerConnection extends ConsumerConnection {

	WorkstationConsumerConnection(List<ConnectionInfo> infoList, Properties config) {
		super(infoList, config);
	}

	@Override
	protected WireRequest buildLoginRequest(RT_Message initMsg) throws LoginException, IOException {
		WireRequest loginRequest = null;
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");

			DHPublicKey serverPubKey = new LoginDHPublicKey(initMsg);

			// The client key pair must use the same DH parameters as the server key, or the
			// agreement below fails.
			keyGen.initialize(serverPubKey.getParams());

			KeyPair clientKeyPair = keyGen.generateKeyPair();
			KeyAgreement keyAgree = KeyAgreement.getInstance("DH");
			keyAgree.init(clientKeyPair.getPrivate());
			keyAgree.doPhase(serverPubKey, true);
			byte[] sharedKey = keyAgree.generateSecret();

			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			int blockSize = cipher.getBlockSize();
			// The key takes one block of the shared secret, 16 bytes for AES, so it is an AES-128
			// key.
			Key aesKey = new SecretKeySpec(sharedKey, 0, blockSize,
					"AES");
			byte[] salt = initMsg.getFieldData(FIDS.SALT);
			assert salt.length >= blockSize;
			// The IV offset is salt[0] masked to the block size; with 16-byte blocks, salt[0] & 15
			// picks an offset of 0 to 15, and the IV is the 16 salt bytes from there.
			IvParameterSpec ivSpec = new IvParameterSpec(salt, salt[0] & (byte) (blockSize - 1), blockSize);
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
			ByteBuffer authToken = ByteBuffer.allocate(1024);
			// The plaintext layout is user, then "-serial" if a serial is set, then ":", the
			// password, a zero byte, and the current epoch seconds as a 4-byte big-endian int.
			authToken.put(currentConnection.user.getBytes());
			if (!currentConnection.serial.isEmpty()) {
				authToken.put((byte) '-').put(currentConnection.serial.getBytes());
			}
			authToken.put((byte) ':');
			authToken.put(currentConnection.pass.getBytes()).put((byte) 0);
			authToken.putInt((int) (System.currentTimeMillis() / 1000));
			// NoPadding needs a whole number of blocks, so salt bytes fill up to the next
			// boundary. For example, position 37 gives 16 - 5 = 11 bytes, for 48 in total; an
			// exact multiple still gains a full block.
			authToken.put(salt, 0, blockSize - authToken.position() % blockSize);
			authToken.flip();
			// Only the bytes up to the limit are encrypted, not the whole 1024-byte backing array.
			byte[] encryptedAuth = cipher.doFinal(authToken.array(), 0, authToken.limit());
			String pubKeyHex = ((DHPublicKey) clientKeyPair.getPublic()).getY().toString(16);
			RT_Request loginReq = RT_Request.getLoginRequest(encryptedAuth, "EDF " + os + " Java " + RT_Version.VERSION_STRING, pubKeyHex);
			loginRequest = new WireRequest(2, loginReq);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IOException("Bad protocol while establishing connection", e);
		} catch (NoSuchAlgorithmException nfe) {
			throw new IllegalStateException("Current Java environment does not support the required cryptographic algorithm", nfe);
		} catch (NoSuchPaddingException npe) {
			throw new IllegalStateException("Current Java environment does not support the required padding scheme", npe);
		} catch (InvalidKeyException ike) {
			// Key and block errors are only logged, so the method then returns null instead of a
			// request.
			logger.log(Level.SEVERE,"Unexpected exception in buildLoginRequest",ike);
		} catch (IllegalBlockSizeException ibse) {
			logger.log(Level.SEVERE,"Unexpected exception in buildLoginRequest",ibse);
		} catch (BadPaddingException bpe) {
			logger.log(Level.SEVERE,"Unexpected exception in buildLoginRequest",bpe);
		}
		return loginRequest;
	}

}
