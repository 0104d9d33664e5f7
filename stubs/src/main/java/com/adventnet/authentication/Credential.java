/* Stand-in for the maker's authentication framework class com.adventnet.authentication.Credential:
   the signed-in account of a request (login, user, domain and service), read from the product's
   AaaLogin/AaaAccount rows at sign-in. */
package com.adventnet.authentication;

public class Credential implements java.io.Serializable
{
	private final Long loginId;
	private final Long userId;
	private final String loginName;
	private final String domainName;
	private final String serviceName;

	public Credential(Long loginId, Long userId, String loginName, String domainName, String serviceName)
	{
		this.loginId = loginId;
		this.userId = userId;
		this.loginName = loginName;
		this.domainName = domainName;
		this.serviceName = serviceName;
	}

	public Long getLoginId() { return loginId; }
	public Long getUserId() { return userId; }
	public String getLoginName() { return loginName; }
	public String getDomainName() { return domainName; }
	public String getServiceName() { return serviceName; }
}
