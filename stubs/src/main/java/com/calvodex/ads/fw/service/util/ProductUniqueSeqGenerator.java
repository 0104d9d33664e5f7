/* Stand-in for the maker's framework class ProductUniqueSeqGenerator: a new identifier, unique across the product. */
package com.calvodex.ads.fw.service.util;

import java.util.UUID;

public class ProductUniqueSeqGenerator
{
	/** 32 lower-case hex digits of a random UUID. */
	public static String generateUniqueIdentifier()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}
}
