// Stand-in game server (not the real one), part of the test stand-ins: reads the settings that the
// client and this stand-in share (aes_key, aes_iv, server_url) from the app's string resource file,
// e.g. src/main/res/values/settings.xml: <resources><string name="aes_key">...</string>...</resources>.
package standin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Settings {

	public final Map<String, String> strings = new HashMap<>();

	public Settings(String xmlPath) throws Exception {
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath))
				.getElementsByTagName("string");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			strings.put(e.getAttribute("name"), e.getTextContent().trim());
		}
	}

	public String get(String name) {
		String value = strings.get(name);
		if (value == null)
			throw new IllegalArgumentException("no string '" + name + "' in the settings file");
		return value;
	}
}
