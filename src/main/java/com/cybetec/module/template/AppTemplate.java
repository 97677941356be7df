/*
 * Maps one template URL to its own folder under the app's files directory and builds the paths of
 * the files kept there. The folder is the files directory plus the URL's path suffix. An ETag
 * cache stored as etag.ser in that folder holds a value per key, with "template" and "control" as
 * fixed keys. Equality depends on the URL alone.
 */
package com.cybetec.module.template;

import android.content.Context;

import com.cybetec.model.TemplateUrl;
import com.cybetec.network.download.EtagCache;
import com.cybetec.util.Utils;

import java.io.File;

public class AppTemplate {

	private TemplateUrl mUrl;
	private String mGuid;

	private String mFilesDir;
	private File mEtagFile;
	private EtagCache mEtagCache;

	public AppTemplate(Context context, TemplateUrl url) {
		mUrl = url;
		// Every path getter builds on this string, so changing it moves all the stored files.
		mFilesDir = context.getFilesDir().getPath() + mUrl.getPathSuffix();
		mEtagFile = new File(mFilesDir, "etag.ser");
		mEtagCache = new EtagCache(mEtagFile);
		mGuid = mUrl.guid;
	}

	@Override
	public boolean equals(Object o) {
		// Two instances built from equal URLs are equal even if they came from different contexts.
		return (o instanceof AppTemplate) && ((AppTemplate) o).mUrl.equals(mUrl);
	}

	public void archiveEtag() {
		// Deletes only the serialized cache file; the in-memory cache object is kept and still
		// answers lookups.
		mEtagFile.delete();
	}
	
	public void archiveFiles() {
		// Removes the whole folder, including etag.ser.
		Utils.deleteDir(new File(mFilesDir));
	}

	public TemplateUrl getUrl() {
		return mUrl;
	}

	public String getGuid() {
		return mGuid;
	}

	public String getPath() {
		return mFilesDir;
	}

	public File getFile(String filename) {
		return new File(mFilesDir, filename);
	}
	
	public String getFilePath(String filename) {
		return mFilesDir + "/" + filename;
	}

	public File getTemplateFile() {
		return new File(mFilesDir, mUrl.getTemplateFilename());
	}

	public File getControlFile() {
		return new File(mFilesDir, "control.xml");
	}

	public String getPicPath(boolean small) {
		// For example, getPicPath(true) gives "<folder>/pic-small".
		String postfix = small ? "/pic-small" : "/pic-large";
		return mFilesDir + postfix;
	}

	public String getFilesPath() {
		return mFilesDir + "/files";
	}

	public File getPicFile(boolean small, String name, String postfix) {
		// The postfix is appended right after the name, so it must carry its own dot, as in
		// ".png".
		return new File(getPicPath(small) + "/" + name + postfix);
	}

	public File getPdfFile(String name) {
		// PDFs are looked up in the large picture folder.
		return new File(getPicPath(false) + "/" + name + ".pdf");
	}

	public String getEtagValue(String key) {
		return mEtagCache.getEtagInfo(key);
	}

	public void putEtagValue(String key, String value) {
		mEtagCache.putEtagInfo(key, value);
	}

	public String getEtagTemplate() {
		return getEtagValue("template");
	}

	public void putEtagTemplate(String value) {
		putEtagValue("template", value);
	}

	public String getEtagControl() {
		return getEtagValue("control");
	}

	public void putEtagControl(String value) {
		putEtagValue("control", value);
	}

}
