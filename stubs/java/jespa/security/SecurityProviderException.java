// Stand-in for the jespa NTLM provider library, which no registry serves.
package jespa.security;

@SuppressWarnings("serial")
public class SecurityProviderException extends Exception {

	public SecurityProviderException(String message) {
		super(message);
	}
}
