/*
 * Stand-in for the outside library's classes (org.apache.webdav.lib.search of the patched
 * slide-webdavlib the app was built with; not in slide-webdavlib 2.1), written from the app's
 * calls.
 */
package org.apache.webdav.lib.search;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.webdav.lib.PropertyName;

/**
 * Builds a DASL DAV:basicsearch request (RFC 5323): select, from (scopes), where, orderby and
 * limit. asString() gives the XML body of the SEARCH request.
 */
public class SearchRequest {
	private final Vector<PropertyName> selections = new Vector<PropertyName>();
	private final Vector<SearchScope> scopes = new Vector<SearchScope>();
	private SearchExpression whereExpression = null;
	private SearchOrderBy orderBy = null;
	private SearchLimit limit = null;

	public SearchRequest() {
	}

	public void addSelection(PropertyName propertyName) {
		selections.add(propertyName);
	}

	public void addScope(SearchScope scope) {
		scopes.add(scope);
	}

	/**
	 * A comparison of a property with a literal; for LIKE the literal is a DASL pattern ("%" any
	 * text, "_" one character, "\" escapes).
	 */
	public SearchExpression compare(CompareOperator operator, PropertyName propertyName,
			String literal) {
		String name = operator.getElementName();
		return new SearchExpression("<D:" + name + "><D:prop>" + propertyXML(propertyName)
				+ "</D:prop><D:literal>" + escape(literal) + "</D:literal></D:" + name + ">");
	}

	public SearchExpression not(SearchExpression expression) {
		return new SearchExpression("<D:not>" + expression.toXML() + "</D:not>");
	}

	/**
	 * All elements must be SearchExpressions.
	 */
	public SearchExpression and(ArrayList<?> expressions) {
		StringBuilder sb = new StringBuilder("<D:and>");
		for (Object expression : expressions) {
			sb.append(((SearchExpression) expression).toXML());
		}
		sb.append("</D:and>");
		return new SearchExpression(sb.toString());
	}

	public void setWhereExpression(SearchExpression expression) {
		this.whereExpression = expression;
	}

	public void setOrderby(SearchOrderBy orderBy) {
		this.orderBy = orderBy;
	}

	public void setLimit(SearchLimit limit) {
		this.limit = limit;
	}

	/**
	 * The XML of the request. A request without any scope cannot be written (the from clause is
	 * required) and throws SearchException. With no selection, all properties are asked for.
	 */
	public String asString() throws SearchException {
		if (scopes.isEmpty()) {
			throw new SearchException("A search request needs at least one scope.");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		sb.append("<D:searchrequest xmlns:D=\"DAV:\"><D:basicsearch>");

		sb.append("<D:select>");
		if (selections.isEmpty()) {
			sb.append("<D:allprop/>");
		} else {
			sb.append("<D:prop>");
			for (PropertyName name : selections) {
				sb.append(propertyXML(name));
			}
			sb.append("</D:prop>");
		}
		sb.append("</D:select>");

		sb.append("<D:from>");
		for (SearchScope scope : scopes) {
			sb.append(scope.toXML());
		}
		sb.append("</D:from>");

		if (whereExpression != null) {
			sb.append("<D:where>").append(whereExpression.toXML()).append("</D:where>");
		}
		if (orderBy != null) {
			sb.append(orderBy.toXML());
		}
		if (limit != null) {
			sb.append(limit.toXML());
		}

		sb.append("</D:basicsearch></D:searchrequest>");
		return sb.toString();
	}

	/**
	 * An empty property element: DAV: names with the D prefix, others with Z declared on the
	 * element.
	 */
	static String propertyXML(PropertyName name) {
		if ("DAV:".equals(name.getNamespaceURI())) {
			return "<D:" + name.getLocalName() + "/>";
		}
		return "<Z:" + name.getLocalName() + " xmlns:Z=\"" + escape(name.getNamespaceURI())
				+ "\"/>";
	}

	static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
