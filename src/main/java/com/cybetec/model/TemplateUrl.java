/*
 * Builds and holds two base URLs for one template edition, one for template files and one for its
 * data, and derives download URLs from them by appending path segments and file names. Instances
 * come from the private constructor through one of two factories: fromHtmlLink parses a link, and
 * createDefault lazily builds a shared default from service URLs. The constructor takes the guid
 * and edition from path segments of the data URL and sets isValid only when that succeeds. The
 * draft or published mode chooses between draft and regular names in the template file getters.
 */
package com.cybetec.model;

import com.cybetec.BuildConfig;
import com.cybetec.BuildFlavor;
import com.cybetec.Config;
import com.cybetec.TemplateMode;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.uri.UriUtils;

public class TemplateUrl
{
    private String      templateUrl;
    private String      dataUrl;
    public String       host;
    public String       guid;
    private String      edition;
    /**
     * Stays false when the data URL has too few segments; host, dataRootUrl and templateRootUrl
     * are then left null too.
     */
    public boolean      isValid;
    private TemplateMode mode;
    private String dataRootUrl;
    private String templateRootUrl;

    @Override
    public boolean equals(Object o)
    {
        return o instanceof TemplateUrl && ((TemplateUrl) o).templateUrl.equals(templateUrl);
    }

    @Override
    public String toString()
    {
        return templateUrl;
    }

    /**
     * Drops a single trailing slash so getters can append "/name" without doubling it; only one
     * slash is removed.
     */
    private String fixUrl(String url)
    {
        return url.endsWith("/")?url.substring(0,url.length()-1):url;
    }

    private TemplateUrl(String newTemplateUrl, String newDataUrl, TemplateMode newMode)
    {
        mode = newMode;
        templateUrl = fixUrl(newTemplateUrl);
        dataUrl = fixUrl(newDataUrl);
        // Example: buildUrl yields .../devices/a/b/G/1/published, so the parts end with G, 1,
        // published, giving edition 1 and guid G.
        String[] parts = dataUrl.split("/");

        try
        {
            edition = parts[parts.length - 2];
            guid = parts[parts.length - 3];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            return;
        }

        dataRootUrl = UriUtils.subUrl(newDataUrl, 2);
        templateRootUrl = UriUtils.subUrl(newTemplateUrl, 2);
        host = UriUtils.getHost(newDataUrl);


        isValid = true;
    }

    public String getTemplateUrl()
    {
        return templateUrl +  (isDraft() ? "/draft-template.zip" : "/template.zip");
    }

    public String getDataTemplateUrl()
    {
        return dataUrl + (isDraft() ? "/draft-template.zip" : "/template.zip");
    }

    public String getControlUrl()
    {
        return dataUrl + "/control.zip";
    }

    public String getCollectionUrl(String name, int version)
    {
        return dataUrl + "/" + name + "/collection-" + name + "-" + version + ".zip";
    }

    public String getCollectionUrl(String name)
    {
        return dataUrl + "/" + name + "/collection-"+name+".zip";
    }

    /**
     * Pictures are sharded by the hash's first character: hash "abc" with small true gives
     * <dataRoot>/small/a/abc.zip. The hash must be non-empty or charAt throws.
     */
    public String getPicPath(String hash, boolean small)
    {
        return dataRootUrl + "/" + ((small) ? "small" : "large") + "/" + hash.charAt(0) + "/" + hash + ".zip";
    }

    public String getTemplatePicPath(String hash, boolean small)
    {
        return templateRootUrl + "/" + ((small) ? "small" : "large") + "/" + hash.charAt(0) + "/" + hash + ".zip";
    }

    public String getTemplateFilename()
    {
        return isDraft() ? "draft-template.xml" : "template.xml";
    }

    public boolean isDraft()
    {
        return mode == TemplateMode.DRAFT;
    }

    public String getKey()
    {
        return dataUrl;
    }

    public String getPathSuffix()
    {
        return "/" + guid + "/" + edition;
    }

    public static TemplateUrl fromHtmlLink(String link)
    {
        String templateUrl = link;

        if (templateUrl.startsWith("cybetec"))
        {
            templateUrl = templateUrl.replaceFirst("cybetec", "https");
        }

        // The link must contain a slash; its last segment (the file name) is cut off and the rest
        // serves as both the template and the data URL.
        int pos = templateUrl.lastIndexOf('/');
        String url = templateUrl.substring(0, pos);
        // Mode is read from the original link, so the scheme swap above has no effect on it.
        TemplateMode mode = link.endsWith("draft-template.zip")? TemplateMode.DRAFT : TemplateMode.PUBLISHED;
        TemplateUrl result = new TemplateUrl(url, url, mode);
        return result.isValid ? result : null;
    }

    public static void setDefaultTemplate(TemplateUrl template)
    {
        sDefaultTemplate = template;
    }

    private static String buildUrl(String template)
    {
        return String.format("%s/devices/%s/published", Config.getServicesURL(), template);
    }

    private static TemplateUrl sDefaultTemplate;

    public static TemplateUrl createDefault()
    {
        // Built once and then cached; a template passed to setDefaultTemplate takes precedence,
        // and isValid is not checked here.
        if (sDefaultTemplate == null)
        {
            // Only the template URL depends on the build flavor and language check; the data URL
            // uses the same fixed path in both cases.
            String template = BuildFlavor.AIR_DOCTOR.isCurrent() && DeviceUtils.isHebrewLang()
                    ? "airdr2/adheb/3e54394f-5733-459b-9e49-f75231721ff8/2"
                    : "hidabrut/hid/f27b71d0-6da8-43de-97e2-ba6def1da182/1";
            sDefaultTemplate = new TemplateUrl(buildUrl(template), buildUrl("hidabrut/hid/f27b71d0-6da8-43de-97e2-ba6def1da182/1"), BuildConfig.TEMPLATE);
        }
        return sDefaultTemplate;
    }
}
