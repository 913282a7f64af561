/*
 * Accumulates property set and remove entries for one resource and sends them together through the
 * supplied manager's proppatch. Call initProperty first, then the add methods, then
 * executeProperty. props starts null, so adding before initProperty throws a NullPointerException.
 */
package jp.prisalio.sakurapocket.synctool.webdav;

import java.util.HashMap;
import java.util.Vector;

import jp.prisalio.sakurapocket.synctool.webdav.constants.CollectionConstants;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.ProppatchException;
import jp.prisalio.sakurapocket.synctool.webdav.util.PropertySet;
import jp.prisalio.sakurapocket.synctool.webdav.value.XMLValue;

public abstract class PropertyBatchWriter implements CollectionConstants{
	protected XMLValue roleElement;

	protected String uri;
	/* 設定・削除するPropertySetの一覧 */
	protected Vector props = null;

	/**
	 * Passed to proppatch as is; nothing in this class sets it.
	 */
	protected HashMap extendHeaders = null;

	protected WebDavRepository repository;
	protected WebDavManager manager;

	public PropertyBatchWriter(WebDavRepository bean,WebDavManager manager) {
		this.repository = bean;
		this.manager = manager;
	}

	/**
	 * Also replaces the list, so reusing the writer for another path drops pending entries.
	 */
	protected void initProperty(String targetPath) {
		this.props = new Vector();
		this.uri = targetPath;
	}

	protected void addSetProperty(String namespace, String localeName,
			String value) {
		this.props.add(new PropertySet(localeName, namespace, value, true));
	}
	protected void addDelProperty(String namespace, String localeName) {
		// Removal entries carry an empty value and a false flag; set entries use true.
		this.props.add(new PropertySet(localeName, namespace,"",false));
	}

	protected void executeProperty() throws ProppatchException, MethodException, HttpClientException {
		this.manager.proppatch(this.uri, this.props, this.extendHeaders);
	}

	/**
	 * A null vector is ignored. Each element is cast to PropertySet, so any other type throws
	 * ClassCastException.
	 */
	public void addProperySetList(Vector vec) {
		if (vec == null) return;
		for (int i=0 ; i < vec.size(); i++) {
			this.props.add((PropertySet) vec.get(i));
		}
	}

}
