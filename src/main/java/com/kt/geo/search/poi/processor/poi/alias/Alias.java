/*
 * Holds a POI's alias names in the normal list, which is filled one attribute at a time through
 * the IHolder inject hook. refId is kept but left out of JSON, and so are null fields.
 */
package com.kt.geo.search.poi.processor.poi.alias;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.kt.geo.search.common.elements.Attribute;
import com.kt.geo.search.common.elements.IHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties("refId")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
public class Alias implements IHolder {

    private static final Logger logger = LoggerFactory.getLogger(Alias.class);
    private String refId;
    private List<String> normal;

    @Override
    public <T> void inject(Attribute<T> attribute) {
        // The accessors are looked up by reflection on the runtime class, so a subclass that does
        // not declare getNormal and setNormal makes the lookup fail. Any failure is logged as a
        // warning and the value is dropped instead of thrown.
        try {
            Method getter = this.getClass().getDeclaredMethod("getNormal");
            Method setter = this.getClass().getDeclaredMethod("setNormal", List.class);

            List<T> list = null;

            // A null list is replaced by a new ArrayList so the first value starts it; injecting
            // "A" and then "B" gives [A, B].
            if (getter.invoke(this) != null) {
                list = (List<T>) getter.invoke(this);
            }

            if (list == null) {
                list = new ArrayList<>();
            }

            list.add(attribute.getData());
            setter.invoke(this, list);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.warn("Cannot inject, {}", e.getMessage(), e);
        }
    }

    @Override
    public void setRefId(String refId) {
        this.refId = refId;
    }
}
