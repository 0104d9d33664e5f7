/* Stand-in for the maker's Range: the 1-based index of the first row and the number of rows. */
package com.adventnet.ds.query;

public class Range
{
	private final int startIndex;
	private final int numOfObjects;

	public Range(int startIndex, int numOfObjects)
	{
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getNumOfObjects()
	{
		return numOfObjects;
	}

	void render(SqlBuilder b)
	{
		if (numOfObjects > 0)
		{
			b.append(" LIMIT ").append(numOfObjects);
		}
		if (startIndex > 1)
		{
			b.append(" OFFSET ").append(startIndex - 1);
		}
	}
}
