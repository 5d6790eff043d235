/*
 * Checks two helpers of XmlModuleParseUtil on documents read from in-memory strings: how list
 * attributes are split, and that reading leaves external entities unexpanded.
 */
package com.zaldaria.plugins.dependencies.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class XmlModuleParseUtilTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void listAttributeSplitsOnCommaAndSemicolonWithTheirSpaces() throws Exception {
        Element element = read("<m list='a , b;c ;d' blank='  '/>").getRootElement();

        // Spaces around each separator are dropped with it, so the four items come out bare.
        assertEquals(Arrays.asList("a", "b", "c", "d"), XmlModuleParseUtil.listAttributeOf(element, "list"));
        // An attribute holding only spaces gives an empty list.
        assertEquals(Collections.emptyList(), XmlModuleParseUtil.listAttributeOf(element, "blank"));
    }

    @Test
    public void readDocumentLeavesExternalEntitiesUnresolved() throws Exception {
        File secret = temp.newFile();
        Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));

        // The entity points at a temporary file holding known text.
        Document document = read("<!DOCTYPE m [<!ENTITY e SYSTEM '" + secret.toURI() + "'>]><m>[&e;]</m>");

        // Nothing between the brackets means the file's content was never read into the text.
        assertEquals("[]", document.getRootElement().getText());
    }

    private static Document read(String xml) throws Exception {
        return XmlModuleParseUtil.readDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
