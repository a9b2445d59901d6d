/*
 * Collects labelled values in insertion order and renders them either as an HTML table or as
 * aligned plain text. Two parallel lists hold labels and values at matching indexes, and a null
 * label marks a section break. Each addAttribute overload appends one pair, several pairs for a
 * list, or none when skipped. toString renders the pairs and getAttributeValue reads them back.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.objects.CRUDObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;

public class ObjectDescriptionWriter
    {
    /**
     * labels and values always grow together, so index i in one matches index i in the other;
     * toString and getAttributeValue rely on this.
     */
    private List<String> labels = new ArrayList<String>();
    private List<String> values = new ArrayList<String>();

    boolean htmlOutput = true;

    public static final String HEADER_BREAK = "==========================================================================================\n";
    public static final String SECTION_BREAK = "\t----------------------------------------------------------------------------------\n";

    public ObjectDescriptionWriter(boolean html)
        {
        this.htmlOutput = html;
        }

    public void addAttribute(String label, int value)
        {
        labels.add(label);
        values.add(Integer.toString(value));
        }

    public void addAttribute(String label, long value)
        {
        labels.add(label);
        values.add(Long.toString(value));
        }

    /**
     * Only the first value carries the label; later values get an empty label and show as
     * continuation rows. For example ("Tags", [x, y]) yields ("Tags", "x") and ("", "y"). An empty
     * list adds nothing.
     */
    public void addAttribute(String label, List<String> valueArray)
        {
        for (String s : valueArray)
            {
            labels.add(label);
            values.add(s);
            label = "";
            }
        }

    public void addAttribute(String label, String value, boolean ignoreIfBlank)
        {
        if (!ignoreIfBlank || org.apache.commons.lang3.StringUtils.isNotBlank(value))
            {
            labels.add(label);
            values.add(value);
            }
        }

    /**
     * Null objects and objects with an ID of zero or below are left out entirely.
     */
    public void addAttribute(String label, CRUDObject object)
        {
        if(object != null && object.getID() > 0)
            {
            labels.add(label);
            values.add(object.getName());
            }
        }

    public void addAttribute(String label, GregorianCalendar value)
        {
        labels.add(label);
        values.add(DateUtils.getSQLDate(value));
        }

    public void addAttribute(String label, Date value)
        {
        labels.add(label);
        values.add(DateUtils.getSQLDate(value));
        }

    public void addAttribute(String label, boolean value)
        {
        labels.add(label);
        values.add(Boolean.toString(value));
        }

    /**
     * String.valueOf of a long is never blank, so ignoreIfBlank never skips this pair.
     */
    public void addAttribute(String label, long value, boolean ignoreIfBlank)
        {
        addAttribute(label, String.valueOf(value), ignoreIfBlank);
        }

    /**
     * toString draws this null pair as a rule or dashed line. A lookup with a null label finds it
     * but returns its null value.
     */
    public void addSectionBreak()
        {
        labels.add(null);
        values.add(null);
        }

    public String toString()
        {
        StringBuffer description = new StringBuffer();
        if (htmlOutput)
            {
            description.append("<TABLE>");
            String labelPrefix = "<TR><TD ALIGN=RIGHT NOWRAP><FONT CLASS=infoPanelFontLabel>";
            String labelSuffix = "</FONT></TD><TD NOWRAP><FONT CLASS=infoPanelFont>";
            String lineBreak = "</FONT></TD></TR>";
            String sectionBreak = "<TR><TD COLSPAN=2><HR></TD></TR>";

            for (int i = 0; i < labels.size(); i++)
                {
                String label = labels.get(i);
                String value = values.get(i);
                if (label != null)
                    {
                    // Only the value is HTML-escaped; the label is inserted as given.
                    description.append(labelPrefix + label + ": " + labelSuffix + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(value) + lineBreak);
                    }
                else
                    {
                    description.append(sectionBreak);
                    }
                }
            description.append("</TABLE>");
            }
        else
            {
            String labelPrefix = "\t";
            String labelSuffix = " ";
            String sectionBreak = SECTION_BREAK;
            String lineBreak = "\n";

            // Width is the longest label, but at least 10, plus 3. For example, labels "Name" and
            // "Serial Number" (13 chars) give 16.
            int maxLabelLength = 10;
            for (String label : labels)
                {
                if (label != null && label.length() > maxLabelLength)
                    {
                    maxLabelLength = label.length();
                    }
                }
            maxLabelLength += 3;

            int rows = 0;
            for (int i = 0; i < labels.size(); i++)
                {
                String label = labels.get(i);
                String value = values.get(i);
                if (label != null)
                    {
                    // Odd rows within a section are padded with dots and even rows with spaces.
                    // The row count restarts after each section break.
                    description.append(labelPrefix + pad(label, maxLabelLength, ((rows % 2 == 1) ? '.' : ' ')) + labelSuffix + value + lineBreak);
                    rows++;
                    }
                else
                    {
                    description.append(sectionBreak);
                    rows = 0;
                    }

                }
            }
        return description.toString();
        }

    private String pad(String label, int length, char padWith)
        {
        // Appends one space after the label, then fill characters from the label's length up to
        // length. A 4-char label at width 16 gets one space plus 12 fill characters.
        StringBuffer sb = new StringBuffer(label + " ");
        for (int i = label.length(); i < length; i++)
            {
            sb.append(padWith);
            }
        return sb.toString();
        }

    public String getAttributeValue(String attributeLabel)
        {
        String attributeValue = null;
        // The whole list is scanned, so with duplicate labels the last match wins; null is
        // returned when nothing matches.
        for (int i = 0; i < labels.size(); i++)
            {
            // section breaks are stored with a null label
            if (Objects.equals(labels.get(i), attributeLabel))
                {
                attributeValue = values.get(i);
                }
            }
        return attributeValue;
        }

    }
