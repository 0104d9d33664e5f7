/*
 * Checks how CSVReader splits lines into fields.
 */
package com.calvodex.adssp.server.util.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The CSV rules that the CSV enrollment and disenrollment jobs rest on. */
class CSVReaderTest
{
	@Test
	void readsQuotedFieldsBlankLinesAndEndOfInput() throws Exception
	{
		// The input has a CRLF ending, a quoted comma, doubled quotes, a line break inside quotes,
		// a blank line and a trailing empty field.
		CSVReader reader = new CSVReader(new StringReader("sAMAccountName,mail\r\n\"smith, j\",\"a \"\"b\"\"\nc\"\n\njdoe,\n"));
		assertEquals(Arrays.asList("sAMAccountName", "mail"), reader.getAllFieldsInLine());
		assertEquals(Arrays.asList("smith, j", "a \"b\"\nc"), reader.getAllFieldsInLine());
		// A blank line gives an empty list, not one empty field.
		assertTrue(reader.getAllFieldsInLine().isEmpty());
		assertEquals(Arrays.asList("jdoe", ""), reader.getAllFieldsInLine());
		// Past the last line the reader throws EOFException.
		assertThrows(EOFException.class, reader::getAllFieldsInLine);
		reader.close();
	}
}
