/*
 * Turns criteria XML nodes into name/value pair lists and applies them to a criteria-based object.
 * parse_criteria builds the pairs, nesting each criterion's child elements as a pair list of its
 * own; set_criteria, add_criteria and delete_criteria walk that list and pass each "criterion"
 * entry to set_criterion or delete_criterion. These methods report failure by returning a
 * non-blank message and success by returning an empty string. set_criteria empties the object's
 * criteria before adding, while add_criteria appends to what is already there.
 */
package com.pelreren.jss.api;

import com.pelreren.jss.objects.inventory.ReconField;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class APICommonAssignmentUtils
{
    /**
     * Stops at the first non-blank message, so criteria added before a failing entry stay on the
     * object.
     */
    public static String set_criteria(CriteriaBasedObject cbo, List<XMLObjectPair> fields)
    {
        String worked = "";
        
        // Clearing first makes this a full replacement of the criteria.
        cbo.clearCriteria();
        for(XMLObjectPair field : fields)
        {
            String fieldName  = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                // A "size" entry is accepted and ignored, as is any name other than "criterion".
                if("size".equals(fieldName))
                {
                }
                else if ("criterion".equals(fieldName))
                {
                    // The cast fails when the value is a string rather than a nested list, which
                    // the catch below turns into a generic message.
                    worked = set_criterion(cbo, (List<XMLObjectPair>) fieldValue);
                }
                if(StringUtils.isNotBlank(worked))
                {
                    break;
                }
            } catch (Exception e)
            {
                worked = "Problem with criteria";
                break;
            }
        }        
        return worked;
    }
    
    /**
     * Same loop as set_criteria but without clearing, so each criterion is appended to the
     * existing ones.
     */
    public static String add_criteria(CriteriaBasedObject cbo, List<XMLObjectPair> fields)
    {
        String worked = "";
        for(XMLObjectPair field : fields){
            String fieldName  = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if("size".equals(fieldName))
                {
                }
                else if ("criterion".equals(fieldName))
                {
                    worked = set_criterion(cbo, (List<XMLObjectPair>) fieldValue);
                }
                if(StringUtils.isNotBlank(worked))
                {
                    break;
                }
            } catch (Exception e)
            {
                worked = "Problem with criteria additions";
                break;
            }
        }
        return worked;
    }
    
    /**
     * Passes each "criterion" entry to delete_criterion and stops at the first one that reports a
     * problem.
     */
    public static String delete_criteria(CriteriaBasedObject cbo, List<XMLObjectPair> fields)
    {
        String worked = "";
        for(XMLObjectPair field : fields){
            String fieldName  = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if("size".equals(fieldName))
                {
                }
                else if ("criterion".equals(fieldName))
                {
                    worked = delete_criterion(cbo, (List<XMLObjectPair>) fieldValue);
                }
                if(StringUtils.isNotBlank(worked))
                {
                    break;
                }
            } catch (Exception e)
            {
                worked = "Problem with criteria deletions";
                break;
            }
        }
        return worked;
    }
    
    /**
     * Each "name" entry removes the first criterion whose name matches; the loop does not stop on
     * a miss, and a message once set stays in the result even if later names are removed.
     */
    public static String delete_criterion(CriteriaBasedObject cbo, List<XMLObjectPair> fields)
    {
        String worked = "";
        ReconField found = null;
        for(XMLObjectPair field : fields){
            String fieldName  = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if("name".equals(fieldName))
                {
                    for(ReconField rf : cbo.getCriteria())
                    {
                        // Exact, case-sensitive comparison of the criterion name with the
                        // requested value.
                        if(rf.getName().equals(fieldValue))
                        {
                            found = rf;
                            break;
                        }
                    }
                    if(found != null)
                    {
                        cbo.getCriteria().remove(found);
                    }
                    else
                    {
                        worked = "Unable to match criterion to remove";
                    }
                }
            } catch (Exception e)
            {
                // Unlike the other methods, this message includes the exception text.
                worked = "Problem during criteria deletion " + e;
            }
        }
        return worked;
    }
    
    /**
     * Collects the known fields of one criterion, ignores unknown names, and adds a criterion only
     * when no field failed and name, and_or and search_type are all non-blank.
     */
    public static String set_criterion(CriteriaBasedObject cbo, List<XMLObjectPair> fields)
    {
        String worked = "";
        String name = "";
        String andOr = "";
        int    priority = 0;
        String searchType = "";
        String value = "";
        String display = "";
        
        for(XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("name".equals(fieldName))
                {
                    name = (String) fieldValue;
                }
                else if ("and_or".equals(fieldName))
                {
                    andOr = (String) fieldValue;
                }
                else if("priority".equals(fieldName))
                {
                    // A non-numeric priority throws here and sets the message, so no criterion is
                    // added.
                    priority = Integer.parseInt((String) fieldValue);
                }
                else if("search_type".equals(fieldName))
                {
                    searchType = (String) fieldValue;
                }
                else if ("value".equals(fieldName))
                {
                    value = (String) fieldValue;
                }
                else if ("display_value".equals(fieldName))
                {
                    display = (String) fieldValue;
                }
            } catch (Exception e)
            {
                worked = "Problem with criterion";
            }
        }
        if(StringUtils.isBlank(worked))
        {
            if(StringUtils.isNotBlank(name) && StringUtils.isNotBlank(andOr) && StringUtils.isNotBlank(searchType))
            {
                ReconField rf = cbo.getReconFieldInstance(name);
                cbo.addCriteria(rf);

                rf.setName(name);
                rf.setIndex(priority);
                // Priority 0 always stores "and": priority "0" with and_or "or" stores "and",
                // while priority "2" with "or" keeps "or".
                rf.setAndOr(priority == 0 ? "and" : andOr);
                rf.setSearchType(searchType);
                rf.setCriteria(value);
                rf.setCriteriaDisplay(display);
            }
            else
            {
                worked = "Name, and/or, search_type are required in criterion";
            }
        }
        return worked;
    }
    
    /**
     * Skips "#text" nodes such as whitespace between elements; for example <size>2</size> becomes
     * ("size", "2") and an empty <size/> becomes ("size", "").
     */
    public static List<XMLObjectPair> parse_criteria(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if ("criterion".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName, parse_criterion(x)));
                }
                else if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    // An element with exactly one child contributes that child's trimmed text;
                    // elements with more than one child are left out entirely.
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }
    
    /**
     * Flat version of parse_criteria for one criterion's children; for example <name>Model</name>
     * becomes ("name", "Model"), and nested elements with several children are dropped.
     */
    private static List<XMLObjectPair> parse_criterion(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }
}
