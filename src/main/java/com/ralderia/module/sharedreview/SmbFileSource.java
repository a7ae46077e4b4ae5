/*
 * Implements FileSource over SMB shares through jcifs, building each share URL from currentUrl and
 * embedding the stored user and password in it. setCurrentUrl, setCredentials and, for host-name
 * URLs, setHosts must be called before upload, listFiles or checkConnection. checkConnection
 * probes the base URL and may replace currentUrl with a URL on whichever known host answers, so
 * later uploads and listings go there.
 */
package com.ralderia.module.sharedreview;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import com.ralderia.app.util.LogUtil;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SmbFileSource implements FileSource {
	private String password;
	private String user;
	private String currentUrl;
	private ArrayList<String> hosts;
	private String token;
	@Override
	public InputStream open(String path) {
		// Unlike upload and listFiles, path is not joined to currentUrl, so it must be a full smb
		// URL, including any credentials.
		return toSmbFile(path);
	}

	@Override
	public void setCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public void setCurrentUrl(String url) {
		this.currentUrl = url;
	}
	private String addCredentials(String url) {
		int dest = url.indexOf("smb://") + "smb://".length();
		String pre = url.substring(0, dest);
		String end = url.substring(dest, url.length());
		String ret = pre + escape(user) + ":" + escape(password) + "@" + end;
		return ret;
	}
	private static String escape(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			// Only the listed reserved characters are percent-encoded; each has a code of at least
			// 0x23, so toHexString always yields two digits.
			if ("%@:/?#".indexOf(c) >= 0)
				sb.append('%').append(Integer.toHexString(c).toUpperCase());
			else
				sb.append(c);
		}
		return sb.toString();
	}
	@Override
	public int upload(String fileName, String localName) {
		int err = 0;
		InputStream is = null;
		OutputStream os = null;
		String smbUrl = null;
		smbUrl = currentUrl;
		smbUrl = smbUrl + "/" + fileName;
		smbUrl = addCredentials(smbUrl);
		try {
			SmbFile smbFile = new SmbFile(smbUrl);
			File file = new File(localName);
			// Copies the local file in 1024-byte chunks; closing the buffered output in finally
			// flushes the tail, so a failure on close also returns 2.
			os = new BufferedOutputStream(new SmbFileOutputStream(smbFile));
			is = new BufferedInputStream(new FileInputStream(file));
			int read = 0;
			byte[] buffer = new byte[1024];
			while ((read = is.read(buffer)) >= 0) {
				os.write(buffer, 0, read);
				buffer = new byte[1024];
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() +e.getMessage() );
			err = 2;
			e.printStackTrace();
		} finally{
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (Exception e2) {
				LogUtil.log("Exception", "报错啦1！！！" + getClass() +e2.getMessage() );
				err = 2;
				e2.printStackTrace();
			}
		}
		return err;
	}
	private boolean isReachable(String mFolderStr) {
		boolean isExists = false;
		boolean is = false;
		String token = this.token;
		// The URL must have a '/' after the host; this runs outside any try, so a host-only URL
		// throws to the caller.
		String ip = mFolderStr.substring("smb://".length(), mFolderStr.indexOf("/", "smb://".length()));
		// Four groups of one to three digits, separated by any single character, count as an
		// address and are probed directly.
		Pattern pattern = Pattern.compile("^[\\d]{1,3}.{1}[\\d]{1,3}.{1}[\\d]{1,3}.{1}[\\d]{1,3}$" );
		if (pattern.matcher(ip).matches()) {
			String auth = addCredentials(mFolderStr);
			try {
				is = new SmbFile(auth).exists();
			} catch (Exception e) {
				LogUtil.log("Exception", "报错啦1！！！" + getClass() +e.getMessage() );
				e.printStackTrace();
				isExists = false;
			}
			isExists = is;
		}else{
			// try each known host in place of the host name of the url
			for (String host: hosts) {
				isExists = false;
				String tmpStr = "smb://" + host + mFolderStr.substring(mFolderStr.indexOf('/', "smb://".length()));
				String auth = addCredentials(tmpStr);
				try {
					isExists = new SmbFile(auth).exists();
					if (isExists) {
						currentUrl = tmpStr;
						break;
					}
				} catch (Exception e) {
					LogUtil.log("Exception", "报错啦1！！！" + getClass() +e.getMessage() );
					// token was captured on entry; if setToken changed it during the probe, the
					// loop stops and reports unreachable instead of trying further hosts.
					if (token.equals(this.token)) {
						e.printStackTrace();
						continue;
					}
					isExists = false;
					break;
				}
			}
		}
		return isExists;// 文件存在
	}
	
	@Override
	public int listFiles(String currentPath, Boolean onlyDir,
			String fileType, ArrayList<String> outList) {
		int result = 0;
		String auth = addCredentials(currentUrl + "/" + currentPath + "/");
		try {
			SmbFile dir = new SmbFile(auth);
			SmbFile[] smbFileAll =  dir.listFiles();
			for (int i = 0; i < smbFileAll.length; i++) {
				SmbFile tempSmb = smbFileAll[i];
				if ((tempSmb.isDirectory() && onlyDir) || tempSmb.isHidden())
					continue;
				String temp = tempSmb.getParent() + tempSmb.getName();
				if (tempSmb.isFile() && fileType != null) {
					// The extension test compares the last three characters of the path, ignoring
					// case: fileType "txt" keeps "a.TXT", while a four-letter type such as "jpeg"
					// never matches.
					String pc = temp.substring(temp.length() - 3, temp.length());
					if (!pc.equalsIgnoreCase(fileType))
						continue;
				}
				outList.add(temp);
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() +e.getMessage() );
			e.printStackTrace();
			// Entries added before the failure stay in outList.
			result = 1;
		}
		return result;
	}


	/**
	 * Uses path as given, with no credentials added. Returns null if opening fails.
	 */
	public SmbFileInputStream toSmbFile(String path) {
		SmbFileInputStream retValue = null;
		try {
			SmbFile smbFile = new SmbFile(path);
			retValue = new SmbFileInputStream(smbFile);

		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() +e.getMessage() );
			e.printStackTrace();
		}
		return retValue;
	}

	@Override
	public boolean checkConnection() {
		return isReachable(currentUrl);
	}


	@Override
	public void setHosts(ArrayList<String> hosts) {
		this.hosts = hosts;
	}

}
