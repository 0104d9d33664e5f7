package com.calvodex.adssp.server.util.file;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads comma separated values one line at a time. A field in double quotes may hold commas and
 * line breaks, and "" inside it stands for one quote. A blank line gives an empty Vector.
 */
public class CSVReader
{
	private final Reader reader;
	private int next = -2;

	public CSVReader(Reader reader)
	{
		this.reader = reader;
	}

	/** The fields of the next line; EOFException when no line is left. */
	public Vector getAllFieldsInLine() throws IOException
	{
		int c = read();
		if (c == -1)
		{
			throw new EOFException();
		}
		Vector fields = new Vector();
		if (c == '\n')
		{
			return fields;
		}
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (; c != -1; c = read())
		{
			if (quoted)
			{
				if (c == '"')
				{
					int n = read();
					if (n == '"')
					{
						field.append('"');
						continue;
					}
					quoted = false;
					next = n;
					continue;
				}
				field.append((char) c);
			}
			else if (c == '"')
			{
				quoted = true;
			}
			else if (c == ',')
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else if (c == '\n')
			{
				break;
			}
			else
			{
				field.append((char) c);
			}
		}
		fields.add(field.toString());
		return fields;
	}

	public void close() throws IOException
	{
		reader.close();
	}

	/** The next character, with "\r\n" and a lone '\r' read as '\n'. */
	private int read() throws IOException
	{
		int c;
		if (next != -2)
		{
			c = next;
			next = -2;
		}
		else
		{
			c = reader.read();
		}
		if (c == '\r')
		{
			int n = reader.read();
			if (n != '\n')
			{
				next = n;
			}
			c = '\n';
		}
		return c;
	}
}
