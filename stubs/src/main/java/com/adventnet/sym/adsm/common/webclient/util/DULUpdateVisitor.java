/* Stand-in for the maker's framework class DULUpdateVisitor: rewrites a parsed page: "updateTitle" sets the
   <title> text to p's "title"; "updateLogo" sets the logo image (an <img> whose id or class names a logo)
   to p's LogoName, ImageWidth and ImageHeight. */
package com.adventnet.sym.adsm.common.webclient.util;

import java.util.Properties;

import org.htmlparser.Tag;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.util.NodeList;
import org.htmlparser.visitors.NodeVisitor;

public class DULUpdateVisitor extends NodeVisitor
{
	private final String action;
	private final Properties props;

	public DULUpdateVisitor(String action, Properties props)
	{
		this.action = action;
		this.props = props;
	}

	@Override
	public void visitTag(Tag tag)
	{
		if ("updateTitle".equals(action) && "TITLE".equalsIgnoreCase(tag.getTagName()))
		{
			tag.setChildren(new NodeList(new TextNode(String.valueOf(props.get("title")))));
		}
		else if ("updateLogo".equals(action) && "IMG".equalsIgnoreCase(tag.getTagName()))
		{
			String id = String.valueOf(tag.getAttribute("id")) + " " + String.valueOf(tag.getAttribute("class"));
			if (id.toLowerCase().contains("logo"))
			{
				set(tag, "src", "LogoName");
				set(tag, "width", "ImageWidth");
				set(tag, "height", "ImageHeight");
			}
		}
	}

	private void set(Tag tag, String attribute, String key)
	{
		if (props.get(key) != null)
		{
			tag.setAttribute(attribute, String.valueOf(props.get(key)), '"');
		}
	}
}
