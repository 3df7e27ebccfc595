package ru.talriria.util.omnivore;

import java.util.Map;

// empty implementation of DefaultHandler
public class DefaultHandler {
    public void startDocument() {
    }

    public void endDocument() {
    }

    public void startElement(String tagName, Map<String, String> tagAttrs) {
    }

    public void endElement(String tagName) {
    }

    public void characters(String cdata) {
    }
}
