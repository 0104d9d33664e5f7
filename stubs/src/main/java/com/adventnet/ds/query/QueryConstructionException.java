/* Stand-in for the maker's query construction exception. */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception
{
	public QueryConstructionException(String message)
	{
		super(message);
	}

	public QueryConstructionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
