/*
 * Counts how often each search keyword appears across a month of daily search logs and writes the
 * most frequent ones to terms.txt in the source directory. main parses the options, then starts
 * one thread per day, and each thread reads that day's success file and then its fail file through
 * loadFile. All threads add keywords into the shared results multiset. main polls until every
 * thread has ended, then writes the keywords in descending count order, keeping at most
 * resultCount of them.
 */
package com.kt.geo.search.poi.processor.utils;

import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Multisets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchRankKeywords {
	/**
	 * Thread-safe multiset shared by every loader thread; each add raises that keyword's count by
	 * one, so repeated keywords across files and days accumulate.
	 */
	private static final ConcurrentHashMultiset<String> results = ConcurrentHashMultiset.create();
	private static final Logger logger = LoggerFactory.getLogger(SearchRankKeywords.class);
	
	/**
	 * These defaults are overwritten by main once all four required options parse.
	 */
	private static int fileCount = 31;
	private static int resultCount = 100_000; 
	private static String date = "";
	private static String directoryPath = "";
	
	/**
	 * StringUtils.split merges adjacent separators and drops empty tokens, so "a||b|" yields [a,
	 * b] and the counted keyword is "b".
	 */
	private static void loadFile(String fileName) throws IOException { 		
		BufferedReader br =  new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileName)),StandardCharsets.UTF_8));
		String line;
		int lineCount = 0; 			

			while ((line = br.readLine()) != null ) { 
				lineCount++;

					// the keyword is the last '|'-separated field of the line; a line of only
					// separators, or an empty one, has none
					String[] fields = StringUtils.split(line,"|");					
					if (fields.length > 0) {
						results.add(fields[fields.length-1]);
					}
								
				if(logger.isInfoEnabled() && (lineCount % 10000 ==0)) {
					logger.info("{} LineCount:{} passed",fileName,lineCount);
				}
			}
			br.close();
	}
	
	/**
	 * Returns every line of the file in read order, unsplit, and logs progress every 10,000 lines
	 * as loadFile does.
	 */
	private static List<String> loadLines(String fileName) throws IOException { 
		BufferedReader br =  new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileName)),StandardCharsets.UTF_8));
		String line;
		List<String> tempList = new ArrayList<String>();
		int lineCount = 0;
		
		while ((line = br.readLine()) != null) {
			lineCount++;
			tempList.add(line);
			if(logger.isInfoEnabled() && (lineCount % 10000 ==0)) {
				logger.info("{} LineCount:{} passed",fileName,lineCount);
			}
		}
		
		return tempList;
	}

	public static void main(String ... args) throws InterruptedException, IOException {
		Options options = new Options();			
       
		options.addOption(Option.builder("sourceDir")
	    		 .desc("the directory path")
	             .hasArg(true)
	             .required()
	             .build());
		
		options.addOption(Option.builder("fileCount")
	    		 .desc("total file count (eg: 30 or 31)")
	             .hasArg(true)
	             .required()
	             .build());
		
		options.addOption(Option.builder("yearMonth")
	    		 .desc("date in string (eg: 1812)")
	             .hasArg(true)
	             .required()
	             .build());
		
		options.addOption(Option.builder("resultCount")
	    		 .desc("result keywords count(eg: 100000)")
	             .hasArg(true)
	             .required()
	             .build());
					
		 CommandLineParser parser = new DefaultParser();
		    try { 		    	
		        CommandLine cmd = parser.parse( options, args);
		        directoryPath = cmd.getOptionValue("sourceDir");
		        // A non-numeric value throws NumberFormatException here, which the ParseException
		        // handler below does not catch.
		        fileCount = Integer.valueOf(cmd.getOptionValue("fileCount"));
		        date = cmd.getOptionValue("yearMonth");
		        resultCount = Integer.valueOf(cmd.getOptionValue("resultCount"));
		    } catch (ParseException e) {
		        e.printStackTrace();
		        return;
		    }
		

		// terms.txt is opened and truncated before any input is read, so a run that fails later
		// still leaves it empty.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(directoryPath+"/terms.txt"), StandardCharsets.UTF_8));
		String successFilePath = "";
		String failFilePath = "";
		List<Thread> threads = new ArrayList<Thread>();
		// Days are numbered from 1 and zero-padded to two digits: with yearMonth 1812, t=0 reads
		// 181201_KTsearchSuccess.txt and 181201_KTsearchFail.txt.
		for (int t = 0; t < fileCount; t++) {
			String dayNumber = "";
			int index = (t+1);
			if(index < 10) {
				dayNumber += "0" + String.valueOf(index);
			}else {
				dayNumber += String.valueOf(index);	
			}			

			successFilePath = directoryPath +"/"+ date + dayNumber + "_KTsearchSuccess.txt";	
			failFilePath = directoryPath +"/"+ date + dayNumber + "_KTsearchFail.txt";	

			System.out.println("Thread number:" + t + "\tStart file: " + successFilePath);
			System.out.println("Thread number:" + t + "\tStart file: " + failFilePath);
			
			String finalSuccessFilePath = successFilePath;
			String finalFailFilePath = failFilePath;
			// The fail file is read only after the success file; an IOException on the success
			// file skips that day's fail file as well.
			Thread thread = new Thread(() -> {
				try {
					loadFile(finalSuccessFilePath);
					loadFile(finalFailFilePath);

				} catch (IOException e1) {
					e1.printStackTrace();
				}
			});

			thread.start();			
			threads.add(thread);
		}

		Set<Thread> doneThread = new HashSet<>();

		// A pass sleeps 2 seconds for each thread still alive, and the loop ends once every thread
		// has been recorded as finished at least once.
		do {
			for (Thread t : threads) {
				if (!t.isAlive()) {
					doneThread.add(t);
				} 
				else {
					Thread.sleep(2000);
				}
			}
		} while (doneThread.size() != threads.size());

		final AtomicInteger count = new AtomicInteger(0);
		// copyHighestCountFirst yields distinct keywords by descending count; every entry is still
		// visited, but only the first resultCount (e.g. 100000) are written.
		Multisets.copyHighestCountFirst(results).entrySet().forEach(entry -> {
			if(count.addAndGet(1) <= resultCount) {
					try {
						bw.write(entry.getElement() + "\n");
					} catch (IOException e) {
						// A failed write is reported with the keyword and its count, and the loop
						// continues with the next entry.
						System.err.println("S->"+entry.getElement()+",count->"+entry.getCount()+",message->"+e.getMessage());
					}
			}			
		});


		bw.close();
	}	
	
}
