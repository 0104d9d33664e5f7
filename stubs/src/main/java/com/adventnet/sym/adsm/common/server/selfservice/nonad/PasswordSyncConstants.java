/* Stand-in for the maker's framework class PasswordSyncConstants: base of the product's password-sync
   handlers; they use none of its constants. */
package com.adventnet.sym.adsm.common.server.selfservice.nonad;

public class PasswordSyncConstants
{
}
