// Stand-in for the SM2 helpers of the gmhelper library, on BouncyCastle's SM2: the curve, key
// generation, signing and verification.
package org.zz.gmhelper;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.util.encoders.Hex;

public class SM2Util {
    private static final X9ECParameters PARAMS = GMNamedCurves.getByName("sm2p256v1");
    public static final ECCurve CURVE = PARAMS.getCurve();
    public static final ECDomainParameters DOMAIN_PARAMS =
            new ECDomainParameters(CURVE, PARAMS.getG(), PARAMS.getN(), PARAMS.getH());

    public static SM2KeyPair generateSM2KeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN_PARAMS, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        ECPublicKeyParameters pub = (ECPublicKeyParameters) pair.getPublic();
        ECPrivateKeyParameters priv = (ECPrivateKeyParameters) pair.getPrivate();
        return new SM2KeyPair(Hex.toHexString(pub.getQ().getEncoded(false)),
                String.format("%064x", priv.getD()));
    }

    /** Signs data with a hex private key; the signature is DER encoded. */
    public static byte[] sign(String privateKeyHex, byte[] data) throws CryptoException {
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(
                new ECPrivateKeyParameters(new BigInteger(privateKeyHex, 16), DOMAIN_PARAMS), new SecureRandom()));
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    public static boolean verify(ECPublicKeyParameters publicKey, byte[] data, byte[] signature) {
        SM2Signer signer = new SM2Signer();
        signer.init(false, publicKey);
        signer.update(data, 0, data.length);
        return signer.verifySignature(signature);
    }
}
