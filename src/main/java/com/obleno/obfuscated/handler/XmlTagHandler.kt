package com.obleno.obfuscated.handler

import com.ad.core.adFetcher.model.VastContainer
import com.ad.core.adFetcher.model.VastExtension

/**
 * An XML element: its name, attributes, child elements and trimmed text (CDATA included).
 */
class XmlNode(
    val name: String,
    val attributes: Map<String, String>,
    val children: List<XmlNode>,
    val text: String
) {
    fun attr(name: String): String? = attributes.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    fun child(name: String): XmlNode? = children.firstOrNull { it.name.equals(name, ignoreCase = true) }

    fun all(name: String): List<XmlNode> = children.filter { it.name.equals(name, ignoreCase = true) }

    /** The children named [name] mapped by [map], or null when there are none. */
    fun <T> listOrNull(name: String, map: XmlNode.() -> T): MutableList<T>? =
        all(name).takeIf { it.isNotEmpty() }?.mapTo(mutableListOf()) { it.map() }
}

/**
 * Turns the element that the [com.obleno.obfuscated.parser.XmlParser] hands it into a model object.
 */
abstract class XmlTagHandler<R> {
    internal lateinit var node: XmlNode

    abstract fun unmarshalXml(): R?
}

/** The `<VAST>` or `<DAAST>` root. */
class VastTagHandler : XmlTagHandler<VastContainer>() {
    override fun unmarshalXml() = node.toVastContainer()
}

/** An `<Extension>` element. */
class ExtensionTagHandler : XmlTagHandler<VastExtension>() {
    override fun unmarshalXml() = node.toExtension()
}
