/* Stand-in for the RADIUS client library's default attribute dictionary; the stand-in client works on attribute numbers, so it holds nothing. */
package com.theorem.radius3.dictionary;

public class DefaultDictionary
{
}
