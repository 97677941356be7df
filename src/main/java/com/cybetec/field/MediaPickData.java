package com.cybetec.field;

/** Data model for media intent pick
 *
 */
public class MediaPickData
{
    /**
     * Both values are fixed when the object is created.
     */
    public final String name;
    public final String path;

    public MediaPickData(String name, String path)
    {
        this.name = name;
        this.path = path;
    }
}
