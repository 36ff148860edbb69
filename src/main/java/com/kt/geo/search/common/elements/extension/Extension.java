package com.kt.geo.search.common.elements.extension;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.kt.geo.search.common.elements.Attribute;
import com.kt.geo.search.common.elements.IHolder;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Additional content (부가정보) of one POI, built from its AMPOI_PA rows. Each row's code names a
 * {@link Meta} constant and its String data is stored in that constant's property; rows with an
 * unknown code or blank data are skipped. Several HOLIDAYS rows are joined with ",". restaurantInfo
 * and holidaysSet are derived later by DataHandler. JSON leaves out refId and null properties.
 */
@JsonIgnoreProperties(value = {"refId"}, ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Extension implements IHolder {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(Extension.class);

    private String refId;
    private String collector;
    private String gasStationCode;
    private String mpRank;
    private String mpUrl;
    private String holidays;
    private String status;
    private Map<String, Object> restaurantInfo;
    private Set<String> holidaysSet;

    public Extension() {
    }

    @Override
    public <T> void inject(Attribute<T> attribute) {
        Meta meta = Meta.of(attribute.getCode());
        if (meta == null) {
            log.warn("Unknown extension code '{}' of refId {} skipped",
                    attribute.getCode(), attribute.getRefId());
            return;
        }
        Object data = attribute.getData();
        if (data == null || StringUtils.isBlank(data.toString())) {
            return;
        }
        String value = data.toString().trim();
        switch (meta) {
            case COLLECTOR:
                collector = value;
                break;
            case GAS_STATION_CODE:
                gasStationCode = value;
                break;
            case MP_RANK:
                mpRank = value;
                break;
            case MP_URL:
                mpUrl = value;
                break;
            case HOLIDAYS:
                holidays = holidays == null ? value : holidays + "," + value;
                break;
            case STATUS:
                status = value;
                break;
            default:
                break;
        }
    }

    @Override
    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getCollector() {
        return collector;
    }

    public void setCollector(String collector) {
        this.collector = collector;
    }

    public String getGasStationCode() {
        return gasStationCode;
    }

    public void setGasStationCode(String gasStationCode) {
        this.gasStationCode = gasStationCode;
    }

    public String getMpRank() {
        return mpRank;
    }

    public void setMpRank(String mpRank) {
        this.mpRank = mpRank;
    }

    public String getMpUrl() {
        return mpUrl;
    }

    public void setMpUrl(String mpUrl) {
        this.mpUrl = mpUrl;
    }

    /** Comma-separated yyyyMMdd dates. */
    public String getHolidays() {
        return holidays;
    }

    public void setHolidays(String holidays) {
        this.holidays = holidays;
    }

    /** A JSON text kept as a string; POIStatusSync copies it between indices. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, Object> getRestaurantInfo() {
        return restaurantInfo;
    }

    public void setRestaurantInfo(Map<String, Object> restaurantInfo) {
        this.restaurantInfo = restaurantInfo;
    }

    /** The holidays as yyyy-MM-dd strings. */
    public Set<String> getHolidaysSet() {
        return holidaysSet;
    }

    public void setHolidaysSet(Set<String> holidaysSet) {
        this.holidaysSet = holidaysSet;
    }

    @Override
    public String toString() {
        return "Extension(refId=" + refId + ", collector=" + collector + ", gasStationCode=" + gasStationCode
                + ", mpRank=" + mpRank + ", mpUrl=" + mpUrl + ", holidays=" + holidays + ", status=" + status
                + ", restaurantInfo=" + restaurantInfo + ", holidaysSet=" + holidaysSet + ")";
    }

    /**
     * The AMPOI_PA attribute codes (column 2) Extension keeps. Each propertyName matches a public
     * getter "get" + capitalized propertyName on Extension.
     */
    public enum Meta {
        COLLECTOR("collector"),
        GAS_STATION_CODE("gasStationCode"),
        MP_RANK("mpRank"),
        MP_URL("mpUrl"),
        HOLIDAYS("holidays"),
        STATUS("status");

        private final String propertyName;

        Meta(String propertyName) {
            this.propertyName = propertyName;
        }

        public String getPropertyName() {
            return propertyName;
        }

        /** The constant named by the trimmed code, or null when there is none. */
        static Meta of(String code) {
            if (code != null) {
                for (Meta meta : values()) {
                    if (meta.name().equals(code.trim())) {
                        return meta;
                    }
                }
            }
            return null;
        }
    }
}
