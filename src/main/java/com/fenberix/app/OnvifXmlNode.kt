/*
 * A tree of parsed XML elements, each with a name, attributes, a namespace, mutable children and
 * text content.
 */
package com.fenberix.app

class OnvifXmlNode(
    val name: String,
    val attributes: Map<String, String>,
    val namespace: String = "",
) {
    val children = mutableListOf<OnvifXmlNode>()
    var text = ""

    fun child(name: String): OnvifXmlNode? = children.firstOrNull { it.name == name }

    /**
     * A depth-first preorder search that checks this node first, then each child subtree in order;
     * the match is on name only, and namespace is ignored.
     */
    fun descendant(name: String): OnvifXmlNode? {
        if (this.name == name) return this
        children.forEach { child -> child.descendant(name)?.let { return it } }
        return null
    }

    /**
     * Includes this node when it matches and keeps preorder document order.
     */
    fun descendants(name: String): List<OnvifXmlNode> =
        (if (this.name == name) listOf(this) else emptyList()) +
            children.flatMap { it.descendants(name) }
}
