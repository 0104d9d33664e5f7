/* Stand-in for the maker's framework class UserMgmtUtil: user-management constants, the same as the
   product's server.usermanagement.UserMgmtUtil. */
package com.adventnet.sym.adsm.common.server.usermanagement;

public class UserMgmtUtil
{
	public static final String HTTP_DISABLE = com.calvodex.adssp.server.usermanagement.UserMgmtUtil.HTTP_DISABLE;
	public static final String IMAP4_DISABLE = com.calvodex.adssp.server.usermanagement.UserMgmtUtil.IMAP4_DISABLE;
	public static final String POP3_DISABLE = com.calvodex.adssp.server.usermanagement.UserMgmtUtil.POP3_DISABLE;
	public static String[] attributeProp = com.calvodex.adssp.server.usermanagement.UserMgmtUtil.attributeProp;
}
