package ru.talriria.util.omnivore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a minimal tag scanner. Tag and attribute names are lowercased, entities are not decoded,
 * and text goes to characters() raw.
 */
public class SAXParser {
	public static void parse(InputStream inputStream, DefaultHandler handler) throws IOException {
		parse(new InputStreamReader(inputStream, "UTF-8"), handler);
	}

	public static void parse(Reader isr, DefaultHandler handler) throws IOException {
    	handler.startDocument();

    	String page = "";
		char[] buffer = new char[1024];
		// pos is the scan start in page. The unconsumed tail is kept across reads, so a tag split
		// between 1024-char chunks is handled once it is complete.
		for ( int pos=0; ; ) {
			int readCount = isr.read(buffer);
			if ( readCount == -1 ) {
				// Text after the last tag ends the document.
				if ( !page.isEmpty() ) {
					handler.characters(page);
				}
				break;
			}
			if ( readCount > 0 ) {
				page += new String(buffer, 0, readCount);
			}

			while ( true ) {
				int openTagPos = page.indexOf('<', pos);
				if ( -1 == openTagPos ) {
					break;
				}

				int closeTagPos = page.indexOf('>', openTagPos);
				// The tag is not closed yet. Keep it and wait for more input.
				if ( -1 == closeTagPos ) {
					break;
				}

				String tagText = page.substring(openTagPos+1,closeTagPos).trim();
				// Text before a comment is also reported.
				String cdata = page.substring(pos,openTagPos);
				if ( !cdata.isEmpty() ) {
					handler.characters(cdata);
				}
				if ( tagText.startsWith("!--") ) { // comment
					int commentEndPos = page.indexOf("-->", openTagPos+1);
					if ( commentEndPos == -1 ) {
						// comment end not read yet
						pos = openTagPos;
						break;
					}
					pos = commentEndPos + 3; // 3 - len of '-->'
					continue;
				}
				pos = closeTagPos + 1;

				if ( tagText.startsWith("/") ) {
					tagText = tagText.substring(1).toLowerCase();
					handler.endElement(tagText);
				}
				else {
					Map<String, String> tagAttrHash = new HashMap<String, String>();
					boolean isEmptyElement = false;

					// A self-closing "<br/>" reports startElement and then endElement.
					if ( tagText.endsWith("/") ) {
						tagText = tagText.substring(0, tagText.length()-1);
						isEmptyElement = true;
					}

					// Tabs and line breaks in a tag count as spaces.
					tagText = tagText.replaceAll("[\\t\\r\\n]", " ");
					int tagEndNamePos = tagText.indexOf(' ');
					String tagName;
					if ( tagEndNamePos != -1 ) {
						tagName  = tagText.substring(0, tagEndNamePos).toLowerCase();

						for ( int attrStartPos = tagEndNamePos; ; ) {
							int attrEndNamePos = tagText.indexOf('=', attrStartPos);
							if ( attrEndNamePos == -1 ) {
								break;
							}

							String attrName = tagText.substring(attrStartPos, attrEndNamePos).trim().toLowerCase();

							int attrStartValPos = attrEndNamePos + 1;
							while ( attrStartValPos < tagText.length() - 1 && tagText.charAt(attrStartValPos) == ' ' ) {
								++attrStartValPos;
							}
							int attrEndValPos;
							// A value in " or ' runs to the matching quote. An unquoted value runs
							// to the next space or the end. Example: a=1 b='x y' gives a→1, b→x y.
							if ( tagText.charAt(attrStartValPos) == '"' ) {
								++attrStartValPos;
								attrEndValPos = tagText.indexOf('"', attrStartValPos);
							}
							else if ( tagText.charAt(attrStartValPos) == '\'' ) {
								++attrStartValPos;
								attrEndValPos = tagText.indexOf('\'', attrStartValPos);
							}
							else {
								attrEndValPos = tagText.indexOf(' ', attrStartValPos);
							}

							String attrValue;
							if ( attrEndValPos == -1 ) {
								attrValue = tagText.substring(attrStartValPos);
							}
							else {
								attrValue = tagText.substring(attrStartValPos,attrEndValPos);
							}
							tagAttrHash.put(attrName, attrValue.trim());

							// A value with no terminator ends attribute scanning.
							if ( attrEndValPos == -1 ) {
								break;
							}
							attrStartPos = attrEndValPos + 1;
						}
					}
					else {
						tagName = tagText.toLowerCase();
					}

					handler.startElement(tagName, tagAttrHash);
					if ( isEmptyElement ) {
						handler.endElement(tagName);
					}
				}
			}

			// Drop the consumed text so pos restarts at 0 on the kept tail.
			page = page.substring(pos);
			pos = 0;
		}

		handler.endDocument();
    }
}
