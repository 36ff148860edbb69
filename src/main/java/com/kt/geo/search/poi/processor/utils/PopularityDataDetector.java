package com.kt.geo.search.poi.processor.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.Table;
import tech.tablesaw.api.StringColumn;

/**
 *  POI 인기도 정보 감지 프로그램 (Detector)
 *
 *  1. 무결성 검증 (Md5.checksum 과 md5 연산결과 비교)
 *  2. 이전 날짜 Data 와 해당일 Data 비교 연산
 *  3. 압축
 *  4. Push
 */
public class PopularityDataDetector {

	private static final Logger logger = LoggerFactory.getLogger(PopularityDataDetector.class);
	public static String BASE_DATAFILES_PATH = "/app_data/synchronizer/popularity/";
	
	public static final String BASE_GIT_URI = "https://gitlab.corp.example/gis_search/popularity-data.git";
	public static final String GIT_ACCOUNT = "<GIT_ACCOUNT>";
	public static final String GIT_PASSWORD = "<GIT_PASSWORD>";
	
	/**
	 * This uses Instant.now rather than todayMs, so it does not depend on field initialisation
	 * order. At startup it is the calendar day after launch in the system zone.
	 */
	public static String nextDay = getSpecificPlusDate(1);
	public static long todayMs = System.currentTimeMillis();

	public static String today = null;
	public static String dirPath = null;

	public static void main(String[] args) throws IOException, InterruptedException, GitAPIException, URISyntaxException, ExecutionException {
		Options options = new Options();
		options.addOption(Option.builder("fileDir").desc("absolute path of a popularity file").hasArg(true).required().build());
		options.addOption(Option.builder("useApply").desc("Whether to apply popularity data").build());
		options.addOption(Option.builder("useGit").desc("Whether to use git").build());

		CommandLineParser parser = new DefaultParser();

		boolean useApply = false;
		boolean useGit = false;
		
		try {
			CommandLine cmd = parser.parse(options, args);
			String inputFileDir = cmd.getOptionValue("fileDir");
			
			if(cmd.hasOption("useApply")) {
				logger.info("Use Apply Popularity Data");
				useApply = true;
			}
			
			if(cmd.hasOption("useGit")) {
				logger.info("Use Git");
				useGit = true;
			}
			
            if (inputFileDir == null) {
                return;
            }

            if (Files.notExists(Paths.get(inputFileDir))) {
                logger.error("입력받은 경로가 존재하지 않습니다. - " + inputFileDir);
                return;
            }

            if (!inputFileDir.endsWith("/")) {
                inputFileDir += "/";
            }
            
            // Dates are appended directly to this path, which is why a trailing "/" is added
            // above.
            BASE_DATAFILES_PATH = inputFileDir;
			
		} catch (ParseException e) {
			// On a parse error the default BASE_DATAFILES_PATH stays in effect and the detection
			// loop still starts.
			e.printStackTrace();
			logger.error("입력 에러");
		}

		logger.info("========== Run Detector ==========");
		today = getCurrentDayWithFormat(todayMs);

		while (true) {
			logger.info("Start Detection");
			
			todayMs = System.currentTimeMillis();
			// today advances only when the formatted clock reaches nextDay. renewNextDayAndGet
			// then returns the old nextDay and repoints dirPath at that day's folder.
			today = getCurrentDayWithFormat(todayMs).equals(nextDay) ? renewNextDayAndGet() : today;
			// dirPath is derived from today only on the first pass. After that only
			// renewNextDayAndGet changes it.
			dirPath = dirPath == null ? BASE_DATAFILES_PATH + today : dirPath;

			logger.info("Today - " + today);
			logger.info("Tomorrow - " + nextDay);

			// 인기도 파일이 전송되었는지 확인
			if (!hasTransmittedFiles()) {
				logger.warn("인기도 파일이 전송되지 않았습니다. (By Data Analysis Squad)");
				Thread.sleep(1000 * 60);
				continue;
			}

			if (!compareMD5Hash()) {
				Thread.sleep(1000 * 100);
				continue;
			}

			// 이전일 분석 데이터와 해당일 분석 데이터 차집합 (difference.csv) 생성
			createLostData();

			// 데이터 압축
			boolean isSuccessCompress = false;
			// There are up to three back-to-back attempts. If all fail, the day is skipped until
			// midnight.
			for(int i = 0; i < 3; i++) {
				isSuccessCompress = compressData();
				if(isSuccessCompress) break;
			}

			if(!isSuccessCompress) {
				waitUntilMidNight();
				continue;
			}

			// The hour is the part after the colon in "yyyyMMdd:HH", so "yyyyMMdd:07" gives 7. Any
			// hour from 06 onward skips apply and push and waits for the next day.
			if(Integer.parseInt(getCurrentDayHourWithFormat(todayMs).split(":")[1]) > 5) {
				logger.info("A.M 5:59 이후 작업은 Skip 합니다.");
				waitUntilMidNight();
				continue;
			}
			
			if(useApply) {
				ApplyPoiPopularity.applyPopularity(BASE_DATAFILES_PATH, today , "place_m", false, dirPath,false);
			}
			
			// Push 성공시 00시 이후 대기 (0시 ~ 6시 사이에만 작업 진행)
			if(!useGit) {
				waitUntilMidNight();
				continue;
			}
			
			// Push 는 최대 3회 시도
			for(int turn = 0 ; turn < 3; turn++) {
				if(isSuccessPushToRemote()) break;
				Thread.sleep(1000 * 100);
			}

			// Mid Night 대기
			waitUntilMidNight();
		}
	}

	private static boolean compressData() {
		try {
			ZipParameters zipParameters = new ZipParameters();
			// The archive is created inside the same folder that addFolder packs.
			ZipFile zipFile = new ZipFile(dirPath + "/" + today + ".zip");
			zipFile.addFolder(new File(dirPath), zipParameters);
		} catch (ZipException e) {
			logger.error("압축에 실패 했습니다.");
			logger.error(String.valueOf(e.getCause()));
			logger.error(e.getMessage());
			
			return false;
		}
		
		logger.info("압축 성공");
		return true;
	}
	
	/**
	 *  00시 이후로 대기, Sleep 모드와 Wake 모드를 반복한다.
	 */
	private static void waitUntilMidNight() throws InterruptedException {
		logger.info("프로세스 멈춤 시작");
		
		while (true) {
			logger.info("Waiting... Today = " + today + " / Tomorrow = " + nextDay);

			todayMs = System.currentTimeMillis();

			if(getCurrentDayWithFormat(todayMs).equals(nextDay)) {
				today = renewNextDayAndGet();
				logger.info("프로세스 멈춤 종료");
				return;
			}
			
			// The day change is polled every 10 minutes, so it is noticed up to 10 minutes late.
			Thread.sleep(1000 * 60 * 10);
		}
	}

	public static String renewNextDayAndGet() {
		logger.info("날짜 재설정");
		
		String oldNextDay = nextDay;

		// 상태 갱신
		todayMs = System.currentTimeMillis();
		nextDay = getSpecificPlusDate(1);

		// dirPath must keep the form BASE_DATAFILES_PATH + date, because the push adds
		// "today/today.zip" relative to the repository root.
		dirPath = BASE_DATAFILES_PATH + oldNextDay;

		return oldNextDay;
	}

	/**
	 *  1. git add  (압축파일 gitlab repository 에 Push)
	 *  2. git commit -m ...
	 *  3. git pull
	 *  4. git push
	 */
	public static boolean isSuccessPushToRemote() {

        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        try (Repository repository = builder.setGitDir(new File(BASE_DATAFILES_PATH + ".git"))
					.readEnvironment() // Inherit configs from environment variables (i.e. $GIT_DIR, $GIT_WORK_TREE)
					.findGitDir() // Scan up the current path to find a .git directory (if one exists)
					.setup()
					.build();
			Git git = new Git(repository)) {

			// This pattern matches the zip written by compressData only while dirPath equals
			// BASE_DATAFILES_PATH + today and the repository root is BASE_DATAFILES_PATH.
			git.add().addFilepattern(today + "/" + today + ".zip").call();
			git.commit().setMessage("Add " + getCurrentDayWithFormat(todayMs) + " - PopularityData").call();

			PullResult pullResult = git.pull().setCredentialsProvider(new UsernamePasswordCredentialsProvider(GIT_ACCOUNT, GIT_PASSWORD)).call();

			if(!pullResult.isSuccessful()) {
				logger.error("원격 레파지토리 PULL 실패 했습니다.");
				return false;
			}

            logger.info("원격 레파지토리 PULL 성공했습니다.");
            
            PushCommand pushCommand = git.push();
            // A forced push lets the remote branch be replaced even when it is not a fast-forward
            // of the local one.
            pushCommand.setForce(true);
            pushCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(GIT_ACCOUNT, GIT_PASSWORD)).call();

        } catch (Exception e) {
			logger.error(e.getMessage());
            logger.error("원격 레파지토리 PUSH 실패했습니다.");
            logger.error("원인 - " + e.getCause());
            return false;
		}

		logger.info("원격 레파지토리 PUSH 성공했습니다.");
		return true;
	}

	public static boolean isSuccessPullFromRemote(String fileDir) {

		FileRepositoryBuilder builder = new FileRepositoryBuilder();
		try (Repository repository = builder.setGitDir(new File(fileDir + "/.git"))
					.readEnvironment() // Inherit configs from environment variables (i.e. $GIT_DIR, $GIT_WORK_TREE)
					.findGitDir() // Scan up the current path to find a .git directory (if one exists)
					.setup()
					.build();
			Git git = new Git(repository)) {
			
			PullResult pullResult = git.pull().setCredentialsProvider(new UsernamePasswordCredentialsProvider(GIT_ACCOUNT, GIT_PASSWORD)).call();
			
			// This is true only when the pull reports success. Exceptions and unsuccessful pulls
			// both return false.
			if(pullResult.isSuccessful()) {
				logger.info("원격 레파지토리 PULL 성공했습니다.");
				return true;
			}

        }
		catch (Exception e) {
            logger.error("원격 레파지토리 PULL 실패했습니다.");
            return false;
        }
		
        logger.error("원격 레파지토리 PULL 실패했습니다.");
        return false;
	}

	public static void createLostData() throws IOException {
		Table table = getDifferenceSetData();

		if(table == null) {
			logger.warn("데이터 비교분 생성에 실패했습니다.");
			return;
		}

		// difference.csv is written into the day folder before compression, so the zip includes
		// it.
		table.write().csv(dirPath + "/difference.csv");
		logger.info("데이터 비교분 생성 성공");
	}

	public static Table getDifferenceSetData() throws IOException {
		String latestDataPath = findLatestData();

		// null 일 경우 최종 데이터가 없는 것이므로, 비교분은 아무 의미 없다. 따라서 Null 로 반환
		if (latestDataPath == null) return null;

		logger.info("Latest CSV 발견 - " + latestDataPath);
		// The current CSV is located by the calendar date of todayMs.
		String currentDataPath = findFileByTypeInNew(".csv", getCurrentDayWithFormat(todayMs));
		
		if(currentDataPath== null) return null;
		
		return compareData(latestDataPath, currentDataPath);
	}

	/**
	 *  이전 날짜의 데이터와 해당일의 데이터 차집합을 구하여, 해당일 데이터에 없는 Latest Data set 을 반환
	 */
	public static Table compareData(String latestDataPath, String currentDataPath) {
		Table latestTable = null;
		
		try {
			latestTable = Table.read().csv(latestDataPath);
			Table currentDataTable = Table.read().csv(currentDataPath);

			// ID Field 로 Inner Join 했을 경우 Latest Data Set 과 Current Date Set 의 교집합
			Table joinTable = latestTable.joinOn("id").inner(true, currentDataTable);
			StringColumn joinIdColumn = joinTable.column("id").asStringColumn();
			StringColumn latestIdColumn = latestTable.column("id").asStringColumn();

			// latest Table Set 에서 join Table Set 에 포함되는 것을 제거하여, 두개의 차집합 Set 을 얻음.
			latestTable = latestTable.where(latestIdColumn.isNotIn(joinIdColumn.asSet()));

		} catch (Exception e) {
			logger.warn("데이터 비교중에 에러가 발생하였습니다.");
			return null;
		}

		return latestTable;
	}


	/**
	 *  가장 마지막 Data 를 가져오기 위한 메소드, 최근 30일 중 done 파일이 있는 가장 최근 날짜의 CSV 경로를 반환함.
	 */
	public static String findLatestData() throws IOException {		
		int duration = 0;

		// Days 1 to 30 back are checked, nearest first, so today's own folder is never a
		// candidate. A missing day folder makes Files.walk throw, which is logged and skipped.
		while (duration != 30) {
			duration++;

			String detectionPath = BASE_DATAFILES_PATH + getSpecificMinusDate(duration);
			logger.info("탐지 경로 = " + detectionPath);

			Path dataPath = null;

			try(Stream<Path> walk = Files.walk(Paths.get(detectionPath))) {
				// Any path in the day's tree whose name ends in "done" counts as the marker.
				dataPath = walk.filter(path -> path.toString().endsWith("done"))
						.findFirst()
						.orElse(null);
			} 
			catch (Exception e) {
				logger.warn("없는 경로 입니다. - " + detectionPath);
			}

			if (dataPath != null) {
				// Names ending in "<date>.csv" only, so the day's own difference.csv is not taken.
				return findFileByTypeInNew(getSpecificMinusDate(duration) + ".csv", getSpecificMinusDate(duration));
			}


		}

		logger.warn("done 파일을 찾을 수 없습니다.");
		return null;
	}

	/**
	 *  오늘 날짜 기준 dateInterval 의 수만큼의 날짜를 반환한다 (Minus)
	 */
	public static String getSpecificMinusDate(int dateInterval) {
		// This counts back from todayMs in the system zone. Example: todayMs on the 10th with
		// dateInterval 3 gives the 7th in yyyyMMdd.
		Instant calDate = Instant.ofEpochMilli(todayMs).minus(dateInterval, ChronoUnit.DAYS);
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.systemDefault());
		return formatter.format(calDate);
	}

	/**
	 *  오늘 날짜 기준 dateInterval 의 수만큼의 날짜를 반환한다 (Plus)
	 */
	public static String getSpecificPlusDate(int dateInterval) {
		Instant now = Instant.now();
		Instant calDate = now.plus(dateInterval, ChronoUnit.DAYS);

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.systemDefault());
		return formatter.format(calDate);
	}

	/**
	 *  밀리타임(millisecond)를 받아서, yyyyMMdd 포멧의 String을 반환
	 */
	public static String getCurrentDayWithFormat(long todayMs) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		return simpleDateFormat.format(todayMs);
	}

	/**
	 *  밀리타임(millisecond)를 받아서, yyyyMMdd:HH 포멧의 String을 반환
	 */
	public static String getCurrentDayHourWithFormat(long todayMs) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd:HH");
		return simpleDateFormat.format(todayMs);
	}

	/**
	 *  인기도 파일 전송 확인
	 *
	 *  Data directory 에 .csv 와 .checksum 이 있는지 확인
	 */
	public static boolean hasTransmittedFiles() throws IOException {
		Path targetPath = Paths.get(dirPath);
		List<String> checkList = new ArrayList<>();

		if(Files.notExists(targetPath)){
			logger.warn("존재하지 않는 경로입니다. - " + dirPath);
			// createDirectory creates only the last level, so the parent BASE_DATAFILES_PATH must
			// already exist. The folder is created so the next poll can walk it.
			Files.createDirectory(targetPath);
			return false;
		}

		Files.walk(targetPath)
				.filter(file -> Files.exists(file))
				.peek(path -> logger.info("file or dir list \"" + path + "\"."))
				.forEach(path -> {
					if(path.toString().endsWith(".csv")) checkList.add("-");
					if(path.toString().endsWith(".checksum")) checkList.add("-");
				});

		// This is true only for exactly one .csv plus one .checksum anywhere under the folder. A
		// second .csv, such as difference.csv, makes the count 3 and returns false.
		return checkList.size() == 2;
	}

	/**
	 *  무결성 검증, 해당 일자 CSV 파일과 Checksum 파일 간의 무결성 검증을 수행한다.
	 */
	public static boolean compareMD5Hash() throws IOException {
		// Each turn looks up and re-reads both files with no pause between turns.
		for(int turn = 0; turn < 5; turn++) {
			String hashedData = hashData(findFileByTypeInNew(".csv", today));
			String checksumData = getMd5Checksum(findFileByTypeInNew(".checksum", today));

			// md5Hex yields lowercase hex, and the checksum file's lines are joined without the
			// final newline. The file must therefore hold just that hex string, with at most a
			// trailing line break.
			if(hashedData.equals(checksumData)) {
				logger.info("무결성 검증 성공");
				return true;
			}
			else if(turn == 4) {
				logger.error("무결성 검증에 실패했습니다.");
				return false;
			}
		}
		
		logger.error("무결성 검증에 실패했습니다.");
		return false;
	}

	public static String getMd5Checksum(String checksumPath) throws IOException {
		String checksum = null;

		try (InputStream inputStream = Files.newInputStream(Paths.get(checksumPath))) {
			checksum = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
					.lines()
					.collect(Collectors.joining("\n"));
		}

		return checksum;
	}

	public static String hashData(String dataPath) throws IOException {
		String md5Hex = null;

		try (InputStream is = Files.newInputStream(Paths.get(dataPath))) {
			md5Hex = DigestUtils.md5Hex(is);
		}

		return md5Hex;
	}

	public static String findFileByTypeInNew(String fileType, String date) throws IOException {
		Path dataPath = null;
		
		// Files.walk throws if the date folder is missing. null is returned only when the folder
		// exists but has no matching file.
		try(Stream<Path> walk = Files.walk(Paths.get(BASE_DATAFILES_PATH + date))) {
			dataPath = walk.filter(path -> path.toString().endsWith(fileType))
				.findFirst()
				.orElse(null);
		}
		
		if(dataPath == null) {
			logger.error("경로를 찾지 못했습니다. (Method : findFileByTypeInNew)");
			return null;
		}

		return dataPath.toString();
	}
	
	
}
