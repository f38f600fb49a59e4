package com.telsaren.rt;

/**
 * One field of an {@link RT_Message}: a field identifier and its value.
 */
public final class RT_FidField
{
    private final int fid;
    private final String value;

    /**
     * Nothing is checked, so the value may be null. toString of fid 300 with value 182.10 gives
     * "300: 182.10".
     */
    RT_FidField(int fid, String value)
    {
        this.fid = fid;
        this.value = value;
    }

    /**
     * @return the field identifier
     */
    public int getFid()
    {
        return fid;
    }

    /**
     * @return the field value
     */
    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return fid + ": " + value;
    }
}
