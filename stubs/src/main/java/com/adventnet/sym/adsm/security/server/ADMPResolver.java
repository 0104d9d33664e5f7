/* Stand-in for the maker's framework class com.adventnet.sym.adsm.security.server.ADMPResolver: resolves
   the DTDs and entities of the web configuration files to files under the given web folder, by name. */
package com.adventnet.sym.adsm.security.server;

import java.io.File;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ADMPResolver implements EntityResolver
{
	private final String webPath;

	public ADMPResolver(String webPath)
	{
		this.webPath = webPath;
	}

	public InputSource resolveEntity(String publicId, String systemId)
	{
		if (systemId != null)
		{
			File local = new File(webPath, new File(systemId.replace('\\', '/')).getName());
			if (local.isFile())
			{
				return new InputSource(local.toURI().toString());
			}
		}
		// Anything not shipped locally resolves to nothing rather than to a network fetch.
		return new InputSource(new StringReader(""));
	}
}
