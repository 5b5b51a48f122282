// Stand-in for the jespa NTLM provider library, which no registry serves. It plays the server side
// of the NTLM handshake without a Windows domain controller: a type 1 message gets a type 2
// challenge, a type 3 message completes the handshake with the domain and user it names. No
// password is verified.
package jespa.ntlm;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import jespa.security.SecurityProviderException;

public class NtlmSecurityProvider {

	private final Map<String, String> m_properties;
	private boolean m_complete;
	private String m_identity;

	public NtlmSecurityProvider(Map<String, String> properties) {
		m_properties = properties;
	}

	public byte[] acceptSecContext(byte[] token, int offset, int length) throws SecurityProviderException {
		if (length < 12) {
			throw new SecurityProviderException("Invalid NTLM message");
		}
		int type = token[offset + 8] & 0xff;
		if (type == 1) {
			return challenge();
		}
		if (type == 3) {
			boolean unicode = (readInt(token, offset + 60) & 0x1) != 0;
			String domain = readField(token, offset, 28, unicode);
			String user = readField(token, offset, 36, unicode);
			if (user.isEmpty()) {
				throw new SecurityProviderException("Anonymous NTLM login refused");
			}
			if (domain.isEmpty() && m_properties != null && m_properties.get("bindstr") != null) {
				domain = m_properties.get("bindstr");
			}
			m_identity = domain + "\\" + user;
			m_complete = true;
			return null;
		}
		throw new SecurityProviderException("Unexpected NTLM message type " + type);
	}

	public boolean isComplete() {
		return m_complete;
	}

	public String getIdentity() {
		return m_identity;
	}

	public void dispose() throws SecurityProviderException {
		m_identity = null;
	}

	private static byte[] challenge() {
		byte[] msg = new byte[48];
		System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII), 0, msg, 0, 8);
		msg[8] = 2;
		msg[16] = 48; // empty target name at the end of the message
		msg[20] = 0x01; // NTLMSSP_NEGOTIATE_UNICODE
		msg[21] = 0x02; // NTLMSSP_NEGOTIATE_NTLM
		byte[] nonce = new byte[8];
		new SecureRandom().nextBytes(nonce);
		System.arraycopy(nonce, 0, msg, 24, 8);
		return msg;
	}

	private static String readField(byte[] token, int offset, int at, boolean unicode) {
		int len = (token[offset + at] & 0xff) | (token[offset + at + 1] & 0xff) << 8;
		int pos = readInt(token, offset + at + 4);
		return new String(token, offset + pos, len, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
	}

	private static int readInt(byte[] token, int at) {
		return (token[at] & 0xff) | (token[at + 1] & 0xff) << 8 | (token[at + 2] & 0xff) << 16 | (token[at + 3] & 0xff) << 24;
	}
}
