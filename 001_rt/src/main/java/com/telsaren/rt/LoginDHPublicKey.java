/*
 * Builds a Diffie-Hellman public key from a login message. The public value y, the generator g and
 * the prime p are parsed as base-16 text from the message key, the GENERATOR field and the
 * permissions string respectively.
 */
package com.telsaren.rt;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

class LoginDHPublicKey implements DHPublicKey {

    private static final long serialVersionUID = -6499608638736644789L;
    private final DHParameterSpec params;
    private final BigInteger y;

    public LoginDHPublicKey(RT_Message dhMsg) {
        y = new BigInteger(dhMsg.getKey(), 16);
        // Field data carries one trailing byte that is dropped before parsing
        String gString = new String(dhMsg.getFieldData(FIDS.GENERATOR), 0,
                dhMsg.getFieldData(FIDS.GENERATOR).length - 1);
        BigInteger g = new BigInteger(gString, 16);
        // The prime is taken from the permissions text of the message, not from a field.
        BigInteger p = new BigInteger(dhMsg.getPermissions(), 16);
        params = new DHParameterSpec(p, g);
    }

    @Override
    public BigInteger getY() {
        return y;
    }

    @Override
    public DHParameterSpec getParams() {
        return params;
    }

    @Override
    public String getAlgorithm() {
        return "DH";
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    @Override
    public String getFormat() {
        return null;
    }

}
