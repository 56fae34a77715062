package com.obleno.obfuscated.parser

import android.util.Xml
import com.obleno.obfuscated.handler.XmlNode
import com.obleno.obfuscated.handler.XmlTagHandler
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Reads an XML document and hands the subtree of its root element to a tag handler.
 */
class XmlParser(private val xml: String) {

    /**
     * Returns a [handlerClass] instance holding the root element, which must be named [tagName];
     * throws for another root or malformed XML.
     */
    fun <T : XmlTagHandler<*>> parseRoot(handlerClass: Class<T>, tagName: String): T {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(xml))
        while (parser.next() != XmlPullParser.START_TAG) {
            if (parser.eventType == XmlPullParser.END_DOCUMENT) throw XmlPullParserException("No root element")
        }
        if (!parser.name.equals(tagName, ignoreCase = true)) {
            throw XmlPullParserException("Root element is ${parser.name}, not $tagName")
        }
        return handlerClass.getDeclaredConstructor().newInstance().apply { node = readNode(parser) }
    }

    private fun readNode(parser: XmlPullParser): XmlNode {
        val name = parser.name
        val attributes = (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) }
        val children = mutableListOf<XmlNode>()
        val text = StringBuilder()
        while (true) {
            when (parser.nextToken()) {
                XmlPullParser.START_TAG -> children += readNode(parser)
                XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.ENTITY_REF -> text.append(parser.text)
                XmlPullParser.END_TAG -> return XmlNode(name, attributes, children, text.toString().trim())
                XmlPullParser.END_DOCUMENT -> throw XmlPullParserException("Unexpected end of document in $name")
            }
        }
    }
}
