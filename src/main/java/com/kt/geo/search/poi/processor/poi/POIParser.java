/*
 * Turns one pipe-delimited record of at least 28 fields into a POI. Parsing normalises the name,
 * splits a trailing parenthesised part off as subName and pads the category code. It converts the
 * entrance coordinate lists from UTM-K to WGS84, derives the rbu code and eup/myeon value, and
 * parses the last-update time. Unless in test mode, it looks up the administrative dong through a
 * static AddressHandler shared by all instances. rankOptimizing adjusts a rank from a category
 * table read from a CSV resource into a static map shared by all instances. The map is filled only
 * when it is found empty.
 */
package com.kt.geo.search.poi.processor.poi;

import com.kt.geo.search.addressService.AddressHandler;
import com.kt.geo.search.addressService.AddressHandlerImpl;
import com.kt.geo.search.common.elements.Address.Address;
import com.kt.geo.search.common.util.ResourceUtil;
import com.kt.geo.search.common.util.geoTranslator.CoordinateType;
import com.kt.geo.search.common.util.geoTranslator.GSLocation;
import com.kt.geo.search.common.util.geoTranslator.TMLocation;
import com.kt.geo.search.common.util.geoTranslator.Translator;
import com.kt.geo.search.common.util.text.KeywordUtil;
import com.kt.geo.search.poi.processor.utils.DataValidationUtil;
import com.kt.geo.search.poi.processor.utils.DateTimeUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.slf4j.LoggerFactory;

public class POIParser {
    private final static Logger log = LogManager.getLogger(POIParser.class);
    private final static org.slf4j.Logger logger = LoggerFactory.getLogger(POIParser.class);
    /**
     * Time zone applied to every parsed last-update timestamp.
     */
    public static final String zone = "Asia/Seoul";
    private static AddressHandler addressHandler = new AddressHandlerImpl();

    /**
     * When true, _parsePoi skips the AddressHandler lookup, so haengJeongDong keeps whatever value
     * the POI was built with.
     */
    private boolean testMode = false;
    /**
     * Category code to original/new rank pair. Loaded on the first rankOptimizing call; if loading
     * adds nothing, every later call tries again.
     */
    private static Map<String, RankOptimizer> newRankDirectory = new HashMap<>();

    public POIParser(){}

    public POIParser(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Fields by index: 0 id, 1 name, 2 branch, 3 subName, 4 category, 5-12 parcel address, 13-15
     * road address, 16-17 location, 18-19 entrance, 20-21 entrance lists, 22 rank, 23-26 flags and
     * codes, 27 last update.
     */
    public POI _parsePoi(String original) {
        // splitPreserveAllTokens keeps empty fields, so the indexes stay aligned, e.g. "a||b"
        // splits into ["a", "", "b"] rather than two tokens.
        String[] atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(original, "|"));
        if(atts.length<28) {
            throw new IllegalArgumentException("cannot parsed data("+atts.length+"):"+original);
        }

        POI poi = new POI("m", atts[0]);

        String poiName = atts[1];
        poiName = StringUtils.deleteWhitespace(poiName);
        if(poiName!=null) poiName =poiName.toLowerCase();

        //공백 제거
        poiName = poiName.replace("\\s+","");
        //모든 "."제거
        poiName = KeywordUtil.removeDots(poiName);

        // The first group is greedy, so only the last parenthesised part is split off:
        // "cafe(a)(b)" gives name "cafe(a)" and group 2 "b", and "cafe()" gives an empty group 2.
        Pattern pattern = Pattern.compile("^(.+)\\((.*)\\)$");
        Matcher matcher = pattern.matcher(poiName);
        if(matcher.find()) {
            //이름에 "(하모)" 형태가 있으면, 괄호를 없애고, 하모를 subName으로 길도록한다
            poi.setName(matcher.group(1));
            //SubName이 없으면 subName에 하모를 넣는다...
            if(StringUtils.isEmpty(atts[3])) {
                // Used only when the record has no subName of its own; a non-empty atts[3] is
                // applied at the later setSubName call instead.
                poi.setSubName(matcher.group(2));
            }
        } else {
            poi.setName(poiName);
        }

        // The suggestion keeps the full normalised name, including any parenthesised part removed
        // from the name.
        poi.setSuggest(new ArrayList<>());
        if(!StringUtils.isEmpty(poiName)) {
            poi.getSuggest().add(poiName);
        }

        if(StringUtils.isNotEmpty(atts[2])) poi.setBranch(atts[2].toLowerCase());
        if(StringUtils.isNotEmpty(atts[3])) poi.setSubName(atts[3].toLowerCase());

        String categoryCode = atts[4];
        // Five-digit codes get a leading zero, e.g. "60107" becomes "060107"; other lengths pass
        // through unchanged.
        if(categoryCode.length()==5) categoryCode = "0"+categoryCode;
        poi.set_category(categoryCode);

        poi.setPnu(atts[5]);
        poi.setSiDo(atts[6]);
        poi.setSiGunGu(atts[7]);
        poi.setEupMyeonDong(atts[8]);
        poi.setRi(atts[9]);
        poi.setHouseNumber(atts[10]);
        poi.setBadmId(atts[11]);
        poi.setHadmId(atts[12]);

        if(!testMode) {
            // Must stay after setHadmId, because the lookup reads the hadmId set just above.
            poi.setHaengJeongDong(getHangJeongDong(poi));
        }

        poi.setStreetId(atts[13]);
        poi.setStreet(atts[14]);
        poi.setStreetNumber(atts[15]);

        // Location is mandatory: an empty or non-numeric atts[16] or atts[17] throws
        // NumberFormatException and aborts the whole record.
        poi.setLocation(new TMLocation(Double.valueOf(atts[16]), Double.valueOf(atts[17])));

        // The entrance is set only when both coordinates are present; otherwise the POI keeps its
        // default entrance value.
        if(StringUtils.isNotEmpty(atts[18]) && StringUtils.isNotEmpty(atts[19])) poi.setEntLocation(new TMLocation(Double.valueOf(atts[18]), Double.valueOf(atts[19])));

        List<TMLocation> multiEnts = new ArrayList<>();
        List<POIGSLocation> wgs84MultiEnts = new ArrayList<>();
        // Format is "x,y;x,y". Each pair is stored as UTM-K and converted to WGS84, and anything
        // after the second comma of a pair is ignored. A pair with no comma throws
        // ArrayIndexOutOfBoundsException.
        if( StringUtils.isNotEmpty(atts[20])) {
            String[] locations = atts[20].split(";");
            for(String location: locations) {
                String[] xy = location.split(",");
                TMLocation loc = new TMLocation(Double.valueOf(xy[0]), Double.valueOf(xy[1]));
                GSLocation wgs84Loc = (GSLocation) Translator.convert(CoordinateType.UTMK, CoordinateType.WGS84, loc);
                multiEnts.add(loc);
                wgs84MultiEnts.add(new POIGSLocation(wgs84Loc));
            }
        }

        List<TMLocation> multiEntsForWalking = new ArrayList<>();
        List<POIGSLocation> wgs84MultiEntsForWalking = new ArrayList<>();
        // Walking entrances use the same "x,y;x,y" format and conversion as the general entrance
        // list.
        if( StringUtils.isNotEmpty(atts[21])) {
            String[] locations = atts[21].split(";");
            for(String location: locations) {
                String[] xy = location.split(",");
                TMLocation loc = new TMLocation(Double.valueOf(xy[0]), Double.valueOf(xy[1]));
                GSLocation wgs84Loc = (GSLocation) Translator.convert(CoordinateType.UTMK, CoordinateType.WGS84, loc);
                multiEntsForWalking.add(loc);
                wgs84MultiEntsForWalking.add(new POIGSLocation(wgs84Loc));
            }
        }

        // The lists are set even when empty, so these POI entrance lists are never null after
        // parsing.
        poi.setMultiEntLocation(multiEnts);
        poi.setMultiEntForWalkingLocation(multiEntsForWalking);
        poi.setWgs84MultiEntLocation(wgs84MultiEnts);
        poi.setWgs84MultiEntForWalkingLocation(wgs84MultiEntsForWalking);
        poi.setRank(Double.valueOf(atts[22]));
        poi.setSvcFlag(atts[23]);
        poi.setFeatureClass(atts[24]);
        poi.setBgm(atts[25]);
        poi.setEditCode(atts[26]);

        // First value comes from DateTimeUtil; the block below overwrites it only when atts[27]
        // has 14, 12 or 8 characters and parses.
        poi.setLastUpdateInLDT(DateTimeUtil.getDateTime(poi.getRefId(), null, atts[27]));

        // Built from streetId, street and streetNumber, so it must run after those setters.
        poi.setRbu(getRbuCode(poi));

        poi.setEupMyeon(getEupMyeon(poi));

        // 14 characters are parsed as is; 12 get a "20" prefix ("230115093000" becomes
        // "20230115093000"); 8 get "000000" for midnight. Any other length, an empty value or a
        // parse failure only logs, leaving the DateTimeUtil value.
        try {
            if (StringUtils.isNotEmpty(atts[27])) {
                if (atts[27].length() == 14)
                    poi.setLastUpdateInLDT(LocalDateTime.parse(atts[27], DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atZone(ZoneId.of(zone)));
                else if (atts[27].length() == 12)
                    poi.setLastUpdateInLDT(LocalDateTime.parse("20" + atts[27], DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atZone(ZoneId.of(zone)));
                else if (atts[27].length() == 8)
                    poi.setLastUpdateInLDT(LocalDateTime.parse(atts[27]+"000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atZone(ZoneId.of(zone)));
                else {
                    logger.warn("Checkout, the poi({})'s lastUpdate property's minimum length is 12, but it's {}, original:{}", poi.getId(), atts[27].length(), poi.toString());
                }
            } else
                logger.warn("Checkout, the poi does not have the last update time\n\tpoi:{}\n\toriginal:{}", poi.toString(), original);
        } catch (DateTimeParseException e) {
            logger.warn("Checkout, the poi cannot be parsed({})\n\tpoi:{}\n\toriginal:{}", e.getMessage(), poi.toString(), original);
        }

        return poi;
    }

    /**
     * Returns the table's new rank when the current rank equals the table's original rank.
     * Category "160107" and codes starting with "1506" always get the new rank. Categories missing
     * from the table keep the current rank. The table is loaded from dic/rank-optimizer.csv on the
     * first call.
     */
    public Double rankOptimizing(String categoryCode, Double currentRank) {
        if (newRankDirectory.isEmpty()) loadRankOptimizerDirectory();
        Double originalRank = 0.0;
        Double newRank = 0.0;
        try {
            originalRank = newRankDirectory.get(categoryCode).getOriginalRank();
            newRank = newRankDirectory.get(categoryCode).getNewRank();
        } catch (NullPointerException e) {
            logger.warn("category code is not exist:{}", categoryCode);
            return currentRank;
        }
        // With a table row "050101,3.0,5.0", a current rank of 3.0 returns 5.0 and 4.0 returns
        // 4.0. A null current rank never equals the original rank.
        if (originalRank.equals(currentRank)) {
            return newRank;
        } else if (categoryCode.equals("160107") || categoryCode.substring(0,4).equals("1506")) {
            return newRank;
        } else {
            return currentRank;
        }
    }

    /**
     * Concatenates streetId, a 1-digit basement flag, and 5-digit zero-padded main and sub
     * numbers. A basement street with number "12-3" and streetId "S" gives "S10001200003". A null
     * streetId prints "null", and numbers above 99999 widen the code.
     */
    private static String getRbuCode(POI poi) {
        int basement = 0;
        int mainNumber = 0;
        int subNumber = 0;

        if (poi.getStreet() != null && poi.getStreet().startsWith("지하")) {
            // poi의 street 주소가 "지하" 로 시작하면 basement = 1, 아닐시에는 0으로 유지함
            basement = 1;
        }

        if (StringUtils.isNotEmpty(poi.getStreetNumber())) {
            // Removes the basement marker so only digits and the dash remain. A non-numeric part
            // leaves its number at 0, but a valid main number parsed before a bad sub number is
            // kept.
            String sn = poi.getStreetNumber().replace("지하", "");
            if (sn.contains("-")) {
                String[] t = sn.split("-");
                try {
                    mainNumber = Integer.valueOf(t[0]);
                    subNumber = Integer.valueOf(t[1]);
                } catch (NumberFormatException e) {
                    log.warn("StreetNumber:{} is wrong", poi.getStreetNumber());
                }
            } else {
                try{
                    mainNumber = Integer.valueOf(sn);
                } catch (NumberFormatException e) {
                    log.warn("StreetNumber:{} is wrong", poi.getStreetNumber());
                }
            }
        }
        return String.format("%s%01d%05d%05d", poi.getStreetId(), basement, mainNumber, subNumber);
    }

    /**
     * Returns an empty string, not null, when hadmId is empty or the lookup does not give exactly
     * one parcel address.
     */
    public String getHangJeongDong(POI poi) {
        if (StringUtils.isNotEmpty(poi.getHadmId())) {
            Address address = addressHandler.getAddressByCode(poi.getHadmId());
            if(address!=null && address.getParcelAddressList()!=null && address.getParcelAddressList().size() == 1)
                return address.getParcelAddressList().get(0).getHaengJeongDong();
        }
        return "";
    }

    /**
     * Returns the eupMyeonDong value only when it ends with 읍 or 면; any other value, including
     * null, gives null.
     */
    public String getEupMyeon(POI poi) {
        if (StringUtils.endsWithAny(poi.getEupMyeonDong(), new String[]{"읍","면"})) {
            return poi.getEupMyeonDong();
        } else {
            return null;
        }
    }

    /**
     * Expects a header line, then rows of category code, original rank and new rank. I/O errors
     * are only printed, leaving whatever rows were read so far.
     */
    private void loadRankOptimizerDirectory() {
        BufferedReader br = null;
        try{
            String line = null;
            int count = 0;
            br = new BufferedReader(ResourceUtil.getResource("dic/","rank-optimizer.csv"));

            while ((line = br.readLine()) != null) {
                if(count==0) {
                    count++;
                    continue;
                }
                String[] item = line.split(",");
                // A repeated category code replaces the earlier row. A non-numeric rank throws
                // NumberFormatException out of rankOptimizing.
                newRankDirectory.put(item[0], new RankOptimizer(Double.valueOf(item[1]), Double.valueOf(item[2])));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class holding one table row; instances are created only by loadRankOptimizerDirectory.
     */
    class RankOptimizer{
        Double originalRank;
        Double newRank;

        RankOptimizer(Double originalRank, Double newRank) {
            this.originalRank = originalRank;
            this.newRank = newRank;
        }

        public Double getOriginalRank() {
            return originalRank;
        }

        public Double getNewRank() {
            return newRank;
        }
    }
}
