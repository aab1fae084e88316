package com.ixdaro.activepivot.sql.internal.tds;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds one element of a TDS document: its attributes, its text and its children, in the order
 * they are added.
 */
public class TdsElementBuilder {

	/**
	 * Kept so that addChildWithText creates its children in the same document. DOM appendChild
	 * rejects a node owned by another document.
	 */
	private final Document doc;
	private final Element element;

	private TdsElementBuilder(final Document doc, final Element element) {
		this.doc = doc;
		this.element = element;
	}

	/**
	 * Starts an element of the document.
	 *
	 * @param doc the document that owns the element.
	 * @param tagName the tag of the element.
	 */
	public static TdsElementBuilder create(final Document doc, final String tagName) {
		return new TdsElementBuilder(doc, doc.createElement(tagName));
	}

	/**
	 * setAttribute replaces any existing value stored under the same name.
	 */
	public TdsElementBuilder addAttribute(final String name, final String value) {
		element.setAttribute(name, value);
		return this;
	}

	/** Sets the text of the element. */
	public TdsElementBuilder withText(final String text) {
		// setTextContent removes every existing child of the element, so call this before adding
		// children, never after.
		element.setTextContent(text);
		return this;
	}

	/** Appends an element already built as the last child. */
	public TdsElementBuilder addBuiltChild(final Element child) {
		element.appendChild(child);
		return this;
	}

	/** Appends a child element holding only the given text, e.g. {@code <ordinal>3</ordinal>}. */
	public TdsElementBuilder addChildWithText(final String tagName, final String text) {
		return addBuiltChild(create(doc, tagName).withText(text).build());
	}

	/**
	 * Returns the live element, not a copy, so later calls on this builder still change it.
	 */
	public Element build() {
		return element;
	}
}
