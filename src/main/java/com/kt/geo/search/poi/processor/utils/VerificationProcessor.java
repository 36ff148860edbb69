/*
 * Watches a directory tree for trigger files and starts Java child processes in response, using a
 * pid file in the jar directory to track the one running child. main parses the options into
 * static fields, registerDir recursively registers each directory with a WatchService and records
 * folder names shaped like yyyyMMdd, and startListening then loops over watch keys. A created file
 * named check, landmark, parse, send or parseAndSend calls processKill and launches command
 * strings through startCommands and processStarter. Deleting check, parse, send or parseAndSend
 * from processPath calls processKill. The static process, keyPathMap, dateSet and processPath
 * fields carry state between these calls.
 */
package com.kt.geo.search.poi.processor.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerificationProcessor {
	private static final Logger logger = LoggerFactory.getLogger(VerificationProcessor.class);
	private static String watchPath = "./";
	private static String jarPath = "./";
	private static String esuri = "./";
	/**
	 * Heap size in megabytes, used for both -Xmx and -Xms; this default applies only when -msize
	 * is not given.
	 */
	private static String msize = "13288";
	/**
	 * Lets relative event contexts be resolved against the directory their key was registered for;
	 * startListening exits once this map is empty.
	 */
	private static Map<WatchKey,Path> keyPathMap = new HashMap<>();
	/**
	 * Date-shaped folder names seen during registration; entries are never removed, so deleted
	 * folders still count toward the check trigger.
	 */
	private static Set<String> dateSet = new HashSet<>();
	private static Process process = null;
	private static ProcessBuilder pb = null;
	private static String previousFolder = "";
	/**
	 * Folder whose trigger started the current work; delete events are compared against it to
	 * decide on cancelling.
	 */
	private static String processPath = "";
	/**
	 * Guards the pid file: loadFile reads under the read lock and processStarter creates it under
	 * the write lock.
	 */
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private static Lock readLock = lock.readLock();
    private static Lock writeLock = lock.writeLock();
    
    /**
     * Returns the file's first line, "" when the file is missing or unreadable, and null when the
     * file is empty, since readLine returns null at end of stream.
     */
    private static String loadFile(String fileName) {
		File file = new File(fileName);
		String line = "";
		if(file.exists()) {
			file.setReadable(true, true);
			if(file.canRead()) {
				readLock.lock();
		        try(BufferedReader br = new BufferedReader(new FileReader(file))){
		        	line = br.readLine();
				} catch (IOException e) {
					logger.info("File read error: {}",e);
				} finally {
					readLock.unlock();
				}
			}
		}
		return line;
	}
	
    /**
     * Non-directories and symbolic links return at once, so the recursion below stops at plain
     * files. The folder name is the last "/" segment. The pattern accepts years 19xx or 20xx,
     * months 01 to 12 and days 01 to 31 without checking month length.
     */
    private static void registerDir(Path path, WatchService watchService) throws IOException{
        if(!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)){
            return;
        }
        logger.info("registering: " + path);
        WatchKey key = path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
        keyPathMap.put(key, path);
        
        String filePath = path.toString();
        String pathList[] = filePath.split("/");
        String currentFolder = pathList[pathList.length-1];
        Pattern p = Pattern.compile("^(19|20)\\d{2}(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[0-1])$");
        Matcher m = p.matcher(currentFolder);
        if(m.matches()) {
        	dateSet.add(currentFolder);
        }
        
        // Every child entry is passed down; subdirectories are registered in turn, so new nested
        // folders are covered too.
        for(File f : path.toFile().listFiles()){
            registerDir(f.toPath(), watchService);
        }
    }
    
    /**
     * Closes the child's three streams before destroy and clears the shared field. An IOException
     * on one close skips the remaining closes, but destroy still runs.
     */
    private static void destroyProcess() {
    	if(process==null) {
    		return;
    	}
    	InputStream stdout = process.getInputStream();
		InputStream stderr = process.getErrorStream();
		OutputStream stdin = process.getOutputStream();
		try {
			if(stdout!=null) {
				stdout.close();
			}
			if(stderr!=null) {
				stderr.close();
			}
			if(stdin!=null) {
				stdin.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		process.destroy();
		process = null;
    }
    
    /**
     * Destroys the tracked process only when the pid file exists and is deleted, returning true;
     * otherwise it returns false and leaves the process running.
     */
    private static boolean processKill() {
    	File pidFile = new File(jarPath+"/pid");
    	if(pidFile.exists()) {
    		if(pidFile.delete()) {
    			logger.info("Pid file is deleted.");
    			destroyProcess();
    			return true;
    		}else {
    			logger.info("pid file is not deleted.");
    		}
    	}else {
    		logger.info("Pid file not exists.");
    	}
    	
		return false;
    }
    
    /**
     * Requires at least two tokens and a first token containing "java" as a substring.
     */
    private static boolean commandValidator(List<String> params) {
    	if(params.size()<2) {
    		return false;
    	}else if(params.get(0).contains("java")){
			return true;
		}else {
			return false;
		}
    }
    
    /**
     * Runs only when the passed process is null and the list is non-empty. With several commands
     * only the first has wait set: count is 0 on the first pass, and later passes set it false.
     * For check, PoiChecker therefore runs to completion before ChangeChecker starts, and
     * ChangeChecker is not waited for. A single command is never waited for.
     */
    private static void startCommands(Process process,List<String> params) throws InterruptedException, IllegalAccessException {
		boolean wait = false;
		if(process == null && CollectionUtils.isNotEmpty(params)) {
			if(params.size()>1) {
				wait = true;
			}
			int count = 0;
			for(String param:params) {
				if(count>0) {
					wait = false;
				}
				// Splits on single whitespace characters, so arguments cannot contain spaces and
				// repeated spaces yield empty tokens.
				List<String> jarParams = Arrays.asList(param.split("\\s"));
				if(CollectionUtils.isNotEmpty(jarParams)) {
					boolean isValid = commandValidator(jarParams);
					if(isValid) {
						pb = new ProcessBuilder(jarParams);
						processStarter(pb,wait);
					}
				}
				count++;
			}
		}
    }
    
    /**
     * Child output goes to this process's console. If a pid file exists but cannot be deleted,
     * nothing is started. For the second check command, the pid file left by the first makes
     * processKill delete it and destroy the already finished first process before starting.
     */
    private static void processStarter(ProcessBuilder pb,boolean wait) throws InterruptedException, IllegalAccessException {
		pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		boolean isKilled = false;
		File pidFile = new File(jarPath+"/pid");
		if(pidFile.exists()) {
			isKilled = processKill();
		}else {
			isKilled = true;
		}
		
		if(isKilled) {
			pb.directory(new File(jarPath));
			int pid=-1;
			try {
				logger.info("Start process.");
				process = pb.start();
				// PID 값을 받는 방법
				try {
				      // Reads the private pid field of the platform process class by reflection.
				      // If the field is absent, pid stays -1 and the new process is destroyed
				      // below.
				      Field f = process.getClass().getDeclaredField("pid");
				      f.setAccessible(true);
				      pid = (Integer) f.get(process);
				 } catch (NoSuchFieldException e) {
				      e.printStackTrace();				     
				 } 
				if(pid!=-1 && process.isAlive()) {
	    			try {	    				
	    				writeLock.lock();	    				
	    				// The pid is written only when the file is newly created; an existing file
	    				// is left as it is.
	    				if(pidFile.createNewFile()) {
	    					FileWriter fw = new FileWriter(pidFile);
		    				fw.write(String.valueOf(pid));
		    				fw.close();	    					
	    				}
	    			}catch(IOException e) {
	    				logger.info("File write error: {}",e);	    				
	    			}finally {
	    				writeLock.unlock();
	    			}
	    		
					if(wait) {
				    	// Non-zero exit values are not logged.
				    	int exitValue = process.waitFor();
				    	if(exitValue == 0) {
				    		logger.info("Process complete.");
				    	}
					}
				}else {
					destroyProcess();
				}
			}catch(IOException e) {
				e.printStackTrace();
				logger.info("Process command error: {}",pb.command());
			}
		}
    }
    
    /**
     * Blocks on take for each key. Only create and delete events are handled, so modifications are
     * ignored.
     */
    @SuppressWarnings("unchecked")
	private static void startListening(WatchService watchService) throws Exception {
    	  do{
              WatchKey queuedKey = watchService.take();
              for(WatchEvent<?> watchEvent : queuedKey.pollEvents()){
                  if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                	  WatchEvent<Path> ev = (WatchEvent<Path>) watchEvent;
                      Path path = ev.context();
                      Path parentPath = keyPathMap.get(queuedKey);
                      // The event context is relative, so it is resolved against the registered
                      // directory. currentFolder is then the name of the folder holding the new
                      // entry.
                      path = parentPath.resolve(path);
                      String fileName = path.getFileName().toString();
                      String filePath = path.getParent().toString();
                      String pathList[] = filePath.split("/");
                      String currentFolder = pathList[pathList.length-1];
                      logger.info("Create file: "+filePath+"/"+fileName);
                      // Registers the new entry if it is a directory, so new date folders are
                      // watched and added to dateSet.
                      registerDir(path,watchService);
                      List<String> params = new ArrayList<String>();
                      // Folders with whitespace are refused because startCommands splits command
                      // lines on whitespace.
                      if(Pattern.compile("\\s").matcher(currentFolder).find()) {
                    	  logger.info("Folder name contains whitespace, skipped: "+currentFolder);
                      }else if(fileName.equals("check")) {
                    	  processKill();
                    	  // Needs two or more date folders. Sorting yyyyMMdd strings orders them
                    	  // by date, so the second-to-last is the next-most-recent name. This may
                    	  // not be the folder before currentFolder if the trigger is not in the
                    	  // latest one.
                    	  if(dateSet.size()>1) {
                    		  List<String> sortedDates = new ArrayList<String>(dateSet);
                    		  Collections.sort(sortedDates);
                    		  previousFolder = sortedDates.get(sortedDates.size()-2);
                    		  params.add("java -Djava.io.tmpdir="+jarPath+"/tmp -cp "+ jarPath + "/poi-processor-0.0.1-jar-with-dependencies.jar com.kt.geo.search.poi.processor.utils.PoiChecker -sourceDir "+ watchPath + "/" + currentFolder + " -date "+ currentFolder+" -ruleDir "+ jarPath + " -esuri "+esuri);
                    		  params.add("java -Djava.io.tmpdir="+jarPath+"/tmp -Xmx"+msize+"m -Xms"+msize+"m -XX:+UseG1GC -cp " + jarPath + "/poi-processor-0.0.1-jar-with-dependencies.jar com.kt.geo.search.poi.processor.utils.ChangeChecker -currentPOIPath "+watchPath+"/"+currentFolder+" -currentPOIdate "+currentFolder+" -previousPOIPath "+watchPath+"/"+previousFolder+" -previousPOIdate "+previousFolder+" -esuri "+ esuri);
                    		  startCommands(process,params);
                    		  processPath = parentPath.toString();
                    	  }
                      }else if(fileName.equals("landmark")) {
                    	  processKill();
                    	  params.add("java -Djava.io.tmpdir="+jarPath+"/tmp -cp "+ jarPath + "/poi-processor-0.0.1-jar-with-dependencies.jar com.kt.geo.search.poi.processor.utils.MakeLandMarkPOIs "+currentFolder+"_m");
                    	  startCommands(process,params);
                    	  // processPath is built by string concatenation, so delete events match
                    	  // it only when the folder sits directly under watchPath and the path
                    	  // text is identical.
                    	  processPath = watchPath+"/"+currentFolder;
                      }else if(fileName.equals("parse") || fileName.equals("send") || fileName.equals("parseAndSend")) {
                    	  processKill();
                    	  // The trailing flag is built from the trigger name, so a file named send
                    	  // adds -send.
                    	  params.add("java -Djava.io.tmpdir="+jarPath+"/tmp -Xmx"+msize+"m -Xms"+msize+"m -XX:+UseG1GC -jar "+ jarPath + "/poi-processor-0.0.1-jar-with-dependencies.jar -date "+currentFolder+" -esuri "+esuri+ "/ -sourceDirectory " + watchPath + "/" + currentFolder+" -disableApplyAlias -disableCreateOneTouchPOI -" + fileName);
                    	  startCommands(process,params);
                    	  processPath = watchPath+"/"+currentFolder;
                      }
                  } else if(watchEvent.kind()==StandardWatchEventKinds.ENTRY_DELETE) {
                	  WatchEvent<Path> ev = (WatchEvent<Path>) watchEvent;
                      Path path = ev.context();
                      String fileName = path.getFileName().toString();
                      Path parentPath = keyPathMap.get(queuedKey);
                      if(parentPath!=null) {
                    	  logger.info("Delete file: "+parentPath+"/"+fileName);
                    	  if(parentPath.toString().equals(processPath)) {
                    		  if(fileName.equals("check") || fileName.equals("parse") || fileName.equals("send") || fileName.equals("parseAndSend")) {
                    			  logger.info("Canceled "+fileName+" process");
                    			  processKill();
                    		  }
                    	  }
                      }else {
                    	  logger.info("Delete file: "+fileName);
                      }
                  }
              }
              // A false reset means the directory is no longer watchable, so its key is dropped.
              if(!queuedKey.reset()){
            	  keyPathMap.remove(queuedKey);
              }
          }while (!keyPathMap.isEmpty());
    }
    
   
    /**
     * Puts the SMTP host, port 25 and auth flag into the JVM-wide system properties, so they
     * persist for the whole process. It then sends one fixed text message through the default
     * Session; later calls reuse the first default session and its authenticator.
     */
    public void mailSender() throws AddressException, MessagingException{
	    // 서버 설정 정보
	    String host = "smtp.mail.example";
	    int port = 25;
	   
	    final String username = "<USERNAME>";
	    final String password = "<PASSWORD>";
	   
	    // 메일 정보
	    String recipient = "sender@mail.example";
	    String subject = "메일테스트";
	    String body = "홍길동님으로 부터 메일을 받았습니다.";
	   
	    // 프로퍼티 정보
	    Properties props = System.getProperties();
	    props.put("mail.smtp.host", host);
	    props.put("mail.smtp.port", port);
	    props.put("mail.smtp.auth", "true");
	   
	    Session session = Session.getDefaultInstance(props, new Authenticator() {
	        String un = "<USERNAME>";
	        String pw = "<PASSWORD>";
	        protected PasswordAuthentication getPasswordAuthentication() {
	            return new PasswordAuthentication(un, pw);
	        }
	    });
	    session.setDebug(true); //for debug
	   
	    Message mimeMessage = new MimeMessage(session);
	    mimeMessage.setFrom(new InternetAddress("sender@mail.example"));
	    mimeMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
	    mimeMessage.setSubject(subject);
	    mimeMessage.setText(body);
	    Transport.send(mimeMessage);
	   
	 }
	

	/**
	 * All options except msize are required. A ParseException only prints a stack trace and main
	 * returns without watching. Otherwise startListening blocks until every watch key has become
	 * invalid.
	 */
	public static void main(String... args) throws Exception {
		Options options = new Options();
        options.addOption(Option.builder("watchDir")
				.desc("the directory path to watch")
				.hasArg(true)
				.required()
				.build());
		options.addOption(Option.builder("jarDir")
				.desc("the directory path")
				.hasArg(true)
				.required()
				.build());
		options.addOption(Option.builder("esuri")
				.desc("elasticsearch uri")
				.hasArg(true)
				.required()
				.build());
		options.addOption(Option.builder("msize")
				.desc("memory size to use")
				.hasArg(true)
				.build());
		CommandLineParser parser = new DefaultParser();
		CommandLine cmd;
		try {
			cmd = parser.parse(options, args);	
			watchPath = cmd.getOptionValue("watchDir");
		    jarPath = cmd.getOptionValue("jarDir");
		    esuri = cmd.getOptionValue("esuri");
		    if(cmd.hasOption("msize")) {
		    	msize = cmd.getOptionValue("msize");
		    }
		    WatchService watchService = FileSystems.getDefault().newWatchService();
		    registerDir(Paths.get(watchPath),watchService);	   
		    startListening(watchService);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	  
	}
}
