package com.pelreren.jss.api;

import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a container for a CRUDObject's properties which have been converted to an XML or JSON format.
 * The XMLObjectPair knows the name of the CRUDObject property and the value that should be
 * included in the formatted response.
 *
 * If you would like to add new data to an existing object, you may create new
 * XMLObjectPairs which contain the desired information and a name for it.
 *
 */
public class XMLObjectPair extends Pair<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * A list of attributes that can be applied to the root tags. For XML, these would be
     * attributes of the XML element. For JSON, these would be additional properties of the root element
     */
    private List<Pair<XMLAttribute, String>> attributes = null;

    /**
     * Leaves attributes null, unlike the other constructors, so getAttributes can return null for
     * pairs made this way.
     */
    public XMLObjectPair() {
    }

    /**
     * Creates a new {@link XMLObjectPair} with the given name and value.
     *
     * @param name  The name of the XML tag that will contain the value
     * @param value The value, including any sub-XMLObjectPairs
     */
    public XMLObjectPair(String name, Object value, List<Pair<XMLAttribute, String>> attributes) {
        super(name, value);
        // The list is stored as given, so later changes by the caller show up here, and a null
        // list stays null.
        this.attributes = attributes;
    }

    /**
     * Creates a pair whose name is the given property name suffixed with the algorithm's short name
     * and whose value is the hex-encoded hash of the given plaintext string.
     *
     * @param newPropertyName   The name of the plaintext property we want to hash
     * @param unencryptedString The plaintext value to hash
     * @param hashAlgorithm     The hashing algorithm you would like to apply
     * @param attributes        A list of attributes that can be applied to the root tags. For XML, these would be
     *                          attributes of the XML element. For JSON, these would be additional properties of the root element
     */
    public XMLObjectPair(String newPropertyName, String unencryptedString, HashUtils.HashAlgorithm hashAlgorithm, List<Pair<XMLAttribute, String>> attributes) {
        // The name becomes the property name, an underscore and the algorithm's short name, and
        // the value is the hex form of the hash, so the plaintext never enters the pair.
        this(newPropertyName + "_" + hashAlgorithm.getShortName(), EncodingUtils.hexEncode(HashUtils.hash(unencryptedString, hashAlgorithm)), attributes);
    }

    /**
     * Creates a new {@link XMLObjectPair} with the given name and value.
     *
     * @param name  The name of the XML tag that will contain the value
     * @param value The value, including any sub-XMLObjectPairs
     */
    public XMLObjectPair(String name, Object value) {
        super(name, value);
        // Starts with an empty, mutable list so callers can add attributes without a null check.
        this.attributes = new ArrayList<Pair<XMLAttribute, String>>(1);
    }

    /**
     * Creates a new {@link XMLObjectPair} with the given name and value.
     *
     * @param name      The name of the XML tag that will contain the value
     * @param value     The value, including any sub-XMLObjectPairs
     * @param attribute A single attribute you would like to include in this XMLObjectPair
     */
    public XMLObjectPair(String name, Object value, Pair<XMLAttribute, String> attribute) {
        super(name, value);
        this.attributes = new ArrayList<Pair<XMLAttribute, String>>(1);
        this.attributes.add(attribute);
    }

    /**
     * Creates a pair whose name is the given property name suffixed with the algorithm's short name
     * and whose value is the hex-encoded hash of the given plaintext string.
     *
     * @param newPropertyName   The name of the plaintext property we want to hash
     * @param unencryptedString The plaintext value to hash
     * @param hashAlgorithm     The hashing algorithm you would like to apply
     * @param attributes        A single attribute you would like to include in this XMLObjectPair
     */
    public XMLObjectPair(String newPropertyName, String unencryptedString, HashUtils.HashAlgorithm hashAlgorithm, Pair<XMLAttribute, String> attributes) {
        // Same hashing as the list variant; the single attribute goes through the single-attribute
        // constructor and ends up in a one-element list.
        this(newPropertyName + "_" + hashAlgorithm.getShortName(), EncodingUtils.hexEncode(HashUtils.hash(unencryptedString, hashAlgorithm)), attributes);
    }

    /**
     * @return The XMLObjectPair name.
     */
    public String getName() {
        return getFirst();
    }

    /**
     * @return The value of the object represented by this XMLObjectPair.
     */
    public Object getValue() {
        return getSecond();
    }

    /**
     * @return A list of attributes that should be included with this XMLObjectPair
     */
    public List<Pair<XMLAttribute, String>> getAttributes() {
        // Returns the live list, not a copy; adding to it changes this pair.
        return attributes;
    }

    /**
     * This enum value contains a list of special XML attributes that can be applied to an XML tag
     */
    public static enum XMLAttribute {

        /**
         * The lowercase names are what toString and getName return, so they are the attribute
         * names written out.
         */
        DEPRECATED("deprecated"), SINCE("since");

        private String name;

        private XMLAttribute(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String toString() {
            return name;
        }
    }

}
