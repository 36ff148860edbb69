/*
 * Loads the dated AMPOI text exports and a ranked-keyword spreadsheet from one directory into
 * caller-supplied maps that later stages use to build POI and suggest data. Each loader opens one
 * file, skips its header line, parses each remaining line with a matching parser, and groups or
 * keys the results by id, logging progress every 10,000 lines. The constructor fills a category
 * lookup from a classpath resource, which buildPoiMap reads. buildPoiMap also needs the category
 * map from buildCategory, the tag maps from buildTagCategoryList and the point map to be filled
 * first. I/O errors are logged or printed rather than thrown, so a missing file leaves the target
 * map partly or wholly empty.
 */
package com.kt.geo.search.poi.processor.poi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.geo.search.common.elements.Attribute;
import com.kt.geo.search.common.elements.IHolder;
import com.kt.geo.search.common.util.RemoveSCWC;
import com.kt.geo.search.poi.processor.poi.category.Category;
import com.kt.geo.search.poi.processor.poi.category.CategoryParser;
import com.kt.geo.search.poi.processor.poi.category.KthCategory;
import com.kt.geo.search.poi.processor.poi.charger.Charger;
import com.kt.geo.search.poi.processor.poi.charger.ChargerParser;
import com.kt.geo.search.poi.processor.poi.popularity.Popularity;
import com.kt.geo.search.poi.processor.poi.relationship.RelationParser;
import com.kt.geo.search.poi.processor.poi.relationship.Relationship;
import com.kt.geo.search.poi.processor.poi.suggest.SPOI;
import com.kt.geo.search.poi.processor.poi.suggest.Suggest;
import com.kt.geo.search.poi.processor.poi.tag.TC;
import com.kt.geo.search.poi.processor.poi.tag.Tag;
import com.kt.geo.search.poi.processor.poi.tag.TagCategoryParser;
import com.kt.geo.search.poi.processor.poi.tag.TagParser;
import com.kt.geo.search.poi.processor.poi.tag.TagRelationship;
import com.kt.geo.search.poi.processor.poi.tag.TagRelationshipParser;
import com.kt.geo.search.poi.processor.utils.DataValidationUtil;
import com.kt.geo.search.poi.processor.utils.SuggestCons;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.clapper.util.misc.FileHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the value type of the parsed attributes buildMap groups, and V is the holder type it
 * creates for each reference id.
 */
public class MapBuilder<T, V extends IHolder> {

	private static final Logger logger = LoggerFactory.getLogger(MapBuilder.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Lookup keyed by six-character category code, filled once by the constructor and read only by
	 * buildPoiMap; codes absent here get a fixed fallback KthCategory there.
	 */
	private Map<String, KthCategory> categoryMapper = new HashMap<String, KthCategory>();

	/**
	 * Reads category_mapping.txt from the context class loader, so the resource must be on the
	 * classpath; a missing resource makes the reader fail rather than leaving the map empty.
	 */
	public MapBuilder() {
		String line = "";
		int lineCount = 0;
		CategoryParser parser = new CategoryParser();
		try (BufferedReader br = new BufferedReader(
				new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream("category_mapping.txt")))) {
			while ((line = br.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					continue;
				}
				// Splitting with splitPreserveAllTokens keeps empty fields, so column positions
				// stay fixed even when a value is blank.
				String[] atts = DataValidationUtil.getValidAttribute(StringUtils.splitPreserveAllTokens(line, "|"));
				// Fewer than eight fields aborts the whole constructor with
				// IllegalArgumentException; an IOException, by contrast, is only printed.
				if (atts.length < 8) {
					throw new IllegalArgumentException("cannot parsed category_mapping data(" + atts.length + "):" + line);
				}
				// Only rows whose fifth column is non-empty and not "#N/A" get a mapping; all
				// other rows are dropped silently.
				if (!atts[4].equals("#N/A") && StringUtils.isNotEmpty(atts[4])) {
					String code = atts[0];
					// Five-character codes get a leading zero so they match the six-character keys
					// used by POI categories, e.g. "12345" becomes "012345".
					if (code.length() == 5) {
						code = "0" + code;
					}
					// The parser receives the raw line, not the validated fields.
					categoryMapper.put(code, parser._parseForKtHCategory(line));
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds each non-header line of the change file to idSet unparsed, so duplicates collapse and
	 * the set holds whole lines; unlike most loaders, the extension is a parameter.
	 */
	public static void buildSuggestChanges(Set<String> idSet, String fileCode, String ext, String dateString,
	                                       String directoryPath) {
		BufferedReader reader = null;
		String line;
		int lineCount = 0;
		try {
			reader = new BufferedReader(
					new FileReader(directoryPath + "/AMPOI_" + fileCode + "_" + dateString + "." + ext));
			while ((line = reader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					continue;
				}
				idSet.add(line); // change data set
				if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
					logger.info("AMPOI_{} LineCount:{} passed", fileCode, lineCount);
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * directoryPath here is the full path of the popularity file itself, read as EUC-KR and split
	 * on commas.
	 */
	public static void buildPopularity(Map<String, Popularity> popularityMap, String directoryPath, boolean isDifference) {
		String line;
		int lineCount = 0;
		BufferedReader reader = null;
		try {
			File popularityFile = new File(directoryPath);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(popularityFile), Charset.forName("euc-kr")));
			while ((line = reader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					continue;
				}
				String[] splited = line.split(",");
				// Only lines with at least 16 fields are used; shorter ones are skipped. A
				// non-numeric value in columns 13 to 15 throws NumberFormatException out of the
				// method, since only IOException is caught.
				if (splited.length > 15) {
					// In difference mode, every listed id gets zero scores instead of the file's
					// values; a repeated id keeps the last line's entry.
					if (isDifference) {
						Popularity popularity = new Popularity(0.0, 0.0, 0.0);
						popularityMap.put(splited[0], popularity);
					} else {
						Popularity popularity = new Popularity(Double.parseDouble(splited[13]), Double.parseDouble(splited[14]),
								Double.parseDouble(splited[15]));
						popularityMap.put(splited[0], popularity);
					}
				}

				if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
					logger.info("category popularity LineCount:{} passed", lineCount);
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Builds one holder per reference id: attributes are first grouped by refId in a disk-backed
	 * map, then each group is injected into a fresh holder created with holderClass's no-argument
	 * constructor.
	 */
	public void buildMap(Map<String, V> map, IParser<T> parser, Class<V> holderClass, String code,
	                     String dateString, String directoryPath) {
		String line;
		int lineCount = 0;
		BufferedReader reader = null;
		Map<String, List<Attribute<T>>> attributeMap = null;
		try {
			reader = new BufferedReader(
					new FileReader(directoryPath + "/AMPOI_" + code + "_" + dateString + ".txt"));
			// The grouping map is backed by files at "db/temp", relative to the working directory,
			// so large inputs need not fit in memory.
			attributeMap = new FileHashMap<String, List<Attribute<T>>>("db/temp");
			while ((line = reader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					continue;
				}
				Attribute<T> attribute = parser._parseAttribute(line);
				// Lines for which the parser returns null are skipped.
				if (attribute != null) {
					List<Attribute<T>> list = attributeMap.get(attribute.getRefId());
					if (list == null) {
						list = new ArrayList<Attribute<T>>();
					}
					list.add(attribute);
					// The list is stored back after every add, so the map's copy stays current
					// whether or not get hands back the stored object.
					attributeMap.put(attribute.getRefId(), list);
				}

				if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
					logger.info("AMPOI_{} LineCount:{} passed", code, lineCount);
				}
			}

			// Attributes are injected in the order their lines appeared; if a holder cannot be
			// instantiated, that refId is logged and left out of the result while the rest
			// continue.
			attributeMap.forEach((k, v) -> {
				try {
					V holder = holderClass.newInstance();
					holder.setRefId(k);
					v.forEach(holder::inject);
					map.put(k, holder);
				} catch (InstantiationException | IllegalAccessException e) {
					logger.error(e.getMessage(), e);
				}
			});
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				// The disk-backed map is closed before the reader.
				if (attributeMap != null) {
					((FileHashMap<String, List<Attribute<T>>>) attributeMap).close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Fills two indexes from the AMPOI_PC file: map by fromId with the relationships as read, and
	 * reversedMap by toId with reversed copies. E.g. a line A→B adds A→B to map["A"] and the
	 * reverse of A→B to reversedMap["B"].
	 */
	public static void buildRelationship(Map<String, List<Relationship>> map,
	                                     Map<String, List<Relationship>> reversedMap, String dateString, String directoryPath) {
		BufferedReader reader = null;
		String line;
		int lineCount = 0;
		RelationParser parser = new RelationParser();
		try {
			reader = new BufferedReader(new FileReader(directoryPath + "/AMPOI_PC_" + dateString
					+ ".txt"));
			while ((line = reader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					continue;
				}
				Relationship relationship = parser._parseRelationship(line);
				if (relationship != null) {
					// Existing lists in the caller's maps are appended to, so calling this twice
					// with the same maps duplicates entries.
					List<Relationship> list = map.get(relationship.getFromId());
					if (list == null) {
						list = new ArrayList<Relationship>();
					}
					list.add(relationship);

					List<Relationship> reversedList = reversedMap.get(relationship.getToId());
					if (reversedList == null) {
						reversedList = new ArrayList<Relationship>();
					}
					reversedList.add(Relationship.getReversed(relationship));

					map.put(relationship.getFromId(), list);
					reversedMap.put(relationship.getToId(), reversedList);
				}

				if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
					logger.info("AMPOI_PC LineCount:{} passed", lineCount);
				}
			}

			if (logger.isInfoEnabled()) {
				logger.info("All loaded(Relationship), children:{}, parent:{}", map.size(), reversedMap.size());
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Groups AMPOI_TP tag relationships by refId, appending in file order; null parses are
	 * skipped.
	 */
	public static void buildTagRelationship(Map<String, List<TagRelationship>> tagRelationshipMap,
	                                        String dateString, String directoryPath) {
		BufferedReader reader = null;
		String line;
		int lineCount = 0;
		TagRelationshipParser parser = new TagRelationshipParser();
		try {
			reader = new BufferedReader(new FileReader(directoryPath + "/AMPOI_TP_" + dateString
					+ ".txt"));
			while ((line = reader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					continue;
				}
				TagRelationship relationship = parser._parse(line);
				if (relationship != null) {
					List<TagRelationship> list = tagRelationshipMap.get(relationship.getRefId());
					if (list == null) {
						list = new ArrayList<TagRelationship>();
					}
					list.add(relationship);
					tagRelationshipMap.put(relationship.getRefId(), list);
				}

				if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
					logger.info("AMPOI_TP LineCount:{} passed", lineCount);
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Indexes tags by tag id; a later line with the same id replaces the earlier one. The progress
	 * log says AMPOI_TI whatever fileCode is passed.
	 */
	public static void buildTagList(Map<String, Tag> tagMap,
	                                String fileCode, String ext, String dateString, String directoryPath) {
		BufferedReader reader = null;
		String line;
		int lineCount = 0;
		TagParser parser = new TagParser();
		try {
			reader = new BufferedReader(
					new FileReader(directoryPath + "/AMPOI_" + fileCode + "_" + dateString + "." + ext));
			while ((line = reader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					continue;
				}
				Tag tag = parser._parseTag(line);
				if (tag != null) {
					tagMap.put(tag.getTagId(), tag);
				}

				if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
					logger.info("AMPOI_TI LineCount:{} passed", lineCount);
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Maps each category id to the set of tags linked to it. tagMap must already hold the tags
	 * (e.g. from buildTagList), because each link looks its tag up there.
	 */
	public static void buildTagCategoryList(Map<String, Set<Tag>> categoryAndTagMap,
	                                        Map<String, Tag> tagMap,
	                                        String fileCode, String ext, String dateString,
	                                        String directoryPath) {
		BufferedReader reader = null;
		String line;
		int lineCount = 0;
		TagCategoryParser parser = new TagCategoryParser();
		try {
			reader = new BufferedReader(
					new FileReader(directoryPath + "/AMPOI_" + fileCode + "_" +
							dateString + "." + ext));
			while ((line = reader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					continue;
				}
				TC tc = parser._parseTag(line);
				if (tc != null) {
					// A link whose tag id is missing from tagMap is logged and skipped, so the
					// category gets no entry for it.
					if (tagMap.containsKey(tc.getTagId())) {
						Set<Tag> tagList;
						if (categoryAndTagMap.containsKey(tc.getCategoryId())) {
							tagList = categoryAndTagMap.get(tc.getCategoryId());
						} else {
							tagList = new HashSet<>();
						}
						// The stored Tag object from tagMap is added, not the parsed link, and the
						// set drops tags that are equal under Tag's own equality.
						tagList.add(tagMap.get(tc.getTagId()));
						categoryAndTagMap.put(tc.getCategoryId(), tagList);
					} else {
						logger.warn("Tag:{} does not exists on the {} file", tc.getTagId(), fileCode);
					}
				}

				if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
					logger.info("AMPOI_TI LineCount:{} passed", lineCount);
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Groups chargers from AMPOI_<fileCode> into a set per refId, so charger lines that are equal
	 * under Charger's equality are kept once.
	 */
	public static void buildChargers(Map<String, Set<Charger>> chargerMap, String fileCode, String dateString,
	                                 String directoryPath) {
		BufferedReader reader = null;
		String line;
		int lineCount = 0;
		ChargerParser parser = new ChargerParser();
		try {
			reader = new BufferedReader(
					new FileReader(
							directoryPath + "/AMPOI_"
									+ fileCode + "_" + dateString + ".txt"));
			while ((line = reader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					continue;
				}
				Charger charger = parser._parse(line);
				if (charger != null) {
					Set<Charger> chargers;
					if (chargerMap.containsKey(charger.getRefId())) {
						chargers = chargerMap.get(charger.getRefId());
					} else {
						chargers = new HashSet<Charger>();
					}
					chargers.add(charger);
					chargerMap.put(charger.getRefId(), chargers);
				}

				if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
					logger.info("AMPOI_{} LineCount:{} passed", fileCode, lineCount);
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Indexes categories by sub code; the first line for a sub code wins, and later duplicates are
	 * only logged.
	 */
	public static void buildCategory(Map<String, Category> categoryMap, String dateString, String directoryPath) {
		BufferedReader reader = null;
		String line;
		int lineCount = 0;
		CategoryParser parser = new CategoryParser();
		try {
			reader = new BufferedReader(new FileReader(directoryPath + "/AMPOI_CA_"
					+ dateString + ".txt"));
			while ((line = reader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					continue;
				}
				Category category = parser._parse(line);
				if (category != null) {
					if (!categoryMap.containsKey(category.getSubCode())) {
						categoryMap.put(category.getSubCode(), category);
					} else {
						logger.warn("Duplicated subkey:{}", category.getSubCode());
					}
				}

				if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
					logger.info("AMPOI_CA LineCount:{} passed", lineCount);
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Parses each POI line, enriches the POI from the prepared lookups, stores it by id in the
	 * file-backed map, and records in scoreMapForSuggestAggregation one preferred POI per distinct
	 * display name.
	 */
	public void buildPoiMap(FileHashMap<String, POI> map, POIParser parser, String code,
	                        Map<String, Double> pointMap,
	                        Map<String, SPOI> scoreMapForSuggestAggregation,
	                        Map<String, Category> categoryMap,
	                        Map<String, Set<Tag>> categoryAndOCSPTagMap,
	                        Map<String, Set<Tag>> categoryAndGIOPTagMap,
	                        Map<String, Set<Tag>> categoryAndGISTagMap,
	                        String dateString, String directoryPath) {
		try (BufferedReader reader = new BufferedReader(
				new FileReader(directoryPath + "/AMPOI_" + code + "_" + dateString + ".txt"))) {
			String line;
			int lineCount = 0;
			while ((line = reader.readLine()) != null) {
				lineCount++;
				if (lineCount == 1) {
					continue;
				}

				POI poi = parser._parsePoi(line);

				if (poi != null) {
					// Every POI is stamped with the date string of the file it came from.
					poi.set_poiVersion(dateString);
					// begin - removing replaceable smart tag
					if (StringUtils.startsWith(poi.getName(), "(주)") || StringUtils.endsWith(poi.getName(), "(주)")) {
						poi.setName(StringUtils.remove(poi.getName(), "(주)"));
					}
					if (StringUtils.startsWith(poi.getName(), "(유)") || StringUtils.endsWith(poi.getName(), "(유)")) {
						poi.setName(StringUtils.remove(poi.getName(), "(유)"));
					}
					// end - removing replaceable smart tag

					if (categoryMap.containsKey(poi.get_category())) {
						poi.setCategory(categoryMap.get(poi.get_category()));
						if (categoryMapper.containsKey(poi.get_category())) {
							poi.setKthCategory(categoryMapper.get(poi.get_category()));
						} else {
							// Codes absent from the constructor's mapping get the fixed "99" /
							// "99100" / "991001000" category with "기타" names.
							poi.setKthCategory(new KthCategory("99", "기타", "99100", "기타", "991001000", "기타"));
						}

						// Middle code "1506" forces the rank to 0.0, and "1403" halves it, e.g.
						// 8.0 becomes 4.0; the two codes cannot both match, so at most one of
						// these changes applies.
						if (poi.getCategory().getMiddleCode().equals("1506")) {
							poi.setRank(0.0);
						}

						if (poi.getCategory().getMiddleCode().equals("1403")) {
							poi.setRank(poi.getRank() / 2.0);
						}

						// Tag sets are looked up by the category's sub code, and the shared set
						// object from each tag map is assigned, not a copy made here.
						if (categoryAndOCSPTagMap.containsKey(poi.getCategory().getSubCode())) {
							poi.setOcspTags(categoryAndOCSPTagMap.get(poi.getCategory().getSubCode()));
						}
						if (categoryAndGIOPTagMap.containsKey(poi.getCategory().getSubCode())) {
							poi.setGiopTags(categoryAndGIOPTagMap.get(poi.getCategory().getSubCode()));
						}
						if (categoryAndGISTagMap.containsKey(poi.getCategory().getSubCode())) {
							poi.setGisTags(categoryAndGISTagMap.get(poi.getCategory().getSubCode()));
						}
					}
					// POIs whose refId is not in pointMap get a point of 0.0.
					poi.setPoint(pointMap.getOrDefault(poi.getRefId(), 0.0));
					poi.set_allTels(poi.get_allTels());
					// Entries are keyed by POI id, so a later line with the same id replaces the
					// earlier one.
					map.put(poi.getId(), poi);
				}

				if (poi != null) {
					String pName = poi.getName();

					// to get unique locations for suggest operation
					if (!StringUtils.isEmpty(poi.getBranch())) {
						pName = pName + " " + poi.getBranch();
					}

					String escapedPName = RemoveSCWC.removeSC(pName);
					if (scoreMapForSuggestAggregation.containsKey(escapedPName)) {
						SPOI spoi = scoreMapForSuggestAggregation.get(escapedPName);
						// The stored entry is replaced by this POI's point, rank and id only when
						// greaterThanThis returns true for those values; otherwise the first POI
						// seen for the key is kept.
						if (spoi.greaterThanThis(poi.getPoint(), poi.getRank())) {
							scoreMapForSuggestAggregation.put(escapedPName,
									new SPOI(poi.getPoint(), poi.getRank(), poi.getId()));
						}
					} else {
						scoreMapForSuggestAggregation.put(escapedPName,
								new SPOI(poi.getPoint(), poi.getRank(), poi.getId()));
					}
				}

				if (logger.isInfoEnabled() && lineCount % 10000 == 0) {
					logger.info("AMPOI_{} LineCount:{} passed", code, lineCount);
				}
			}
			logger.info("AMPOI_{} done", code);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Divisor for the suggest-c constant computed at the end of buildKeyword.
	 */
	private static final BigDecimal suggestN = new BigDecimal(46.55835);

	/**
	 * Reads the ranked keyword sheet into suggestMap, keyed by upper-cased lower-cased name, and
	 * returns the constants derived from it: the largest hit count, and suggest x and suggest c
	 * from the anchor row. Returns null if the file cannot be read.
	 */
	public static SuggestCons buildKeyword(Map<String, Suggest> suggestMap, String dateString, String directoryPath) {
		logger.warn("Build Keyword map");
		String name;
		FileInputStream input = null;
		Workbook workbook = null;
		SuggestCons cons = new SuggestCons();
		try {
			input = new FileInputStream(directoryPath + "/SearchDataRankList_" + dateString + ".xlsx");
			// An .xlsx sheet and an Excel 97 .xls one are both read.
			InputStream sheetInput = FileMagic.prepareToCheckMagic(input);
			workbook = FileMagic.valueOf(sheetInput) == FileMagic.OOXML ? new XSSFWorkbook(sheetInput) : new HSSFWorkbook(sheetInput);
			Sheet sheet = workbook.getSheetAt(0);

			// Physical row count excludes empty rows, while i is a row index, so with gaps in the
			// sheet the loop can stop before the last rows.
			int rows = sheet.getPhysicalNumberOfRows();
			int lineCount = 0;
			boolean found = false;
			double max = -1.0;
			BigDecimal suggestC = null;
			CellData tenThCell = null;
			for (int i = 0; i < rows; i++) {
				Row row = sheet.getRow(i);
				if (row != null) {
					// lineCount counts only existing rows, so the first existing row is skipped as
					// the header even if it is not row 0.
					lineCount++;
					if (lineCount < 2) {
						continue;
					}

					// Rows need more than two cells: cell 1 holds the keyword and cell 2 its hit
					// count.
					if (row.getPhysicalNumberOfCells() > 2) {
						name = row.getCell(1).toString();
						// A few fixed keywords are excluded and never reach the map or the
						// maximum.
						if (!name.equals("집") && !name.equals("우리집") & !name.equals("회사")
								& !name.equals("로또")) {
							String cell2 = row.getCell(2).toString();
							double hit = 0.0d;

							// Names the symbol pattern matches are skipped entirely.
							if (!Pattern.matches("[\\^\\[!@#$%&[*]\\(\\)_[+]-=\\[\\]\\{\\};':\"[|],.<>/?~`\\]+[$]].*", name)) {
								try {
									hit = Double.valueOf(cell2);
									// Row index 10 is recorded as an anchor candidate, but the
									// constants below use the anchor only once the prefix match
									// further down sets found.
									if (!found && i == 10) {
										// Suggest c calcur logic. 10th index. A constant value
										tenThCell = new CellData();
										tenThCell.hit = hit;
										tenThCell.name = name;
									}

									// The maximum is updated before the duplicate check, so a
									// duplicate keyword can still raise it.
									if (hit > max) {
										max = hit;
									}

									Suggest keyword = new Suggest(name.toLowerCase(), hit);
									if (!suggestMap.containsKey(keyword.getName().toUpperCase())) {
										// The first new keyword starting with "인천국제공항" within row
										// indexes below 20 becomes the anchor, and found stops any
										// later candidate from replacing it.
										if (!found && keyword.getName().startsWith("인천국제공항") && i < 20) {
											// suggest x define logic, suggest x = suggset-n * suggest-c,
											// use semaphore
											tenThCell = new CellData();
											tenThCell.hit = hit;
											tenThCell.name = name;
											found = true;
										}
										suggestMap.put(keyword.getName().toUpperCase(), keyword);
									} else {
										logger.warn("Duplicated suggest keyword:{}", keyword.getName());
									}
								} catch (NumberFormatException e) {
									logger.error("Wrong hit format, name:{}, hit:{}, message:{}",
											name, cell2, e.getMessage());
								}
							}
						}
					}
				}
			}

			// add deregistered poi keywords
			Set<String> words = new HashSet<String>(Arrays.asList("달구벌종합스포츠센터", "달구벌스포츠센터"));

			// These fixed keywords get hit 1.0 and are added only when the sheet did not already
			// supply them.
			for (String word : words) {
				Suggest keyword = new Suggest(word, 1.0);
				if (!suggestMap.containsKey(keyword.getName().toUpperCase())) {
					suggestMap.put(keyword.getName().toUpperCase(), keyword);
				}
			}


			// Suggest x is the anchor's hit and suggest c is that hit divided by suggestN, kept to
			// 10 decimal places with half-up rounding; e.g. a hit of 4655.835 gives suggest c
			// 100.0000000000. Without an anchor, suggest c is set to null and suggest x is left
			// unset.
			if (found && tenThCell != null) {
				suggestC = new BigDecimal(tenThCell.hit).divide(suggestN, 10, BigDecimal.ROUND_HALF_UP);
				cons.setSuggestX(tenThCell.hit);
			}
			// max starts at -1.0, so it stays unset when no row produced a hit.
			if (max > -1.0) {
				cons.setSuggestMax(max);
			}
			cons.setSuggestC(suggestC);

			return cons;
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}

		return null;
	}

	/**
	 * Name and hit count of the row chosen as the suggest anchor.
	 */
	private static class CellData {
		private String name;
		private double hit;
	}

}
