// Stand-in for the EC key helper of the gmhelper library: a public key from its hex encoding.
package org.zz.gmhelper;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.util.encoders.Hex;

public class BCECUtil {
    public static ECPublicKeyParameters createECPublicKeyFromStrParameters(
            String publicKeyHex, ECCurve curve, ECDomainParameters domainParameters) {
        return new ECPublicKeyParameters(curve.decodePoint(Hex.decode(publicKeyHex)), domainParameters);
    }
}
