/*
 * Holds a place's phone numbers in three lists, representation, normal and fax, where each element
 * is a map whose "number" key holds the number and, as TelParser fills it, a "department" key.
 * Parsed attributes arrive through inject, which uses the Meta code to pick a list by reflection
 * and appends the map to it. getAllTels flattens the three lists into one comma-separated string
 * of digits, equals compares the sets of numbers list by list, and copy builds new lists over the
 * same maps. Jackson leaves out refId and allTels when serializing, and it omits null lists.
 */
package com.kt.geo.search.poi.processor.poi.tel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.kt.geo.search.common.elements.Attribute;
import com.kt.geo.search.common.elements.IHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties({"refId", "allTels"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Tel implements IHolder {

    private final static Logger logger = LoggerFactory.getLogger(Tel.class);

    private String refId;
    private List<Map> fax;
    private List<Map> normal;
    private List<Map> representation;

    // Only copy and setAllTels write this field; getAllTels never reads it and rebuilds its string
    // from the lists on each call.
    private String allTels;

    // Joins the representation numbers, then the normal ones, then the fax ones, with commas, and
    // skips null lists and null entries. Spaces and hyphens are stripped from each number, so
    // representation [{"number":"02-123 4567"}] and fax [{"number":"031-99"}] give
    // "021234567,03199".
    public String getAllTels(){
        StringBuffer returnData = new StringBuffer();

        if(representation != null){
            for(Map rep : representation){
                if(rep != null){
                    // A comma is added only when text is already in the buffer, so a number that
                    // strips to an empty string adds nothing and the next number gets no leading
                    // comma.
                    if(!StringUtils.isEmpty(returnData)){
                        returnData.append(",");
                    }
                    // The map value goes through toString, so a number stored as a non-String is
                    // rendered as text before it is stripped.
                    String number = deleteWhitespace(rep.get("number").toString()).replace("-","");
                    returnData.append(number);
                }
            }
        }

        if(normal != null){
            for(Map nor : normal){
                if(nor != null){
                    if(!StringUtils.isEmpty(returnData)){
                        returnData.append(",");
                    }
                    String number = deleteWhitespace(nor.get("number").toString()).replace("-","");
                    returnData.append(number);
                }
            }
        }

        if(fax != null){
            for(Map fa : fax){
                if(fa != null){
                    if(!StringUtils.isEmpty(returnData)){
                        returnData.append(",");
                    }
                    String number = deleteWhitespace(fa.get("number").toString()).replace("-","");
                    returnData.append(number);
                }
            }
        }
        return returnData.toString();
    }

    /**
     * <p>Deletes all whitespaces from a String as defined by
     * {@link Character#isWhitespace(char)}.</p>
     *
     * <pre>
     * deleteWhitespace(null)         = null
     * deleteWhitespace("")           = ""
     * deleteWhitespace("abc")        = "abc"
     * deleteWhitespace("   ab  c  ") = "abc"
     * </pre>
     *
     * @param str the String to delete whitespace from, may be null
     * @return the String without whitespaces, <code>null</code> if null String input
     * @see Character#isWhitespace
     */
    public static String deleteWhitespace(final String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        final int sz = str.length();
        final char[] chs = new char[sz];
        int count = 0;
        // Kept characters are packed to the front of chs and count ends at their length, so " a b"
        // gives count 2 and "ab".
        for (int i = 0; i < sz; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                chs[count++] = str.charAt(i);
            }
        }
        // When nothing was removed, the method returns the original instance instead of a new
        // String with the same characters.
        if (count == sz) {
            return str;
        }
        return new String(chs, 0, count);
    }

    // The attribute code must be a Meta constant name (N, B or F). Reflection maps it to a getter
    // and a setter taking List, e.g. "B" maps to getRepresentation and setRepresentation. The data
    // is appended to the existing list, or to a new one if that list is null. Reflection failures
    // are only logged, but an unknown code makes valueOf throw.
    @Override
    public <T> void inject(Attribute<T> attribute) {
        Meta meta = Meta.valueOf(attribute.getCode());
        try {
            Method getter = this.getClass().getDeclaredMethod("get" + StringUtils.capitalize(meta.getPropertyName()));
            Method setter = this.getClass().getDeclaredMethod("set" + StringUtils.capitalize(meta.getPropertyName()), List.class);

            // The existing list is read first so that earlier entries of the same kind are kept;
            // the setter call at the end is what stores a newly created list.
            List<T> list = null;
            if(getter.invoke(this) != null){
                list = (List<T>) getter.invoke(this);
            }
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(attribute.getData());
            setter.invoke(this, list);
        }
        catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException e) {
            logger.warn("Cannot inject, {}", e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if( obj == null || !(obj instanceof Tel)){
            return false;
        }
        Tel other = (Tel) obj;

        if (CollectionUtils.isEmpty(other.getNormal())) {
            if (CollectionUtils.isNotEmpty(this.getNormal())) {
                return false;
            }
        } else {
            if (CollectionUtils.isEmpty(this.getNormal())) {
                return false;
            }
            if (!isContainAll(other.getNormal(), this.getNormal())) {
                return false;
            }
        }

        if (CollectionUtils.isEmpty(other.getRepresentation())) {
            if (CollectionUtils.isNotEmpty(this.getRepresentation())) {
                return false;
            }
        } else {
            if (CollectionUtils.isEmpty(this.getRepresentation())) {
                return false;
            }
            if (!isContainAll(other.getRepresentation(), this.getRepresentation())) {
                return false;
            }
        }

        if (CollectionUtils.isEmpty(other.getFax())) {
            if (CollectionUtils.isNotEmpty(this.getFax())) {
                return false;
            }
        } else {
            if (CollectionUtils.isEmpty(this.getFax())) {
                return false;
            }
            if (!isContainAll(other.getFax(), this.getFax())) {
                return false;
            }
        }

        return true;
    }

    // Returns true when both lists hold the same set of "number" strings, ignoring order,
    // duplicates and other keys: ["1","1","2"] against ["2","1"] matches, while first ["1","3"]
    // against second ["1"] passes the first loop and fails the second. A checked entry whose
    // number is missing or not a String logs a warning and returns false at once.
    private boolean isContainAll(List<Map> first, List<Map> second) {

        if (CollectionUtils.isEmpty(first)) {
            if (CollectionUtils.isNotEmpty(second)) {
                return false;
            }
        } else {
            if (CollectionUtils.isEmpty(second)) {
                return false;
            }

            // Every number in second must appear somewhere in first.
            for (Map m : second) {
                boolean found = false;
                if(!m.containsKey("number") || m.get("number") == null || !(m.get("number") instanceof String)){
                    logger.warn("This is wrong situation, check:{}", m);
                    return false;
                }
                String number = (String) m.get("number");
                for(Map mn : first){
                    if(!mn.containsKey("number") || mn.get("number") == null || !(mn.get("number") instanceof String)){
                        logger.warn("This is wrong situation, check:{}", mn);
                        return false;
                    }
                    String number2 = (String) mn.get("number");
                    if(number.equals(number2)){
                        found = true;
                        break;
                    }
                }
                if(!found){
                    return false;
                }
            }

            // The reverse check catches numbers that appear only in first.
            for (Map m : first) {
                boolean found = false;
                if(!m.containsKey("number") || m.get("number") == null || !(m.get("number") instanceof String)){
                    logger.warn("This is wrong situation, check:{}", m);
                    return false;
                }
                String number = (String) m.get("number");
                for(Map mn : second){
                    if(!mn.containsKey("number") || mn.get("number") == null || !(mn.get("number") instanceof String)){
                        logger.warn("This is wrong situation, check:{}", mn);
                        return false;
                    }
                    String number2 = (String) mn.get("number");
                    if(number.equals(number2)){
                        found = true;
                        break;
                    }
                }
                if(!found){
                    return false;
                }
            }
        }

        return true;
    }

    // Returns null for null input. Non-empty lists are copied into new ArrayLists that hold the
    // same map objects, so adding to a copied list leaves the source alone, but editing a shared
    // map shows in both. Empty lists come out as null, which equals still treats as matching.
    public static Tel copy(Tel tel){
        if(tel == null){
            return null;
        }
        Tel copied = new Tel();
        if (CollectionUtils.isNotEmpty(tel.getRepresentation())) {
            copied.setRepresentation(new ArrayList<>(tel.getRepresentation()));
        }
        if (CollectionUtils.isNotEmpty(tel.getNormal())) {
            copied.setNormal(new ArrayList<>(tel.getNormal()));
        }
        if (CollectionUtils.isNotEmpty(tel.getFax())) {
            copied.setFax(new ArrayList<>(tel.getFax()));
        }
        copied.setRefId(tel.refId);
        copied.setAllTels(tel.allTels);

        return copied;
    }

    @Override
    public void setRefId(String refId){
        this.refId = refId;
    }

    public void setFax(List<Map> fax){
        this.fax = fax;
    }

    public void setNormal(List<Map> normal){
        this.normal = normal;
    }

    public void setRepresentation(List<Map> representation){
        this.representation = representation;
    }

    public void setAllTels(String allTels){
        this.allTels = allTels;
    }

    public String getRefId(){
        return this.refId;
    }

    public List<Map> getFax(){
        return this.fax;
    }

    public List<Map> getNormal(){
        return this.normal;
    }

    public List<Map> getRepresentation(){
        return this.representation;
    }

    @Override
    public String toString() {
        // Uses getAllTels rather than the allTels field, so the printed value follows the current
        // lists.
        return "Tel(refId=" + getRefId() + ", fax=" + getFax() + ", normal=" + getNormal() + ", representation=" + getRepresentation() + ", allTels=" + getAllTels() + ")";
    }

    // Each constant's name is the attribute code that inject passes to valueOf, and propertyName
    // must match a get/set pair on Tel that uses List; for example, F resolves to getFax and
    // setFax.
    public enum Meta {
        N("normal", "일반전화"),
        B("representation", "대표전화"),
        F("fax", "팩스");

        private String propertyName;
        private String description;

        Meta(String propertyName, String description) {
            this.propertyName = propertyName;
            this.description = description;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public String getDescription() {
            return description;
        }
    }
}
