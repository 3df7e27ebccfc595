/*
 * Drives SAXParser.parse with a handler that turns each callback into a string. Tag names come out
 * in lower case. Attributes may be single-quoted, double-quoted or bare and separated by spaces,
 * newlines or tabs. A self-closing tag gives a start and an end. A comment is dropped even when
 * the reader hands it over in pieces.
 */
package ru.talriria.util.omnivore;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class SAXParserTest {

    @Test
    public void tagsAttributesInBothQuotesSelfClosingTagsAndText() throws IOException {
        // Quoted values keep inner spaces, as in "sale x", and "Bill" opened and "bill" closed
        // still match after lower-casing.
        assertEquals(List.of("start bill {id=7, n=3, type=sale x}", "start br {}", "end br", "start img {src=a.png}",
                "end img", "text Total", "end bill"),
                parse(new StringReader("<Bill id='7' type=\"sale x\" n=3><br/><IMG src=\"a.png\"/>Total</bill>")));
        assertEquals(List.of("start bill {id=7, type=sale}", "end bill"),
                parse(new StringReader("<bill\n\tid='7'\ttype=\"sale\"></bill>")));
    }

    @Test
    public void commentSplitAcrossReadsIsSkipped() throws IOException {
        // Each read returns at most 3 characters, so "<!--" and "-->" arrive split across reads.
        Reader threeAtATime = new StringReader("<a>x<!-- y > z -->w</a>") {
            @Override
            public int read(char[] buf, int off, int len) throws IOException {
                return super.read(buf, off, Math.min(len, 3));
            }
        };
        // The ">" inside the comment does not end it, and the text on each side of the comment
        // comes as two separate events.
        assertEquals(List.of("start a {}", "text x", "text w", "end a"), parse(threeAtATime));
    }

    private static List<String> parse(Reader reader) throws IOException {
        List<String> events = new ArrayList<>();
        SAXParser.parse(reader, new DefaultHandler() {
            @Override
            public void startElement(String tagName, Map<String, String> tagAttrs) {
                // Copying into a TreeMap sorts the attributes, so the expected strings do not
                // depend on the parser's map order.
                events.add("start " + tagName + " " + new TreeMap<>(tagAttrs));
            }

            @Override
            public void endElement(String tagName) {
                events.add("end " + tagName);
            }

            @Override
            public void characters(String cdata) {
                events.add("text " + cdata);
            }
        });
        return events;
    }
}
