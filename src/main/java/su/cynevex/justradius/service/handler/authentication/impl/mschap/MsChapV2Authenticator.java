/*
 * Handles the server side of MS-CHAPv2 for a RADIUS request. It takes the peer challenge and NT
 * response out of MS-CHAP2-Response and derives an 8-byte challenge hash. On success it adds
 * MS-CHAP2-Success plus encrypted MPPE send and receive keys to the response. The steps pass state
 * through fields, so getChallenge and getResponse must run before authSuccessful, and
 * authSuccessful computes the password-hash hash that key derivation then reads. One SHA-1
 * instance is reset and reused by every derivation, while MPPE key encryption takes a fresh MD5
 * digest per block.
 */
package su.cynevex.justradius.service.handler.authentication.impl.mschap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import su.cynevex.justradius.packet.attribute.Attribute;
import su.cynevex.justradius.service.RadiusRequest;
import su.cynevex.justradius.service.RadiusResponse;

public class MsChapV2Authenticator extends AbstractMSChapAuthenticator {
    /**
     * Every user resets it before feeding data, so one derivation must finish before another
     * starts on the same instance.
     */
    private MessageDigest sha1;

    private byte[] peerChallenge;
    private byte[] ntResponse;
    /**
     * Set by generateAuthenticatorResponse by hashing the password hash a second time, and read
     * later by addMPPEKeys.
     */
    private byte[] passwordHashHash;
    private byte[] challengeHash;

    // first byte of MS-CHAP2-Response, echoed back in MS-CHAP2-Success
    private byte msChap2ResponseAttribute1stByte;

    public MsChapV2Authenticator() {
        try {
            // If SHA1 is unavailable, the trace is printed and sha1 stays null.
            sha1 = MessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the authenticator challenge from MS-CHAP-Challenge and the peer challenge from
     * MS-CHAP2-Response, stores both derived values in fields for later steps, and returns the
     * challenge hash.
     */
    public byte[] getChallenge(RadiusRequest request, RadiusResponse response, String login) {
        Attribute msChapChallengeAttribute = request.getAttribute("MS-CHAP-Challenge");
        if (msChapChallengeAttribute == null)
            return null;
        byte[] challenge = msChapChallengeAttribute.getValue().getByteValue();

        Attribute msChap2ResponseAttribute = request.getAttribute("MS-CHAP2-Response");
        if(msChap2ResponseAttribute == null)
            return null;
        byte[] responseAttribute = msChap2ResponseAttribute.getValue().getByteValue();
        // Returns null when either attribute is absent or the value is shorter than 18 bytes,
        // which is 2 leading bytes plus the 16-byte peer challenge.
        if (responseAttribute == null || responseAttribute.length < 2 + 16)
            return null;

        //PeerChallenge:
        peerChallenge = new byte[16];
        // The peer challenge is bytes 2 through 17 of the attribute value.
        System.arraycopy(responseAttribute, 2, peerChallenge, 0,16);

        challengeHash = new byte[8];
        // The challenge hash is the first 8 of the 20 bytes of SHA-1(peer challenge, authenticator
        // challenge, login), with the login encoded in the platform default charset.
        sha1.reset();
        sha1.update(peerChallenge);
        sha1.update(challenge);
        byte[] digest = sha1.digest(login.getBytes());
        System.arraycopy(digest, 0, challengeHash, 0, 8);

        return challengeHash;
    }

    /**
     * Saves the NT response and the attribute's first byte for authSuccessful and
     * generateAuthenticatorResponse, and returns the NT response or null.
     */
    public byte[] getResponse(RadiusRequest request, RadiusResponse response) {
        Attribute msChap2ResponseAttribute = request.getAttribute("MS-CHAP2-Response");
        if(msChap2ResponseAttribute == null)
            return null;
        byte[] responseAttribute = msChap2ResponseAttribute.getValue().getByteValue();
        // Needs at least 50 bytes, because the 24-byte NT response starts at offset 26 and so ends
        // at index 49.
        if (responseAttribute == null || responseAttribute.length < 26 + 24)
            return null;
        ntResponse = new byte[24];
        msChap2ResponseAttribute1stByte = responseAttribute[0];
        System.arraycopy(responseAttribute, 26, ntResponse, 0, 24);
        return ntResponse;
    }

    public void authSuccessful(RadiusRequest request, RadiusResponse response,String login,String password)
    {
        // This call also sets passwordHashHash, which addMPPEKeys reads, so it must stay before
        // addMPPEKeys.
        String responseString = generateAuthenticatorResponse(login, password);
        byte[] responseBytes = responseString.getBytes();
        // The value is one byte longer than the encoded string so the saved first response byte
        // can lead it.
        byte[] attributeValue = new byte[responseBytes.length+1];

        attributeValue[0] = msChap2ResponseAttribute1stByte;

        for (int i = 0; i < responseBytes.length; i++) {
            attributeValue[i+1] = responseBytes[i];
        }

        response.addAttribute("MS-CHAP2-Success",attributeValue);
        addMPPEKeys(request, response);
    }

    public String

            generateAuthenticatorResponse(String login, String password) {
        // These are fixed constants mixed into the two digest passes, and changing any byte
        // changes every response produced.
        byte[] Magic1 = new byte[]{ 0x4D, 0x61, 0x67, 0x69, 0x63, 0x20, 0x73, 0x65,
                                    0x72, 0x76, 0x65, 0x72, 0x20, 0x74, 0x6F, 0x20, 0x63, 0x6C, 0x69,
                                    0x65, 0x6E, 0x74, 0x20, 0x73, 0x69, 0x67, 0x6E, 0x69, 0x6E, 0x67,
                                    0x20, 0x63, 0x6F, 0x6E, 0x73, 0x74, 0x61, 0x6E, 0x74};
        byte[] Magic2 = new byte[]{ 0x50, 0x61, 0x64, 0x20, 0x74, 0x6F, 0x20, 0x6D, 0x61, 0x6B,
                                    0x65, 0x20, 0x69, 0x74, 0x20, 0x64, 0x6F, 0x20, 0x6D, 0x6F, 0x72, 0x65,
                                    0x20, 0x74, 0x68, 0x61, 0x6E, 0x20, 0x6F, 0x6E, 0x65, 0x20, 0x69, 0x74,
                                    0x65, 0x72, 0x61, 0x74, 0x69, 0x6F, 0x6E};

        // The password is encoded as UTF-16LE and hashed, and that hash is hashed again into
        // passwordHashHash.
        byte[] passwordByte = password.getBytes(UTF16LE_CHARSET);
        byte[] passwordHash = calculatePasswordHash(passwordByte);
        passwordHashHash = calculatePasswordHash(passwordHash);

        /*
         *  Generate the AuthenticatorResponse
         */

        sha1.reset();
        // The first pass is SHA-1 over passwordHashHash, the NT response and Magic1. ntResponse
        // and challengeHash come from getResponse and getChallenge, which must already have run on
        // this instance.
        sha1.update(passwordHashHash);
        sha1.update(ntResponse);
        sha1.update(Magic1);
        byte[] digest = sha1.digest();

        // The second pass hashes the first digest with the 8-byte challenge hash and Magic2, and
        // its 20-byte result is what gets encoded.
        sha1.reset();
        sha1.update(digest);
        sha1.update(challengeHash);
        sha1.update(Magic2);
        digest = sha1.digest();

        char[] hexArray = "0123456789ABCDEF".toCharArray();
        // The 42 characters are "S=" plus two uppercase hex digits for each of the 20 digest
        // bytes.
        char[] response = new char[42];
        response[0] = 'S';
        response[1] = '=';

        for (byte i = 0; i < digest.length; i++) {
            // The high nibble goes first. For example, byte 0x3A at i = 1 writes '3' at index 4
            // and 'A' at index 5. The & 0x0f after the shift removes the sign extension of
            // negative bytes, so (byte) 0xF2 still gives 'F'.
            response[2 + (i * 2)] = hexArray[(digest[i] >> 4) & 0x0f];
            response[2 + (i * 2) + 1] = hexArray[digest[i] & 0x0f];
        }

        return new String(response);
    }

    private void addMPPEKeys(RadiusRequest request, RadiusResponse response) {

        byte[] mppe_recvkey = new byte[16];
        byte[] mppe_sendkey = new byte[16];

        byte[] masterkey = new byte[16];

        // The 16-byte master key depends on passwordHashHash from generateAuthenticatorResponse
        // and on ntResponse from getResponse.
        MPPE_GetMasterKey(passwordHashHash, ntResponse, masterkey);

        // Generate Send and Receive keys
        MPPE_GetAsymmetricStartKey(masterkey, mppe_sendkey, 16, 1);
        // The send key uses issend 1 and the receive key uses 0, and each key takes the first 16
        // bytes of its SHA-1 digest.
        MPPE_GetAsymmetricStartKey(masterkey, mppe_recvkey, 16, 0);

        String nasIP = request.getNasIP().getHostAddress();
        // Both keys are encrypted with the shared secret configured for the NAS address and with
        // this request's authenticator.
        byte[] sharedSecret = getContext().getClientSharedSecret(nasIP).
                getBytes();
        byte[] hashSecondParameter = request.getAuthenticator();

        response.addAttribute("MS-MPPE-Recv-Key", encryptMPPEKey(mppe_recvkey, sharedSecret, hashSecondParameter));
        response.addAttribute("MS-MPPE-Send-Key", encryptMPPEKey(mppe_sendkey, sharedSecret, hashSecondParameter));
        // Policy and types are 4-byte big-endian integers with values 1 and 6, set through the
        // last byte.
        byte[] policyBytes = new byte[4];
        policyBytes[3]=1;
        byte[] enc_policy = policyBytes;
        byte[] typesBytes = new byte[4];
        typesBytes[3]=6;
        byte[] enc_type = typesBytes;
        response.addAttribute("MS-MPPE-Encryption-Policy", enc_policy);
        response.addAttribute("MS-MPPE-Encryption-Types", enc_type);
    }

    private void MPPE_GetMasterKey(byte[] nt_hashhash, byte[] nt_response, byte[] masterkey) {
        // Fills masterkey in place with the first 16 of the 20 SHA-1 bytes, so the caller must
        // pass an array of at least 16 bytes.
        sha1.reset();
        sha1.update(nt_hashhash);
        sha1.update(nt_response);
        sha1.update(mppe_magic1);
        byte[] digest = sha1.digest();
        System.arraycopy(digest, 0, masterkey, 0, 16);
    }

    private void MPPE_GetAsymmetricStartKey(byte[] masterkey, byte[] sesskey, int keylen, int issend) {
        // The digest input is masterkey, 40 zero bytes, a direction constant and the 0xF2 pad.
        // keylen bytes of the 20-byte digest are copied, so keylen may not exceed 20 or the length
        // of sesskey.
        sha1.reset();
        sha1.update(masterkey);
        sha1.update(SHSpad1);
        // issend 1 selects mppe_magic3, and any other value selects mppe_magic2.
        if (issend == 1) {
            sha1.update(mppe_magic3);
        }
        else {
            sha1.update(mppe_magic2);
        }
        sha1.update(SHSpad2);
        byte[] digest = sha1.digest();
        System.arraycopy(digest, 0, sesskey, 0, keylen);
    }

    /**
     * Forty zero bytes used as the first pad in start-key derivation.
     */
    private byte[] SHSpad1 = new byte[40];

    /**
     * The second pad, with every byte 0xF2.
     */
    private byte[] SHSpad2 = new byte[]{(byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2,
                             (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2,
                             (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte)
                             0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte)
                             0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte)
                             0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2, (byte)
                             0xF2, (byte) 0xF2, (byte) 0xF2, (byte) 0xF2};

    /**
     * A fixed constant for master-key derivation, while mppe_magic2 and mppe_magic3 mark the
     * receive and send directions.
     */
    private byte[] mppe_magic1 = new byte[]{0x54, 0x68, 0x69, 0x73,
                                 0x20, 0x69, 0x73, 0x20, 0x74, 0x68, 0x65, 0x20,
                                 0x4D, 0x50, 0x50, 0x45, 0x20, 0x4D, 0x61, 0x73,
                                 0x74, 0x65, 0x72, 0x20, 0x4B, 0x65, 0x79};

    private byte[] mppe_magic2 = new byte[]{0x4F, 0x6E, 0x20, 0x74, 0x68, 0x65,
                                 0x20, 0x63, 0x6C, 0x69, 0x65, 0x6E, 0x74, 0x20,
                                 0x73, 0x69, 0x64, 0x65, 0x2C, 0x20, 0x74, 0x68,
                                 0x69, 0x73, 0x20, 0x69, 0x73, 0x20, 0x74, 0x68,
                                 0x65, 0x20, 0x73, 0x65, 0x6E, 0x64, 0x20, 0x6B,
                                 0x65, 0x79, 0x3B, 0x20, 0x6F, 0x6E, 0x20, 0x74,
                                 0x68, 0x65, 0x20, 0x73, 0x65, 0x72, 0x76, 0x65,
                                 0x72, 0x20, 0x73, 0x69, 0x64, 0x65, 0x2C, 0x20,
                                 0x69, 0x74, 0x20, 0x69, 0x73, 0x20, 0x74, 0x68,
                                 0x65, 0x20, 0x72, 0x65, 0x63, 0x65, 0x69, 0x76,
                                 0x65, 0x20, 0x6B, 0x65, 0x79, 0x2E};

    private byte[] mppe_magic3 = new byte[]{0x4F, 0x6E, 0x20, 0x74, 0x68, 0x65,
                                 0x20, 0x63, 0x6C, 0x69, 0x65, 0x6E, 0x74, 0x20,
                                 0x73, 0x69, 0x64, 0x65, 0x2C, 0x20, 0x74, 0x68,
                                 0x69, 0x73, 0x20, 0x69, 0x73, 0x20, 0x74, 0x68,
                                 0x65, 0x20, 0x72, 0x65, 0x63, 0x65, 0x69, 0x76,
                                 0x65, 0x20, 0x6B, 0x65, 0x79, 0x3B, 0x20, 0x6F,
                                 0x6E, 0x20, 0x74, 0x68, 0x65, 0x20, 0x73, 0x65,
                                 0x72, 0x76, 0x65, 0x72, 0x20, 0x73, 0x69, 0x64,
                                 0x65, 0x2C, 0x20, 0x69, 0x74, 0x20, 0x69, 0x73,
                                 0x20, 0x74, 0x68, 0x65, 0x20, 0x73, 0x65, 0x6E,
                                 0x64, 0x20, 0x6B, 0x65, 0x79, 0x2E};


    /**
     * encrypt a MPPE key
     * @param key -
     * 		the key to encrypt
     * @param secret -
     * 		the shared secret
     * @param requestAuth -
     * 		the request authentication hash (must be the original one of the request of the NAS)
     * @return encrypted MPPE key
     */
    public static final byte[] encryptMPPEKey(byte[] key, byte[] secret, byte[] requestAuth) {

        /* generate salt */
        byte[] salt = new byte[2];

        // The first salt byte always has its top bit set, and its other 7 bits come from two
        // random draws: 4 bits shifted left by 3, then 3 bits.
        salt[0] = (byte) (0x80 | ((int) (Math.random() * 16) & 0xf) << 3 | (int) (Math.random() * 8) & 7);
        
        salt[1] = (byte) (int) (Math.random() * 256);

        /* build plaintext */
        int len = key.length + 1;
        // The plaintext is a length byte plus the key, padded up to a multiple of 16. A 16-byte
        // key gives 17 + 15 = 32, and a length that is already a multiple of 16 still gains 16
        // more, so a 15-byte key also gives 32.
        len += (16 - (len % 16));

        byte[] buf = new byte[len];
        buf[0] = (byte) key.length;
        System.arraycopy(key, 0, buf, 1, key.length);

        /* encryption loop */
        byte[] hash = null;
        byte[] cipherBlock = null;
        for (int i = 0; i < len; i += 16) {

            // The first block's mask is MD5(secret, request authenticator, salt), and each later
            // block's mask is MD5(secret, previous cipher block), which chains the blocks.
            if (i == 0)
            {
                byte[] hashBase = new byte[secret.length + requestAuth.length + salt.length];
                System.arraycopy(secret, 0, hashBase,  0, secret.length);
                System.arraycopy(requestAuth, 0, hashBase, secret.length, requestAuth.length);
                System.arraycopy(salt, 0, hashBase, secret.length + requestAuth.length, salt.length);
                hash = getDigest(hashBase);
            } else {
                byte[] secretAndC = new byte[secret.length + cipherBlock.length];
                System.arraycopy(secret, 0, secretAndC,  0, secret.length);
                System.arraycopy(cipherBlock, 0, secretAndC, secret.length, cipherBlock.length);
                hash = getDigest(secretAndC);
            }

            cipherBlock = new byte[16];
            for (int j = 0; j < 16; j++)
                cipherBlock[j] = (byte) (buf[i + j] ^ hash[j]);

            // Each cipher block overwrites its plaintext block in buf, and cipherBlock is kept to
            // hash the next block.
            System.arraycopy(cipherBlock, 0, buf, i, 16);
        }

        // The output is the 2 salt bytes followed by the ciphertext, which for a 16-byte key makes
        // 34 bytes.
        byte[] result = new byte[salt.length + buf.length];
        System.arraycopy(salt, 0, result,  0, salt.length);
        System.arraycopy(buf, 0, result, salt.length, buf.length);

        /* done - return result */
        return result;
    }

    /**
     * Returns the 16-byte MD5 of data, or null after printing the trace if the digest cannot be
     * created.
     */
    public static byte[] getDigest(byte[] data) {

        /* result buffer */
        byte[] result = null;

        /* exceptions may happen here */
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            result = digest.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /* done - return the result */
        return result;
    }
}
