/*
 * Logs in to a WebDAV repository using the connection settings stored under a numeric index and
 * the credentials passed in. login() writes a default domain into that index's preferences and
 * loads the property map. It then reads the server domain from the map, strips that domain from
 * the requested path and asks RepositoryUtil for a repository, which it wraps in a FileManager on
 * success. The static helpers build an instance from a Bundle, call login() once, and return the
 * FileManager or domain, or null when login() returned -1. The getters only hold results after
 * login() has run.
 */
package jp.prisalio.sakurapocket.util.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.synctool.util.AbstPropertyMap;
import jp.prisalio.sakurapocket.synctool.util.RepositoryUtil;
import jp.prisalio.sakurapocket.synctool.util.excption.FailedProselfLoginException;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.WebDavRepository;
import jp.prisalio.sakurapocket.util.PathUtils;

public class RepositoryLogin {
	private final Context context;
	private final int index;
	private final String user;
	private final String password;
	private final String proxyUser;
	private final String proxyPassword;
	private final String path;
	
	private String domain = null;
	
	/**
	 * Stays -1 until login() runs and after a failed login; 0 means both the repository and the
	 * file manager were created.
	 */
	private int loginResult = -1;
	
	private AbstPropertyMap map;
	private	WebDavRepository webDavRepository = null;
	private FileManager fileManager = null;
	
	/**
	 * Set only when RepositoryUtil.getRepository throws during login(); it stays null for other
	 * failures, such as a missing property map.
	 */
	private FailedProselfLoginException failedProselfLoginException = null;
	
	public RepositoryLogin(Context context, int index, String user, String password, String proxyUser, String proxyPassword, String path) {
		super();
		this.context = context;
		this.index = index;
		this.user = user;
		this.password = password;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.path = path;
	}
	
	public String getUser() {
		return user;
	}
	
	/**
	 * Reads the keys index, user, password, proxy_user, proxy_password and path; a missing index
	 * gives 0. The path is normalized before it is stored.
	 */
	protected static RepositoryLogin getInstance(Bundle bundle, Context context) {
		int index  = bundle.getInt("index");
		String user = bundle.getString("user");
		String password = bundle.getString("password");
		String proxyUser = bundle.getString("proxy_user");
		String proxyPassword = bundle.getString("proxy_password");
		String path = bundle.getString("path");
		path  = PathUtils.getNormalizedPath(path);

		return new RepositoryLogin(context, index, user, password, proxyUser, proxyPassword, path);
	}
	
	public static FileManager getFileManager(Intent intent, Context context){
		RepositoryLogin login = getInstance(intent.getExtras(), context);
		if(login.login() == 0){
			return login.getFileManager();
		}
		return null;
	}
	
	public static FileManager getFileManager(Bundle bundle, Context context){
		RepositoryLogin login = getInstance(bundle, context);
		if(login.login() == 0){
			return login.getFileManager();
		}
		return null;
	}

	/**
	 * The app-wide domain is set even when login fails, and in that case it becomes null.
	 */
	public static String getDomain(Bundle bundle, Context context){
		RepositoryLogin login = getInstance(bundle, context);
		String domain = null;
		if(login.login() == 0){
			domain = login.getDomain();
		}
		ProselfApp.setDomain(domain);
		return domain;
	}

	public AbstPropertyMap getAbstPropertyMap() {
		return map;
	}

	public WebDavRepository getWebDavRepository() {
		return webDavRepository;
	}

	public FileManager getFileManager() {
		return fileManager;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public FailedProselfLoginException getFailedProselfLoginException() {
		return failedProselfLoginException;
	}

	public void setFailedProselfLoginException(FailedProselfLoginException failedProselfLoginException) {
		this.failedProselfLoginException = failedProselfLoginException;
	}
	
	public int getLoginResult() {
		return loginResult;
	}

	public int login(){
		SharedPreferences prefs = RepositoryPreferences.getPrefs(context, index);
		SharedPreferences.Editor editor = prefs.edit();
		// commit() writes "/" + user synchronously, so the value is already stored when
		// getPropertyMap is called.
		editor.putString("domain", "/" + user);
		editor.commit();
		map  = RepositoryPreferences.getPropertyMap(context, index, proxyUser, proxyPassword);
		int result = -1;
		if(map !=null){
			setDomain(PathUtils.getNormalizedPath(map.getPropertyMap().get(
					"proself.server.domain")));

			// The repository is opened with the requested path minus the server domain.
			String absPath = PathUtils.removeDomain(getDomain(), path);

			try {
				webDavRepository = RepositoryUtil.getRepository(user, password,
						map, absPath, RepositoryPreferences.getKeyStore(
								context, index), RepositoryPreferences
								.getTrustStore(context, index),
						createHeaders());
			} catch (FailedProselfLoginException fple) {
				// A rejected login leaves the repository null, so the steps below are skipped and
				// result stays -1; the exception is kept for callers.
				webDavRepository = null;
				setFailedProselfLoginException(fple);
			}
			if(webDavRepository!=null){
				fileManager = FileManager.newIncetance(webDavRepository);
				if(fileManager!=null){
					// createHeaders returns a new map on each call, so the file manager gets its
					// own map, separate from the one given to the repository.
					fileManager.setDefaultHeader(createHeaders());

					initDomain(index, user, password, proxyUser, proxyPassword, absPath);

					result = 0;
				}
			}
		}
		
		loginResult = result;
		return result;
	}

	/**
	 * Sends the app version name as the User-Agent on requests that use these headers.
	 */
	public static HashMap createHeaders() {
		HashMap headers = new HashMap();
		headers.put("User-Agent",
				"Sakura-Pocket-for-Android/Ver" + ProselfApp.getVersionName());
		return headers;
	}

	private void initDomain(int index, String userId, String password, String proxyUser,
			String proxyPassword, String path) {
	}
}
