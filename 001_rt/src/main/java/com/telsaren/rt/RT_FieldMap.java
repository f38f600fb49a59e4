package com.telsaren.rt;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The names of the field identifiers, read from a field map file such as etc/rt_fields.xml:
 * {@code <rt_fields><field fid="1" name="MSG_TYPE"/>...</rt_fields>}.
 */
public class RT_FieldMap
{
    /** name of a field identifier that the file does not hold */
    private static final String UNKNOWN_NAME = "{UNKNOWN}";

    /**
     * A field identifier and its name.
     */
    public static final class FieldInfo
    {
        private final int fid;
        private final String name;

        FieldInfo(int fid, String name)
        {
            this.fid = fid;
            this.name = name;
        }

        /**
         * @return the field identifier
         */
        public int getFid()
        {
            return fid;
        }

        /**
         * @return the field name
         */
        public String getName()
        {
            return name;
        }
    }

    /**
     * Both indexes are built from the same entries; with a duplicate fid or name in the file the
     * later entry wins in that index, so the two can disagree.
     */
    private final Map<Integer, FieldInfo> byFid = new HashMap<>();
    private final Map<String, FieldInfo> byName = new HashMap<>();

    /**
     * Reads a field map file.
     *
     * @param path the path of the file
     * @throws IOException if the file cannot be read
     * @throws SAXException if the file is not a field map
     */
    public RT_FieldMap(String path) throws IOException, SAXException
    {
        NodeList fields;
        try
        {
            // Reads every "field" element anywhere in the document; the root element's name is not
            // checked. A missing file raises IOException.
            fields = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                    .getElementsByTagName("field");
        }
        catch (ParserConfigurationException e)
        {
            // Wrapped so the constructor throws only IOException and SAXException.
            throw new SAXException(e);
        }
        for (int i = 0; i < fields.getLength(); i++)
        {
            Element field = (Element) fields.item(i);
            FieldInfo info;
            try
            {
                // A missing or non-integer fid fails here; the name is not checked.
                info = new FieldInfo(Integer.parseInt(field.getAttribute("fid")), field.getAttribute("name"));
            }
            catch (NumberFormatException e)
            {
                throw new SAXException(path + ": bad fid \"" + field.getAttribute("fid") + "\"");
            }
            byFid.put(info.fid, info);
            byName.put(info.name, info);
        }
    }

    /**
     * @param fid the field identifier
     * @return the field's info; a field that the file does not hold is named {@code "{UNKNOWN}"}
     */
    public FieldInfo getFieldInfo(int fid)
    {
        FieldInfo info = byFid.get(fid);
        // Never null; an unknown fid gets a new info on every call, and it is not stored.
        return info != null ? info : new FieldInfo(fid, UNKNOWN_NAME);
    }

    /**
     * @param name the field name
     * @return the field's info, or null if the file does not hold the name
     */
    FieldInfo lookup(String name)
    {
        // Unlike getFieldInfo, returns null for an unknown name; the calculator feature relies on
        // that to refuse a calculator.
        return byName.get(name);
    }
}
