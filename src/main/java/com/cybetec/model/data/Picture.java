/*
 * Parses a picture descriptor string into a size, a scale, a hash or URL, and an optional list of
 * crop rectangles. create is the entry point: it returns null for null or malformed input, because
 * any parsing error inside the private constructor is caught. The static token helpers build
 * strings in the two layouts the constructor reads.
 */
package com.cybetec.model.data;

import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.List;

public class Picture
{
    public int width;
    public int height;
    public float scale = 1f;
    public String url;
    public String hash;
    public final List<Crop> crops = new ArrayList<Crop>();

    private Picture(String value)
    {
        if (value.startsWith("U"))
        {
            int i = value.indexOf(":");
            int j = value.indexOf(":", i + 1);
            width = ParseUtils.parseDimension(value.substring(1, i));
            height = ParseUtils.parseDimension(value.substring(i + 1, j));
            url = value.substring(j + 1);
            hash = url.substring(0, url.lastIndexOf('.'));
            hash = hash.substring(hash.lastIndexOf('/') + 1);
            scale = 1f;
        }
        else
        {
            // Hash form "hash:width:height:scale", followed by zero or more
            // "~left:top:width:height:rotation" crops. Any segment with fewer fields throws.
            String[] img = value.split("~");
            String[] parts = img[0].split(":");
            hash = parts[0];
            width = ParseUtils.parseDimension(parts[1]);
            height = ParseUtils.parseDimension(parts[2]);
            scale = ParseUtils.parseFloat(parts[3], 1);

            for (int i = 1; i < img.length; i++)
            {
                parts = img[i].split(":");
                Crop crop = new Crop();
                crop.left = ParseUtils.parseDimension(parts[0]);
                crop.top = ParseUtils.parseDimension(parts[1]);
                crop.width = ParseUtils.parseDimension(parts[2]);
                crop.height = ParseUtils.parseDimension(parts[3]);
                crop.rotation = ParseUtils.parseInteger(parts[4], 0);
                crops.add(crop);
            }
        }
    }

    public static Picture create(String value)
    {
        try
        {
            return value != null ? new Picture(value) : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }


    /**
     * Fits the four-field hash layout, with offset placed in the scale slot.
     */
    public static String createToken(String name, int width, int height, int offset)
    {
        return String.format("%s:%d:%d:%d", name, width, height, offset);
    }

    public static String createUrlToken(String url)
    {
        return createUrlToken(url, 0, 0);
    }

    /**
     * The one-argument form passes 0 for width and height, giving "U0:0:<url>".
     */
    public static String createUrlToken(String url, int width, int height)
    {
        return "U"  + width + ":" + height  + ":" + url;
    }
    public static class Crop
    {
        public int left;
        public int top;
        public int width;
        public int height;
        public int rotation;
    }

}
