/*
 * Turns one line of text into an Attribute holding a value of type T.
 */
package com.kt.geo.search.poi.processor.poi;

import com.kt.geo.search.common.elements.Attribute;

public interface IParser<T> {

    /**
     * 주어진 텍스트로부터 Attribute를 생성합니다.
     */
    public Attribute<T> _parseAttribute(String line);

}
