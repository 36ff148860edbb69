/*
 * Compares two POI snapshots, a current one and a previous one, and counts how much changed
 * between them. main reads five required options and fully loads each snapshot through its own
 * DataHandler. It then walks extension properties, phone entries, parent and child relationships
 * and finally every current POI, counting all, new, same, update and delete figures per area.
 * Per-category and per-tag tallies go to text files under <currentPOIPath>/results. The aggregate
 * counts fill one ChangeCheckerResults, which is saved as poi_change.json and POSTed to the -esuri
 * base URI. The private helpers compare lists as sets, diff tag sets and bump map counters;
 * _sendResults reads the static baseUri, which main sets first.
 */
package com.kt.geo.search.poi.processor.utils;

import com.google.gson.Gson;
import com.kt.geo.search.addressService.addressSystem.dao.AddressServiceDAO;
import com.kt.geo.search.addressService.addressSystem.dao.domain.NodeInfo;
import com.kt.geo.search.common.elements.extension.Extension;
import com.kt.geo.search.common.type.DistanceType;
import com.kt.geo.search.common.util.GeoCommonUtil;
import com.kt.geo.search.common.util.geoTranslator.GSLocation;
import com.kt.geo.search.common.util.geoTranslator.Location;
import com.kt.geo.search.common.util.geoTranslator.TMLocation;
import com.kt.geo.search.poi.processor.poi.POI;
import com.kt.geo.search.poi.processor.poi.POIGSLocation;
import com.kt.geo.search.poi.processor.poi.category.Category;
import com.kt.geo.search.poi.processor.poi.relationship.Relationship;
import com.kt.geo.search.poi.processor.poi.tag.Tag;
import com.kt.geo.search.poi.processor.poi.tel.Tel;
import com.mchange.v1.util.SetUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.clapper.util.misc.ObjectExistsException;
import org.clapper.util.misc.VersionMismatchException;
import org.slf4j.LoggerFactory;

public class ChangeChecker {
    private static final Logger log = LogManager.getLogger(ChangeChecker.class);
    /**
     * Category sub codes for which the main loop skips the address-based location check; POIs with
     * no category at all are still checked.
     */
    private static Set<String> hasNotValidAddressCategory = SetUtils.setFromArray(new String[]{"150504", "240316"});
    /**
     * Holds no client between sends: _sendResults creates, starts and closes a fresh client on
     * every call.
     */
    private static CloseableHttpAsyncClient httpClient= null;
    /**
     * Default only; main always replaces it with the required -esuri value before _sendResults
     * runs, which appends "/poicheck" + type + "/" + a yyyyMMdd date to it.
     */
    private static String baseUri = "http://203.0.113.10:9200/";
    /**
     * SLF4J logger, separate from the Log4j one above and used only in _sendResults to report a
     * non-200 response.
     */
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ChangeChecker.class);

    /**
     * Throws ParseException when an option is missing or malformed, and IOException when the
     * result directory's files can't be opened or written.
     */
    public static void main(String ...args) throws ParseException, IOException {
        Options options = new Options();

        // All five options are required, so DefaultParser rejects an incomplete command line
        // before any directory or file is created.
        Option option = Option.builder("currentPOIPath")
                .hasArg(true)
                .desc("Specify the path of the current POI's resource")
                .required(true)
                .build();

        options.addOption(option);

        option = Option.builder("previousPOIPath")
                .hasArg(true)
                .desc("Specify the path of the previous POI's resource")
                .required(true)
                .build();

        options.addOption(option);

        option = Option.builder("currentPOIdate")
                .hasArg(true)
                .desc("Specify the date of the current POI's resource")
                .required(true)
                .build();

        options.addOption(option);

        option = Option.builder("previousPOIdate")
                .hasArg(true)
                .desc("Specify the date of the previous POI's resource")
                .required(true)
                .build();

        options.addOption(option);

        // The no-argument required() marks the option as mandatory, the same as required(true) on
        // the others.
        option = Option.builder("esuri")
                .desc("the elastic search URI")
                .hasArg(true)
                .required()
                .build();

        options.addOption(option);

        CommandLineParser parser = new DefaultParser();
        // The parser throws on a missing required option or an unknown flag, so every
        // getOptionValue call below returns a value.
        CommandLine cmd = parser.parse( options, args);

        String currentPOIPath = cmd.getOptionValue("currentPOIPath");
        String previousPOIPath = cmd.getOptionValue("previousPOIPath");
        String currentPOIdate = cmd.getOptionValue("currentPOIdate");
        String previousPOIdate = cmd.getOptionValue("previousPOIdate");
        // Results always land beside the current snapshot, so a rerun on the same path overwrites
        // the earlier report files.
        String resultPath = currentPOIPath + "/results";
        baseUri = cmd.getOptionValue("esuri");

        // The directory must exist before the FileWriters below are created, because FileWriter
        // does not create parent directories.
        File resultDir = new File(resultPath);
        if(!resultDir.exists())
            resultDir.mkdirs();

        DataHandler currentDataHandler = null;
        DataHandler previousDataHandler = null;

        Gson gson= new Gson();
        ChangeCheckerResults jsonResults= new ChangeCheckerResults();
        // The five report writers are opened before the try so that the finally can close them;
        // each FileWriter truncates any existing file of that name.
        BufferedWriter ac= new BufferedWriter(new FileWriter(new File(resultPath+"/AC.txt")));
        BufferedWriter cg= new BufferedWriter(new FileWriter(new File(resultPath+"/Category.txt")));
        BufferedWriter gis= new BufferedWriter(new FileWriter(new File(resultPath+"/GIS.txt")));
        BufferedWriter ocsp= new BufferedWriter(new FileWriter(new File(resultPath+"/OCSP.txt")));
        BufferedWriter giop= new BufferedWriter(new FileWriter(new File(resultPath+"/GIOP.txt")));

        try {
            // These four counters are shared by the extension and phone sections, and each section
            // zeroes them before counting.
            int newCount = 0;
            int updateCount = 0;
            int deletedCount = 0;
            int allCount = 0;

            log.info("Try to load current data");
            // Both handlers are built the same way, and each is fully loaded with entireLoad
            // before any of its maps is read below.
            currentDataHandler = new DataHandler(currentPOIPath, currentPOIdate, true, true);
            currentDataHandler.entireLoad();
            log.info("Loaded current data");

            log.info("Try to load previous data");
            previousDataHandler = new DataHandler(previousPOIPath, previousPOIdate, true, true);
            previousDataHandler.entireLoad();
            log.info("Loaded previous data");

            // POIs are keyed by id in both snapshots, and the main loop matches current and
            // previous entries by that key.
            Map<String, POI> currentPOIs = currentDataHandler.getPoiMap();
            Map<String, POI> previousPOIs = previousDataHandler.getPoiMap();

            log.info("Try to check additional content condition");
            Iterator<String> keys;
            // Each Extension.Meta value names one property; its getter is found by reflection as
            // "get" plus the capitalized property name, so a meta with no matching public
            // no-argument getter throws NoSuchMethodException, which is logged once per POI.
            for(Extension.Meta meta: Extension.Meta.values()){
                // Zeroed per meta so that each AC line counts only one property.
                newCount = 0; updateCount = 0; deletedCount = 0; allCount = 0;

                // Read from the handlers again on each pass; the same maps are returned for every
                // meta.
                Map<String,Extension> currentExtensions = currentDataHandler.getExtensionMap();
                Map<String,Extension> previousExtensions = previousDataHandler.getExtensionMap();

                // Only ids in the current extension map are visited, so a POI whose whole
                // extension record is gone is not counted as a deletion here.
                for(keys = currentExtensions.keySet().iterator(); keys.hasNext(); ) {
                    String poiId = keys.next();
                    Extension extension = currentExtensions.get(poiId);
                    try {
                        if(extension!=null){
                            // The getter is looked up again for each POI and for each meta.
                            Method method = Extension.class.getMethod("get" + StringUtils.capitalize(meta.getPropertyName()));
                            if (method != null) {
                                // allCount counts only POIs with a non-null current value. A value
                                // present now but with no previous record, or with a null previous
                                // value, counts as new. Two non-null values that are not equal
                                // count as update.
                                Object current = method.invoke(extension);
                                if (current != null) {
                                    allCount++;
                                    if (previousExtensions.containsKey(poiId)) {
                                        Extension extensionPrevious = previousExtensions.get(poiId);
                                        if(extensionPrevious!=null){
                                            Method methodForPrevious = Extension.class.getMethod("get" + StringUtils.capitalize(meta.getPropertyName()));
                                            Object previous = methodForPrevious.invoke(extensionPrevious);
                                            // A previous record that exists but lacks this
                                            // property counts as new, not update.
                                            if (previous == null) {
                                                newCount++;
                                            } else {
                                                if (!current.equals(previous)) {
                                                    updateCount++;
                                                }
                                            }
                                        }
                                    } else {
                                        newCount++;
                                    }
                                } else {
                                    // A deletion needs a current record whose property is now null
                                    // and a previous record where it was non-null.
                                    if (previousExtensions.containsKey(poiId)) {
                                        Extension extensionPrevious = previousExtensions.get(poiId);
                                        if(extensionPrevious!=null){
                                            Method methodForPrevious = Extension.class.getMethod("get" + StringUtils.capitalize(meta.getPropertyName()));
                                            Object previous = methodForPrevious.invoke(extensionPrevious);
                                            if (previous != null) {
                                                deletedCount++;
                                            }
                                        }
                                    }
                                }
                            } else {
                                log.warn("Not exists method for parameter:{}:{}, poiID:{}", meta.name(), meta.getPropertyName(), poiId);
                            }
                        }
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        // Only the message is logged and the loop moves on to the next POI, so one
                        // bad getter does not stop the run.
                        log.error(e.getMessage());
                    }
                }
                // One line per meta in AC.txt. Same is derived: with all 10, new 3 and update 2,
                // the line shows same 5. Deletions sit outside that sum because they count only
                // POIs whose current value is null.
                ac.write("[AC],code:"+meta.name()+",name:"+meta.getPropertyName()+",all:"+allCount+",new:"+newCount+",same:"+(allCount-newCount-updateCount)+",update:"+updateCount+",delete:"+deletedCount+"\n");
            }

            log.info("Try to check tel condition");
            newCount = 0; updateCount = 0; deletedCount = 0; allCount = 0;
            Map<String, Tel> currentTels = currentDataHandler.getTelMap();
            Map<String, Tel> previousTels = previousDataHandler.getTelMap();

            // Phone entries are compared with Tel.equals; an id whose current value is null is
            // skipped entirely and counts toward nothing.
            for(keys = currentTels.keySet().iterator(); keys.hasNext(); ) {
                String poiId = keys.next();
                Tel currentTel = currentTels.get(poiId);
                Tel previousTel = null;
                // A previous id mapped to null is treated the same as a missing id, so its current
                // Tel counts as new.
                if(previousTels.containsKey(poiId)){
                    previousTel = previousTels.get(poiId);
                }
                if (currentTel != null) {
                    allCount++;
                    if (previousTel != null) {
                        if (!currentTel.equals(previousTel)) {
                            updateCount++;
                        }
                    } else {
                        newCount++;
                    }
                }
            }

            // Unlike the extension check, a deletion here is any id in the previous map that is
            // missing from the current map.
            for(keys = previousTels.keySet().iterator(); keys.hasNext(); ) {
                if(!currentTels.containsKey(keys.next())){
                    deletedCount++;
                }
            }
            jsonResults.setTelCntAll(allCount);
            jsonResults.setTelCntAdd(newCount);
            // Not-updated is derived as all minus new minus update, the same rule used for every
            // section.
            jsonResults.setTelCntNotUpdate(allCount-newCount-updateCount);
            jsonResults.setTelCntUpdate(updateCount);
            jsonResults.setTelCntDelete(deletedCount);
            log.info("[TelCondition],all:{},new:{},same:{},update:{},delete:{}", allCount, newCount,(allCount-newCount-updateCount),updateCount,deletedCount);

            log.info("Try to check child-parent condition");
            int newChildCount = 0;
            int updateChildCount = 0;
            int deletedChildCount = 0;
            int allChildCount = 0;

            int newParentCount = 0;
            int updateParentCount = 0;
            int deletedParentCount = 0;
            int allParentCount = 0;

            Map<String, List<Relationship>> currentChildren = currentDataHandler.getChildren();
            Map<String, List<Relationship>> currentParents = currentDataHandler.getParents();
            Map<String, List<Relationship>> previousChildren = previousDataHandler.getChildren();
            Map<String, List<Relationship>> previousParents = previousDataHandler.getParents();

            // A POI counts only if its current child list is non-empty. A missing or empty
            // previous list makes it new; otherwise the lists are compared order-insensitively by
            // isRelationshipEquals.
            for(keys = currentChildren.keySet().iterator(); keys.hasNext(); ) {
                String poiId = keys.next();
                if(CollectionUtils.isNotEmpty(currentChildren.get(poiId))) {
                    allChildCount++;
                    if (CollectionUtils.isNotEmpty(previousChildren.get(poiId))) {
                        if (!isRelationshipEquals(previousChildren.get(poiId), currentChildren.get(poiId))) {
                            updateChildCount++;
                        }
                    } else {
                        newChildCount++;
                    }
                }
            }

            // Only ids missing from the current map count as deleted; an id kept with an empty
            // list does not.
            for(keys = previousChildren.keySet().iterator(); keys.hasNext(); ) {
                String poiId = keys.next();
                if(!currentChildren.containsKey(poiId)){
                    deletedChildCount++;
                }
            }

            // Parents are counted with exactly the same rules as children, using the parent maps
            // of each snapshot.
            for(keys = currentParents.keySet().iterator(); keys.hasNext(); ) {
                String poiId = keys.next();
                if(CollectionUtils.isNotEmpty(currentParents.get(poiId))) {
                    allParentCount++;
                    if (CollectionUtils.isNotEmpty(previousParents.get(poiId))) {
                        if (!isRelationshipEquals(previousParents.get(poiId), currentParents.get(poiId))) {
                            updateParentCount++;
                        }
                    } else {
                        newParentCount++;
                    }
                }
            }

            // As with children, only ids absent from the current parent map count as deleted
            // parents.
            for(keys = previousParents.keySet().iterator(); keys.hasNext(); ) {
                String poiId = keys.next();
                if(!currentParents.containsKey(poiId)){
                    deletedParentCount++;
                }
            }
            jsonResults.setChildrenCntAll(allChildCount);
            jsonResults.setChildrenCntAdd(newChildCount);
            jsonResults.setChildrenCntNotUpdate(allChildCount-newChildCount-updateChildCount);
            jsonResults.setChildrenCntUpdate(updateChildCount);
            jsonResults.setChildrenCntDelete(deletedChildCount);

            jsonResults.setParentsCntAll(allParentCount);
            jsonResults.setParentsCntAdd(newParentCount);
            jsonResults.setParentsCntNotUpdate(allParentCount-newParentCount-updateParentCount);
            jsonResults.setParentsCntUpdate(updateParentCount);
            jsonResults.setParentsCntDelete(deletedParentCount);
            log.info("[Children],all:{},new:{},same:{},update:{},delete:{}",allChildCount,newChildCount,(allChildCount-newChildCount-updateChildCount),updateChildCount,deletedChildCount);
            log.info("[Parent],all:{},new:{},same:{},update:{},delete:{}",allParentCount,newParentCount,(allParentCount-newParentCount-updateParentCount),updateParentCount,deletedParentCount);

            int newPoiCount = 0;
            int updatePoiCount = 0;
            int deletedPoiCount = 0;
            int allPoiCount = 0;

            int newMPCount = 0;
            int updateMPCount = 0;
            int deletedMPCount = 0;
            int allMPCount = 0;

            // The tally maps are TreeMaps keyed by code. The report later walks the handler's
            // category or tag map, so a code tallied here but absent from that map is never
            // written.
            Map<String, Category> categoryMap = currentDataHandler.getCategoryMap();
            Map<String, Integer> newCategory = new TreeMap<>();
            Map<String, Integer> sameCategory = new TreeMap<>();
            Map<String, Integer> deleteCategory = new TreeMap<>();
            int notMappedCategory = 0;

            // Each of the three tag families gets its own new, same and delete tally maps plus a
            // not-mapped counter, all filled through checkTag.
            Map<String, Tag> tagMap = currentDataHandler.getGisTagMap();
            Map<String, Integer> newTagMap = new TreeMap<>();
            Map<String, Integer> sameTagMap = new TreeMap<>();
            Map<String, Integer> deleteTagMap = new TreeMap<>();
            int notMappedGisTag = 0;

            Map<String, Tag> ocspTagMap = currentDataHandler.getOcspTagMap();
            Map<String, Integer> newOcspTagMap = new TreeMap<>();
            Map<String, Integer> sameOcspTagMap = new TreeMap<>();
            Map<String, Integer> deleteOcspTagMap = new TreeMap<>();
            int notMappedOcspTag = 0;

            Map<String, Tag> giopTagMap = currentDataHandler.getGiopTagMap();
            Map<String, Integer> newGiopTagMap = new TreeMap<>();
            Map<String, Integer> sameGiopTagMap = new TreeMap<>();
            Map<String, Integer> deleteGiopTagMap = new TreeMap<>();
            int notMappedGiopTag = 0;

            int wrongLocationCount = 0;
            int wrongMultiLocationCount = 0;
            // One DAO instance serves every location lookup in the main loop.
            AddressServiceDAO addressServiceDAO = new AddressServiceDAO();

            // 좌표 기반 변경 보기
            int odb10M = 0;
            int odb50M = 0;
            int odb100M = 0;
            int odb500M = 0;
            int odb1Km = 0;
            int odbOver1Km = 0;

            // Both the center (odb) and entrance (edb) distance counters use the same half-open
            // meter buckets: under 10, 10 to 50, 50 to 100, 100 to 500, 500 to 1000, and 1000 or
            // more.
            int edb10M = 0;
            int edb50M = 0;
            int edb100M = 0;
            int edb500M = 0;
            int edb1Km = 0;
            int edbOver1Km = 0;

            // 멀티 입구 기반 변경 보기
            int multiEntOver50mCount = 0;

            // Declared once and reassigned for each POI; previousPOI is reset to null at the top
            // of every pass so that a POI new to this snapshot never sees the previous iteration's
            // match.
            POI previousPOI;
            NodeInfo nodeInfo;
            POIGSLocation loc;

            log.info("Main loop start...");
            int loopCount = 0;
            // 변경관련 Main 로직
            for(Iterator<POI> values = currentPOIs.values().iterator(); values.hasNext(); ) {
                loopCount++;
                // Progress is logged every 10,000 POIs.
                if(loopCount%10000 == 0){
                    log.info("Loop passed->{}",loopCount);
                }
                POI currentPOI = values.next();
                String poiId = currentPOI.getId();
                previousPOI = null;
                // A POI in both snapshots counts as updated when its hash keys differ and as same
                // otherwise; this comparison drives the Basic counts only.
                if(previousPOIs.containsKey(poiId)){
                    previousPOI = previousPOIs.get(poiId);
                    if(!currentPOI.getHashKey().equals(previousPOI.getHashKey())){
                        updatePoiCount++;
                    }
                }else{
                    newPoiCount++;
                }
                allPoiCount++;

                // check multi POI
                List<TMLocation> multiEntLocation = currentPOI.getMultiEntLocation();
                // The multi-entrance counts apply only to POIs whose current list is non-empty. A
                // previous POI whose list is null counts as new. A previous list that is empty but
                // non-null reaches isLocationEquals, which returns false for empty against
                // non-empty, so it counts as update.
                if (CollectionUtils.isNotEmpty(multiEntLocation)) {
                    allMPCount++;
                    if (previousPOI != null) {
                        if(previousPOI.getMultiEntLocation()!=null){
                            List<TMLocation> previousMultiEntLocation = previousPOI.getMultiEntLocation();
                            if(!isLocationEquals(previousMultiEntLocation, multiEntLocation)){
                                updateMPCount++;
                            }
                        }else{
                            newMPCount++;
                        }
                    }else{
                        newMPCount++;
                    }
                }else{
                    // Deletion is counted only for POIs present in both sets. A POI removed
                    // entirely is counted in deletedPoiCount, not here.
                    if(previousPOI != null && CollectionUtils.isNotEmpty(previousPOI.getMultiEntLocation())){
                        deletedMPCount++;
                    }
                }

                Category current;
                Category previous;
                // category
                if(categoryMap!=null){
                    if(currentPOI.getCategory()!=null && StringUtils.isNotEmpty(currentPOI.getCategory().getSubCode())){
                        current = currentPOI.getCategory();
                        // A POI new to this snapshot, or one whose previous record has no
                        // category, is tallied as new under its current sub code.
                        if(previousPOI!=null && previousPOI.getCategory()!=null){
                            previous = previousPOI.getCategory();
                            // 업데이트로 볼것? 아니면 기존값을 삭제하고 신규를 집계할것? 일단 후자로 처리
                            if(!current.getSubCode().equals(previous.getSubCode())){
                                increaseCount(newCategory,current.getSubCode());
                                increaseCount(deleteCategory,previous.getSubCode());
                            }else{
                                increaseCount(sameCategory,current.getSubCode());
                            }
                        }else{
                            increaseCount(newCategory,current.getSubCode());
                        }
                    }else{
                        // Reached when the current POI has no category or an empty sub code; such
                        // POIs add nothing to the category tallies.
                        log.info("[TRACE] notMappedCategory, refId:{}",currentPOI.getRefId());
                        notMappedCategory++;
                    }
                }
                // tag
                if(tagMap!=null){
                    // checkTag returns the new not-mapped count because the int is passed by
                    // value, while the three tally maps are changed in place. A new POI passes
                    // null as its previous tags, so all its tags count as new.
                    notMappedGisTag = checkTag(notMappedGisTag,currentPOI.getGisTags(), previousPOI != null? previousPOI.getGisTags() : null,newTagMap,sameTagMap,deleteTagMap);
                }

                if(ocspTagMap!=null){
                    notMappedOcspTag = checkTag(notMappedOcspTag,currentPOI.getOcspTags(), previousPOI != null? previousPOI.getOcspTags() : null,newOcspTagMap,sameOcspTagMap,deleteOcspTagMap);
                }

                if(giopTagMap!=null){
                    notMappedGiopTag = checkTag(notMappedGiopTag,currentPOI.getGiopTags(), previousPOI != null? previousPOI.getGiopTags() : null,newGiopTagMap,sameGiopTagMap,deleteGiopTagMap);
                }

                // check invalid Location
                if (currentPOI.getCategory()==null
                        || !hasNotValidAddressCategory.contains(currentPOI.getCategory().getSubCode())) {
                    // Reached for POIs with no category, or whose sub code is not in
                    // hasNotValidAddressCategory; only those with a non-empty house number are
                    // looked up.
                    if (StringUtils.isNotEmpty(currentPOI.getHouseNumber())) {
                        // 외부 BADM 제외
                        if (!currentPOI.getBadmId().startsWith("27290") && !currentPOI.getBadmId().startsWith("47940")) {
                            // The DAO resolves the parcel at the POI's location. No result, or a
                            // BADM code that differs from the POI's own, counts as one wrong
                            // location and is traced with both codes.
                            nodeInfo = addressServiceDAO.getLeafPnuFromParcelAddressByLocation(currentPOI.getLocation(), true);
                            if (nodeInfo == null || !StringUtils.equals(nodeInfo.getBadmCode(), currentPOI.getBadmId())) {
                                wrongLocationCount++;
                                log.info("\tTrace,POIID:{},REFID:{},BLocation:{},POIBADM:{},LBADM:{}", poiId, currentPOI.getRefId(), currentPOI.getLocation(), currentPOI.getBadmId(), nodeInfo != null ? nodeInfo.getBadmCode() : null);
                            }
                        }
                    }
                }

                // check diff B/O location
                if (currentPOI.getWgs84Location() != null) {
                    // Distances are measured only when both snapshots have a WGS84 center
                    // location, so new POIs never enter these buckets.
                    if (previousPOI != null && previousPOI.getWgs84Location() != null) {
                        double distance = GeoCommonUtil.distance(new GSLocation(currentPOI.getWgs84Location().getLon(), currentPOI.getWgs84Location().getLat()),
                                new GSLocation(previousPOI.getWgs84Location().getLon(), previousPOI.getWgs84Location().getLat()), DistanceType.m);
                        // The first bound that the distance falls under picks the bucket; 73.2 m
                        // fails the 10 and 50 checks and lands in odb100M. Every move of 50 m or
                        // more is also traced with its RefID, tagged (O).
                        if (distance < 10.0) {
                            odb10M++;
                        } else if (distance < 50.0) {
                            odb50M++;
                        } else if (distance < 100.0) {
                            odb100M++;
                            log.info("\tTrace,Distance(50-100), RefID:{} (O)",currentPOI.getRefId());
                        } else if (distance < 500.0) {
                            odb500M++;
                            log.info("\tTrace,Distance(100-500), RefID:{} (O)",currentPOI.getRefId());
                        } else if (distance < 1000.0) {
                            odb1Km++;
                            log.info("\tTrace,Distance(500-1000), RefID:{} (O)",currentPOI.getRefId());
                        } else {
                            odbOver1Km++;
                            log.info("\tTrace,Distance(1000-), RefID:{} (O)",currentPOI.getRefId());
                        }
                    }
                }

                // check diff B/O ENT location
                if (currentPOI.getWgs84EntLocation() != null) {
                    if (previousPOI != null && previousPOI.getWgs84EntLocation() != null) {
                        // Same bucketing for the entrance location, with traces tagged (E); it
                        // needs an entrance location in both snapshots.
                        double distance = GeoCommonUtil.distance(new GSLocation(currentPOI.getWgs84EntLocation().getLon(), currentPOI.getWgs84EntLocation().getLat()),
                                new GSLocation(previousPOI.getWgs84EntLocation().getLon(), previousPOI.getWgs84EntLocation().getLat()), DistanceType.m);
                        if (distance < 10.0) {
                            edb10M++;
                        } else if (distance < 50.0) {
                            edb50M++;
                        } else if (distance < 100.0) {
                            edb100M++;
                            log.info("\tTrace,Distance(50-100), RefID:{} (E)",currentPOI.getRefId());
                        } else if (distance < 500.0) {
                            edb500M++;
                            log.info("\tTrace,Distance(100-500), RefID:{} (E)",currentPOI.getRefId());
                        } else if (distance < 1000.0) {
                            edb1Km++;
                            log.info("\tTrace,Distance(500-1000), RefID:{} (E)",currentPOI.getRefId());
                        } else {
                            edbOver1Km++;
                            log.info("\tTrace,Distance(1000-), RefID:{} (E)",currentPOI.getRefId());
                        }
                    }
                }

                // check multi location
                if (CollectionUtils.isNotEmpty(currentPOI.getWgs84MultiEntLocation())) {
                    if (currentPOI.getWgs84Location() != null) {
                        // The spread is the largest center-to-entrance distance. It starts at 0,
                        // so it is never negative even when every distance is 0.
                        double maxDistance = 0.0;
                        for (Iterator<POIGSLocation> iter = currentPOI.getWgs84MultiEntLocation().iterator(); iter.hasNext(); ) {
                            loc = iter.next();
                            double distance = GeoCommonUtil.distance(new GSLocation(currentPOI.getWgs84Location().getLon(), currentPOI.getWgs84Location().getLat()),
                                    new GSLocation(loc.getLon(), loc.getLat()), DistanceType.m);
                            if(distance>maxDistance){
                                maxDistance = distance;
                            }
                        }
                        if (previousPOI != null) {
                            // The previous POI needs both a multi-entrance list and a center
                            // location; otherwise no spread is compared and nothing is counted.
                            if (CollectionUtils.isNotEmpty(previousPOI.getWgs84MultiEntLocation()) && previousPOI.getWgs84Location() != null) {
                                double maxPDistance = 0.0;
                                for (Iterator<POIGSLocation> iter = previousPOI.getWgs84MultiEntLocation().iterator(); iter.hasNext(); ) {
                                    loc = iter.next();
                                    double distance = GeoCommonUtil.distance(new GSLocation(previousPOI.getWgs84Location().getLon(), previousPOI.getWgs84Location().getLat()),
                                            new GSLocation(loc.getLon(), loc.getLat()), DistanceType.m);
                                    if(distance>maxPDistance){
                                        maxPDistance = distance;
                                    }
                                }
                                // The difference is absolute: a current spread of 120 m against a
                                // previous 60 m differs by 60 and is counted, while a difference
                                // of exactly 50 m is not.
                                if(Math.abs(maxDistance-maxPDistance)>50.0){
                                    log.info("\tTrace,Check multi location between current and previous poi,REFID:{}",currentPOI.getRefId());
                                    multiEntOver50mCount++;
                                }
                            }
                        }
                    }
                }
            }
            log.info("Main loop passed");
            // Deletions are ids in the previous snapshot with no current entry; allPoiCount never
            // includes them.
            for(Iterator<String> values = previousPOIs.keySet().iterator(); values.hasNext(); ){
                String key = values.next();
                if(!currentPOIs.containsKey(key)){
                    deletedPoiCount++;
                }
            }
            jsonResults.setDefaultCntAll(allPoiCount);
            jsonResults.setDefaultCntAdd(newPoiCount);
            // With all 1000, new 40 and update 60, not-updated is 900.
            jsonResults.setDefaultCntNotUpdate(allPoiCount-newPoiCount-updatePoiCount);
            jsonResults.setDefaultCntUpdate(updatePoiCount);
            jsonResults.setDefaultCntDelete(deletedPoiCount);

            jsonResults.setMultiCntAll(allMPCount);
            jsonResults.setMultiCntAdd(newMPCount);
            jsonResults.setMultiCntNotUpdate(allMPCount-newMPCount-updateMPCount);
            jsonResults.setMultiCntUpdate(updateMPCount);
            jsonResults.setMultiCntDelete(deletedMPCount);

            // The distance buckets and the multi-entrance and address counts are copied into the
            // JSON results as they stand after the loop.
            jsonResults.setCentralCoord10m(odb10M);
            jsonResults.setCentralCoord50m(odb50M);
            jsonResults.setCentralCoord100m(odb100M);
            jsonResults.setCentralCoord500m(odb500M);
            jsonResults.setCentralCoord1km(odb1Km);
            jsonResults.setCentralCoordOver1km(odbOver1Km);

            jsonResults.setEntCoord10m(edb10M);
            jsonResults.setEntCoord50m(edb50M);
            jsonResults.setEntCoord100m(edb100M);
            jsonResults.setEntCoord500m(edb500M);
            jsonResults.setEntCoord1km(edb1Km);
            jsonResults.setEntCoordOver1km(edbOver1Km);

            jsonResults.setMultiEnt50m(multiEntOver50mCount);
            // The address-based accuracy figure is the number of wrong locations found, not a
            // ratio.
            jsonResults.setAddressBasedAccuracy(wrongLocationCount);

            jsonResults.setNotMappedCategory(notMappedCategory);
            jsonResults.setNotMappedGisTag(notMappedGisTag);
            jsonResults.setNotMappedOcspTag(notMappedOcspTag);
            jsonResults.setNotMappedGiopTag(notMappedGiopTag);

            log.info("[Basic],all:{},new:{},same:{},update:{},delete:{}", allPoiCount,newPoiCount,(allPoiCount-newPoiCount-updatePoiCount),updatePoiCount,deletedPoiCount);
            log.info("[MultiEntryPoint],all:{},new:{},same:{},update:{},delete:{}",allMPCount,newMPCount,(allMPCount-newMPCount-updateMPCount),updateMPCount,deletedMPCount);

            log.info("[Category],Notmapped:{}",notMappedCategory);
            // One line per code in the handler's category map, including codes with no activity,
            // which show 0 through getOrDefault. A failed write is printed and the remaining lines
            // are still written.
            categoryMap.forEach((subCode,category) -> {
                log.info("[Category],Name:{}/{}/{},subCode:{},new:{},same:{},delete:{}",category.getMasterName(),category.getMiddleName(),category.getSubName(),subCode,newCategory.getOrDefault(subCode,0),sameCategory.getOrDefault(subCode,0),deleteCategory.getOrDefault(subCode,0));
                try {
                    cg.write("[Category],Name:"+category.getMasterName()+"/"+category.getMiddleName()+"/"+category.getSubName()+",subCode:"+subCode+",new:"+newCategory.getOrDefault(subCode,0)+",same:"+sameCategory.getOrDefault(subCode,0)+",delete:"+deleteCategory.getOrDefault(subCode,0)+"\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            log.info("[Invalid B/ME Location'Address],wrongLocationCount:{},wrongMultiLocationCount:{}",wrongLocationCount,wrongMultiLocationCount);
            log.info("[Stats Distance between center location],10M:{},50M:{},100M:{},500M:{},1KM:{},1KM(Over):{}",odb10M,odb50M,odb100M,odb500M,odb1Km,odbOver1Km);
            log.info("[Stats Distance between entry Location],10M:{},50M:{},100M:{},500M:{},1KM:{},1KM(Over):{}",edb10M,edb50M,edb100M,edb500M,edb1Km,edbOver1Km);
            log.info("[Stats Distance between ME Location], over 50M:{}",multiEntOver50mCount);
            log.info("[GIS Tag],Notmapped:{}",notMappedGisTag);
            // The tag map's keys are matched against the tag ids that checkTag used as tally keys,
            // so a tag counts only when its map key equals its tag id.
            tagMap.forEach((subCode,tag) -> {
                log.info("[GIS],Tag:{},code:{},new:{},same:{},delete:{}",tag.getName(),subCode,newTagMap.getOrDefault(subCode,0),sameTagMap.getOrDefault(subCode,0),deleteTagMap.getOrDefault(subCode,0));
                try {
                    gis.write("[GIS],Tag:"+tag.getName()+",code:"+subCode+",new:"+newTagMap.getOrDefault(subCode,0)+",same:"+sameTagMap.getOrDefault(subCode,0)+",delete:"+deleteTagMap.getOrDefault(subCode,0)+"\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            log.info("[OCSP Tag],Notmapped:{}",notMappedOcspTag);
            // OCSP tags are reported the same way as GIS tags, from their own map and tallies.
            ocspTagMap.forEach((subCode,tag) -> {
                log.info("[OCSP],Tag:{},code:{},new:{},same:{},delete:{}",tag.getName(),subCode,newOcspTagMap.getOrDefault(subCode,0),sameOcspTagMap.getOrDefault(subCode,0),deleteOcspTagMap.getOrDefault(subCode,0));
                try {
                    ocsp.write("[OCSP],Tag:"+tag.getName()+",code:"+subCode+",new:"+newOcspTagMap.getOrDefault(subCode,0)+",same:"+sameOcspTagMap.getOrDefault(subCode,0)+",delete:"+deleteOcspTagMap.getOrDefault(subCode,0)+"\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            log.info("[GIOP Tag],Notmapped:{}",notMappedGiopTag);
            // GIOP tags are reported the same way, into GIOP.txt.
            giopTagMap.forEach((subCode,tag) -> {
                log.info("[GIOP],Tag:{},code:{},new:{},same:{},delete:{}",tag.getName(),subCode,newGiopTagMap.getOrDefault(subCode,0),sameGiopTagMap.getOrDefault(subCode,0),deleteGiopTagMap.getOrDefault(subCode,0));
                try {
                    giop.write("[GIOP],Tag:"+tag.getName()+",code:"+subCode+",new:"+newGiopTagMap.getOrDefault(subCode,0)+",same:"+sameGiopTagMap.getOrDefault(subCode,0)+",delete:"+deleteGiopTagMap.getOrDefault(subCode,0)+"\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });

            // Local time with no zone suffix, stored as the results' date field.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Calendar c1 = Calendar.getInstance();
            String strToday = sdf.format(c1.getTime());
            jsonResults.setDate(strToday);

            // The JSON file is overwritten on each run, and the same serialized results are then
            // sent over HTTP.
            BufferedWriter bw= new BufferedWriter(new FileWriter(resultPath+"/poi_change.json"));
            bw.write(gson.toJson(jsonResults));
            bw.close();

            // The type "/results" becomes a path segment, giving baseUri + "/poicheck/results/" +
            // a yyyyMMdd date.
            _sendResults(gson.toJson(jsonResults),"/results");

        } catch (ObjectExistsException | VersionMismatchException | ClassNotFoundException e) {
            // Only the message is logged and main then returns normally; the finally still closes
            // whatever was opened.
            log.error(e.getMessage());
        } finally {
            // The handlers and the report writers are closed even when loading or counting throws.
            // A handler that failed in its constructor stays null and is skipped.
            if(currentDataHandler !=null)
                currentDataHandler.close();
            if(previousDataHandler !=null)
                previousDataHandler.close();
            ac.close();
            cg.close();
            gis.close();
            ocsp.close();
            giop.close();
        }
    }

    /**
     * Compares the two lists as sets. Both empty or null gives true, and exactly one empty gives
     * false. Otherwise each element of each list must equal some element of the other. Order and
     * duplicates are ignored: [A, A, B] against [B, A] is true. It costs one equals call per pair
     * in the worst case.
     */
    private static boolean isLocationEquals(List<? extends Location> p, List<? extends Location> c){
        if(CollectionUtils.isEmpty(p)){
            if(!CollectionUtils.isEmpty(c)){
                return false;
            }
        }else if(CollectionUtils.isEmpty(c)){
            return false;
        }else{
            boolean found;
            // The first pass finds p elements missing from c, and the second finds c elements
            // missing from p; both passes are needed, because [A] against [A, B] passes the first
            // pass alone.
            for(Location l1: p){
                found = false;
                for(Location l2: c){
                    if(l1.equals(l2)){
                        found = true;
                        break;
                    }
                }
                if(!found){
                    return false;
                }
            }
            for(Location l1: c){
                found = false;
                for(Location l2: p){
                    if(l1.equals(l2)){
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

    /**
     * Same set-style rule as isLocationEquals, applied to relationships through
     * Relationship.equals; order and repeats do not matter.
     */
    private static boolean isRelationshipEquals(List<Relationship> p, List<Relationship> c){
        if(CollectionUtils.isEmpty(p)){
            if(!CollectionUtils.isEmpty(c)){
                return false;
            }
        }else if(CollectionUtils.isEmpty(c)){
            return false;
        }else{
            boolean found;
            for(Relationship l1: p){
                found = false;
                for(Relationship l2: c){
                    if(l1.equals(l2)){
                        found = true;
                        break;
                    }
                }
                if(!found){
                    return false;
                }
            }
            for(Relationship l1: c){
                found = false;
                for(Relationship l2: p){
                    if(l1.equals(l2)){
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

    /**
     * Diffs one POI's tags and returns notMapped plus one when the current set is null or empty;
     * previous tags of such a POI are then not counted as deleted. For current {t1, t2} and
     * previous {t2, t3}, t1 is new, t2 is same and t3 is deleted. An empty previous set makes
     * every current tag new.
     */
    private static int checkTag(int notMapped, Set<Tag> current, Set<Tag> previous, Map<String , Integer> newTagMap, Map<String , Integer> sameTagMap, Map<String , Integer> deleteTagMap){
        if(CollectionUtils.isNotEmpty(current)){
            if(CollectionUtils.isNotEmpty(previous)){
                current.forEach(tag -> {
                    if(isContainTag(previous,tag)){
                        increaseCount(sameTagMap,tag.getTagId());
                    }else{
                        increaseCount(newTagMap,tag.getTagId());
                    }
                });
                // This second pass is what finds deletions: previous tags that match no current
                // tag.
                previous.forEach(tag -> {
                    if(!isContainTag(current,tag)){
                        increaseCount(deleteTagMap,tag.getTagId());
                    }
                });
            }else{
                current.forEach(tag -> {
                    increaseCount(newTagMap,tag.getTagId());
                });
            }
        }else{
            notMapped++;
        }
        return notMapped;
    }

    /**
     * Scans linearly with Tag.equals instead of Set.contains, so matching depends on equals alone;
     * a null or empty set contains nothing.
     */
    private static boolean isContainTag(Set<Tag > tags, Tag tag){
        if(tags!=null && tags.size() > 0){
            for(Tag t: tags){
                if(t.equals(tag)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing key starts from 0, so the first call stores 1 and each later call adds one.
     */
    private static void increaseCount(Map<String, Integer> countMap, String key){
        int count = 0;
        if(countMap.containsKey(key)){
            count = countMap.get(key);
        }
        count++;
        countMap.put(key,count);
    }

    /**
     * Builds its URI from the static baseUri and today's local date as yyyyMMdd, then POSTs the
     * JSON entity.
     */
    private static void _sendResults(String entity, String type) throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Calendar c1 = Calendar.getInstance();
        String strToday = sdf.format(c1.getTime());

        // A new client is created and started for each call; execute needs a started client, and
        // the finally closes it whatever the outcome.
        httpClient = HttpAsyncClients.createDefault();
        httpClient.start();
        HttpPost post = new HttpPost(baseUri+"/poicheck"+type+"/"+strToday);
        post.setHeader("Content-type", "application/json");
        StringEntity strEntity = new StringEntity(entity, ContentType.APPLICATION_JSON);
        post.setEntity(strEntity);
        try {
            Future<HttpResponse> response = httpClient.execute(post, null);
            // Waits up to 300 seconds. A non-200 status logs the entity that was sent.
            // Interruption, failure or timeout is printed and swallowed, so main does not see it.
            HttpResponse res = response.get(300, TimeUnit.SECONDS);
            int status = res.getStatusLine().getStatusCode();
            if (status != 200) {
                logger.error("Error message: entity:{}",entity);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }finally {
            httpClient.close();
        }
    }

}
