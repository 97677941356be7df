package com.cybetec.model.data;

import com.cybetec.util.parser.ParseUtils;

public class Offsets
{
    public int top;
    public int left;
    public int bottom;
    public int right;

    /**
     * Expects four ';'-separated dimensions in the order left, top, right, bottom, e.g. "1;2;3;4".
     * Null, or any other count, leaves all four at 0.
     */
    public Offsets(String padding)
    {
        if (padding != null)
        {
            String[] parts = padding.trim().split(";");
            if (parts.length == 4) {
                left = ParseUtils.parseDimension(parts[0]);
                top = ParseUtils.parseDimension(parts[1]);
                right = ParseUtils.parseDimension(parts[2]);
                bottom = ParseUtils.parseDimension(parts[3]);
            }
        }
    }


    /**
     * Each compound assignment truncates back to int, so 15 at zoom 1.5 becomes 22. Repeated calls
     * compound.
     */
    public void setZoom(float zoom)
    {
        left *= zoom;
        top *= zoom;
        right *= zoom;
        bottom *= zoom;
    }

    public int horizontal()
    {
        return left + right;
    }

    public int vertical()
    {
        return top + bottom;
    }
}
