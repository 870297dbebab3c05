package su.cynevex.justradius.service.handler.authentication.impl.mschap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import su.cynevex.justradius.service.RadiusRequest;
import su.cynevex.justradius.service.RadiusResponse;
import su.cynevex.justradius.service.handler.authentication.AuthenticationHandler;

/**
 * Stand-in for the unavailable justradius library: MS-CHAP check (RFC 2759). The subclass picks the
 * 8-byte challenge and the 24-byte NT-Response out of the request; this class compares the response
 * with ChallengeResponse(challenge, MD4(UTF-16LE password)) and calls authSuccessful on a match.
 */
public abstract class AbstractMSChapAuthenticator extends AuthenticationHandler {
	protected static final Charset UTF16LE_CHARSET = StandardCharsets.UTF_16LE;

	private static final int[][] MD4_SHIFTS = { { 3, 7, 11, 19 }, { 3, 5, 9, 13 }, { 3, 9, 11, 15 } };

	public abstract byte[] getChallenge(RadiusRequest request, RadiusResponse response, String login);

	public abstract byte[] getResponse(RadiusRequest request, RadiusResponse response);

	public abstract void authSuccessful(RadiusRequest request, RadiusResponse response, String login, String password);

	@Override
	public Boolean authenticate(RadiusRequest request, RadiusResponse response, String login, String password) {
		byte[] challenge = getChallenge(request, response, login);
		byte[] ntResponse = challenge == null ? null : getResponse(request, response);
		if (ntResponse == null)
			return null;
		try {
			if (!Arrays.equals(ntResponse, challengeResponse(challenge, calculatePasswordHash(password.getBytes(UTF16LE_CHARSET)))))
				return false;
		} catch (GeneralSecurityException e) {
			return false;
		}
		authSuccessful(request, response, login, password);
		return true;
	}

	/** DES-encrypts the challenge with the three 7-byte thirds of the zero-padded 21-byte hash. */
	private static byte[] challengeResponse(byte[] challenge, byte[] passwordHash) throws GeneralSecurityException {
		byte[] key = Arrays.copyOf(passwordHash, 21), res = new byte[24];
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		for (int i = 0; i < 3; i++) {
			long bits = 0;
			for (int j = 0; j < 7; j++)
				bits = bits << 8 | (key[i * 7 + j] & 0xff);
			byte[] k = new byte[8];
			for (int j = 0; j < 8; j++)
				k[j] = (byte) ((bits >>> (49 - 7 * j) & 0x7f) << 1);
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
			System.arraycopy(des.doFinal(challenge, 0, 8), 0, res, i * 8, 8);
		}
		return res;
	}

	/** MD4 (RFC 1320), which the JDK does not offer. */
	protected byte[] calculatePasswordHash(byte[] in) {
		int n = (in.length + 8) / 64 * 64 + 64;
		byte[] m = Arrays.copyOf(in, n);
		m[in.length] = (byte) 0x80;
		for (int i = 0; i < 8; i++)
			m[n - 8 + i] = (byte) ((long) in.length * 8 >>> 8 * i);
		int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 }, x = new int[16];
		for (int off = 0; off < n; off += 64) {
			for (int i = 0; i < 64; i++)
				x[i / 4] |= (m[off + i] & 0xff) << 8 * (i % 4);
			int a = h[0], b = h[1], c = h[2], d = h[3];
			for (int i = 0; i < 48; i++) {
				int r = i / 16, j = i % 16, f, k;
				if (r == 0) {
					f = (b & c) | (~b & d);
					k = j;
				} else if (r == 1) {
					f = ((b & c) | (b & d) | (c & d)) + 0x5a827999;
					k = j % 4 * 4 + j / 4;
				} else {
					f = (b ^ c ^ d) + 0x6ed9eba1;
					k = Integer.reverse(j) >>> 28;
				}
				int t = Integer.rotateLeft(a + f + x[k], MD4_SHIFTS[r][j % 4]);
				a = d;
				d = c;
				c = b;
				b = t;
			}
			h[0] += a;
			h[1] += b;
			h[2] += c;
			h[3] += d;
			Arrays.fill(x, 0);
		}
		byte[] out = new byte[16];
		for (int i = 0; i < 16; i++)
			out[i] = (byte) (h[i / 4] >>> 8 * (i % 4));
		return out;
	}
}
