/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.oglml.ogscript;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads script templates: {@code <templates><template name="...">script</template></templates>}. */
public class SimpleTemplateReader
{
	/** Template names to their script text, in file order; empty when the file can't be read. */
	public Map<String, String> readChoices(URL url)
	{
		Map<String, String> templates = new LinkedHashMap<>();
		try (InputStream in = url.openStream())
		{
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("template");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element e = (Element) list.item(i);
				templates.put(e.getAttribute("name"), e.getTextContent().trim());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return templates;
	}
}
