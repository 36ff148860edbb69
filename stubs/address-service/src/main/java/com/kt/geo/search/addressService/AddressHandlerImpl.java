/*
 * Stand-in for the external address service: it reads plain data files instead of the address
 * database, which cannot be had.
 */
package com.kt.geo.search.addressService;

import com.kt.geo.search.common.elements.Address.Address;
import com.kt.geo.search.common.elements.Address.BundInformation;
import com.kt.geo.search.common.elements.Address.ParcelAddress;
import com.kt.geo.search.domain.stepbystep.Level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * AddressHandler over two data files: {@code hadong.txt} ({@code hadmCode|haengJeongDongName}),
 * read once when constructed, and {@code bund_sido.txt}
 * ({@code code|name|level|<GeoJSON geometry on one line>}, UTM-K coordinates), read on each
 * getBundInfo call. The constructor never throws; with no data it answers null / empty lists.
 */
public class AddressHandlerImpl implements AddressHandler {

    private final Map<String, String> haengJeongDongByCode = new HashMap<>();

    public AddressHandlerImpl() {
        for (String[] record : DataFiles.read("hadong.txt", 2)) {
            haengJeongDongByCode.put(record[0], record[1]);
        }
    }

    @Override
    public Address getAddressByCode(String code) {
        String name = haengJeongDongByCode.get(code);
        if (name == null) {
            return null;
        }
        return new Address(Collections.singletonList(new ParcelAddress(name)));
    }

    @Override
    public List<BundInformation> getBundInfo(Level level) {
        List<BundInformation> result = new ArrayList<>();
        for (String[] record : DataFiles.read("bund_sido.txt", 4)) {
            if (level != null && level.name().equals(record[2])) {
                // An empty code or name stands for a missing (null) column of the boundary table.
                result.add(new BundInformation(StringUtils.trimToNull(record[0]), StringUtils.trimToNull(record[1]), record[2], record[3]));
            }
        }
        return result;
    }
}
