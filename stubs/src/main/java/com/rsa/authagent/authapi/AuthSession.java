/* Stand-in for the RSA SecurID authentication agent API's user session: instead of asking the remote authentication manager it
 * checks the passcode against the settings file named by the agent configuration (see AuthSessionFactory).
 * Codes as the product reads them: 0 access granted, 1 access denied; new-PIN and next-code modes are never requested. */
package com.rsa.authagent.authapi;

public class AuthSession
{
	private final AuthSessionFactory factory;
	private String user;

	AuthSession(AuthSessionFactory factory)
	{
		this.factory = factory;
	}

	public int lock(String userName)
	{
		user = userName;
		return 0;
	}

	public int check(String userName, String passcode) throws Exception
	{
		user = userName;
		String expected = userName == null ? null : factory.passcodes().getProperty(userName);
		return expected != null && !expected.isEmpty() && expected.equals(passcode) ? 0 : 1;
	}

	public int next(String passcode) throws Exception
	{
		return check(user, passcode);
	}

	/** New PINs cannot be set without the authentication manager: always 7 (PIN rejected). */
	public int pin(String pin)
	{
		return 7;
	}

	public PinData getPinData()
	{
		return new PinData();
	}

	public void close()
	{
		user = null;
	}
}
