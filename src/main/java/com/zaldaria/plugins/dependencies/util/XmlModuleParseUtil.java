package com.zaldaria.plugins.dependencies.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Utility class for retrieving and manipulating XML documents and elements
 *
 */
public final class XmlModuleParseUtil {
    private final static String KEY = "key";
    private final static String CLASS = "class";
    /**
     * Splits on a comma or semicolon and the spaces around it. "a , b;c" gives [a, b, c], but
     * spaces at the very start or end of the whole value stay on the first or last item.
     */
    private final static String DEFAULT_SEPARATOR = "\\s*[,;]\\s*";

    /**
     * Read the dom element document from InputStream.
     *
     * @param inputStream the input stream to read from
     * @return parsed document instance
     * @throws org.dom4j.DocumentException on any failure
     */
    public static Document readDocument(InputStream inputStream) throws DocumentException {
        SAXReader reader = new SAXReader();
        // Adjacent text nodes are joined, so an element's text reads as a single node.
        reader.setMergeAdjacentText(true);
        // external entities and DTDs are not resolved
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // A parser that rejects one of these features fails here as a DocumentException, so
            // callers handle a single exception type.
            throw new DocumentException(e.getMessage(), e);
        }
        return reader.read(inputStream);
    }

    /**
     * Filters out specific element from the root element
     *
     * @param parent for the filter
     * @param filteredElementName for filtering out
     * @return filtered element if exists, null otherwise
     */
    public static Element filterElementFrom(Element parent, String filteredElementName) {
        // Returns the first direct child with that name, or null when there is none or the parent
        // is null.
        return parent != null ? parent.element(filteredElementName) : null;
    }

    /**
     * Filters out all elements with specific name
     *
     * @param parent for the filter
     * @param filteredElementName element name for filtering
     * @return always non-null collection of filtered elements
     */
    public static List<Element> filterElementsFrom(Element parent, String filteredElementName) {
        // Only direct children are matched, not deeper descendants.
        return parent != null ? parent.elements(filteredElementName) : Collections.<Element>emptyList();
    }

    /**
     * Filters all elements out with specific name
     *
     * @param parent for the filter
     * @param excludedElementName element name for exclusion
     * @return always non-null collection of remaining elements
     */
    public static List<Element> filterOutElementsFrom(Element parent, String excludedElementName) {
        List<Element> elements = new ArrayList<>();

        // A null parent yields no elements. Document order is kept for the ones that remain.
        for (Element element : elementsOf(parent)) {
            if (!excludedElementName.equals(element.getName())) {
                elements.add(element);
            }
        }

        return elements;
    }

    /**
     * Checks if element is unique within sub elements
     *
     * @param parent for the filter
     * @param uniqueElementName element name to check
     * @return TRUE if the parent exists and at most one such element exists among sub elements
     */
    public static boolean uniqueElementExists(Element parent, String uniqueElementName) {
        // True for zero or one match and false for two or more. A null parent gives false.
        return parent != null && parent.elements(uniqueElementName).size() <= 1;
    }

    /**
     * Retrieves all sub elements for parent
     *
     * @param element from which to get sub elements
     * @return always non-null collection of sub elements
     */
    public static List<Element> elementsOf(Element element) {
        return element != null ? element.elements() : Collections.<Element>emptyList();
    }

    /**
     * Fetches the key attribute value from element
     *
     * @param element its attribute value to fetch
     * @return key attribute value only if it exists
     */
    public static String keyOf(Element element) {
        return attributeOf(element, KEY);
    }

    /**
     * Fetches the class attribute value from element
     *
     * @param element its attribute value to fetch
     * @return class attribute value only if it exists
     */
    public static String classOf(Element element) {
        return attributeOf(element, CLASS);
    }

    /**
     * Retrieves attribute value from the element.
     *
     * @param element to get the attribute value from
     * @param attrName for the value to get
     * @return found attribute value or null if does not exists
     */
    public static String attributeOf(Element element, String attrName) {
        // Null for a null element or an absent attribute. An empty attribute gives "".
        return element != null ? element.attributeValue(attrName) : null;
    }

    /**
     * Retrieves list attribute with default divider of ',' and ';'
     *
     * @param element for the attribute
     * @param attrName name of the attribute to get
     * @return always non-null collection of list attribute elements
     */
    public static List<String> listAttributeOf(Element element, String attrName) {
        String values = attributeOf(element, attrName);

        // Null, empty and whitespace-only values all give an empty list.
        if (StringUtils.isNotBlank(values)) {
            return Arrays.asList(values.split(DEFAULT_SEPARATOR));
        } else {
            return Collections.<String>emptyList();
        }
    }
}
