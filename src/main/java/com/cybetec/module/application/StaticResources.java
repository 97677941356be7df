/*
 * Picks one asset folder for the device type, then records the path of its layout template and
 * indexes its images by file name without the extension. The constructor lists the asset root and
 * chooses the folder, and init fills both fields; the getters only read them.
 */
package com.cybetec.module.application;

import android.content.Context;

import com.cybetec.util.device.DeviceUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaticResources {
	private Map<String, String> mImages;
	private String mTemplate;
	
	public StaticResources(Context ctx) {
		mImages = new HashMap<>();
		try {
			List<String> files = Arrays.asList(ctx.getAssets().list(""));
			
			// The choice depends only on which of these two folder names exist at the asset root.
			boolean containsCellularResources = files.contains("static-cell");
			boolean containsTabletResources = files.contains("static-tablet");
			
			if (!containsCellularResources && !containsTabletResources) {
				init(ctx, DeviceUtils.sIsTabletDevice ? "static-tablet-default" : "static-cell-default");
			} else {
				// Once either folder exists, a tablet that has the tablet folder gets it, and a
				// phone without the cell folder also falls back to the tablet folder; every other
				// case takes static-cell.
				if ((DeviceUtils.sIsTabletDevice && containsTabletResources) || (!DeviceUtils.sIsTabletDevice && !containsCellularResources)) {
					init(ctx, "static-tablet");
				} else {
					init(ctx, "static-cell");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void init(Context ctx, String assetDirName) throws IOException {
		List<String> children = Arrays.asList(ctx.getAssets().list(assetDirName));
		if (children.contains("pic")) {
			String assetDirPath = assetDirName + "/pic";
			for (String img : ctx.getAssets().list(assetDirPath)) {
				// The key is the name before the last dot, so "logo.png" maps "logo" to
				// "<dir>/pic/logo.png"; a name with no dot makes lastIndexOf return -1 and
				// substring throw.
				String imgName = img.substring(0, img.lastIndexOf("."));
				mImages.put(imgName, assetDirPath + "/" + img);
			}
		}
		
		mTemplate = assetDirName + "/template/Template.xml";
		
		String assetDirPath = assetDirName + "/template/pic";
		// Template images are put after the pic images, so a template image with the same name
		// replaces the pic entry.
		for (String img : ctx.getAssets().list(assetDirPath)) {
			String imgName = img.substring(0, img.lastIndexOf("."));
			mImages.put(imgName, assetDirPath + "/" + img);
		}
	}
	
	public String getTemplate() {
		return mTemplate;
	}
	
	public String getImage(String name) {
		return mImages.get(name);
	}
}
