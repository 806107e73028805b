/*
 * Masks or removes card, account, key and password values in log text, then writes the line to
 * Android logcat and appends it to a per-weekday file on external storage. The public log methods
 * read the configured level from TransactionSettings and pass everything to writeLog. writeLog
 * runs the clear and mask helpers in a fixed order before it compares levels. Error, Warning and
 * Info lines also reach logcat, while Progress and Debug lines go only to the file. File output
 * needs TransactionSettings.storageGranted, and a weekday's file is recreated when it was last
 * modified on an earlier day of the month.
 */
package com.telvofen.openedgemobile.legacy.config;

import android.os.Environment;
import android.util.Log;

import com.telvofen.openedgemobile.dialog.DialogFactory;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**  
 * LogWriter Description:  This class provides methods for all classes to all debug and exception logging based on the predefined log level.
 */ 
public final class LogWriter {

	/**
	 * clearSensitiveData Description: Remove sensitive data from the log entry.
	 *  
	 * Pre-conditions:
	 * 		None 
	 * 
	 * @param str String value of the log entry
	 * @param xmlField String value of the xml tag to be cleared
	 * @param len int value of the lenght of the data to be masked.
	 * 
	 * Post-conditions:
	 * 		None 
	 * 
	 * @return a string - The string containing the log contents with the masked portion.
	 */ 
	private static String clearSensitiveData(String str, String xmlField, int len){
		
		// A null str throws inside this try and is caught, so null comes back.
		try{
			if(!str.contains(xmlField))
				return str;
			
			Log.w("LogWriter", "clearSensitiveData: " + xmlField );
			// Key-value form: everything up to and including the value is dropped, along with any
			// later mention of the field; e.g. "CardCode: 123 ok" with len 3 cuts at 10 + 3 = 13
			// and leaves " ok".
			if(str.contains(xmlField + ":")){ //handling XML/JSON
				
				// If the text is no longer than the label plus the value, nothing at all is kept.
				if(str.length() <= (xmlField + ": ").length() + len ){
					str = new String();
				}
				else
					str = str.substring(str.indexOf(xmlField + ": ") + (xmlField + ": ").length() + len).replace(xmlField, "");
			}
			// Tag form: the content and the closing tag are removed while the opening tag stays,
			// so "a<Track>xyz</Track>b" becomes "a<Track>b".
			if(str.contains("<" + xmlField + ">") && str.contains("</" + xmlField + ">")){
				str = str.substring(0, str.indexOf("<" + xmlField + ">") + ("<" + xmlField + ">").length())
						+ str.substring(str.indexOf("</" + xmlField + ">") + ("</" + xmlField + ">").length());
			}
		
			return str;
		}catch(Exception ex){
			// On any failure the string is returned in whatever state it had reached.
			Log.e("LogWriter", "clearSensitiveData: " + xmlField  );
			Log.w("LogWriter", "" + ex.getMessage() );
		}
		return str;
	}

	/**
	 * maskSensitiveData Description: Remove sensitive data from the log entry.
	 *  
	 * Pre-conditions:
	 * 		None 
	 * 
	 * @param str String value of the log entry
	 * @param xmlField String value of the xml tag to be cleared
	 * @param maskLen int value of the lenght of the data to be masked.
	 * @param displayedLen int value of the lenght of the data to be displayed.
	 * 
	 * Post-conditions:
	 * 		None 
	 * 
	 * @return a string - The string containing the log contents with the masked portion.
	 */ 
	private static String maskSensitiveData(String str, String xmlField, int maskLen, int displayedLen){

		// Unlike clearSensitiveData, null is returned before any work is done.
		if(str == null)
			return str;
		
		try{
			if(!str.contains(xmlField))
				return str;

			// Negative lengths are treated as zero, giving an empty mask or no shown characters.
			if(displayedLen < 0)
				displayedLen = 0;

			if(maskLen < 0)
				maskLen = 0;

			String mask = new String();
			for(int i =0; i<maskLen;i++)
				mask += "X";

			// Key-value form replaces the whole message with just the label and the mask,
			// discarding any other text.
			if(str.contains(xmlField + ":")){
				str = xmlField + ": " + mask;
			}

			if(str.contains("<" + xmlField + ">") && str.contains("</" + xmlField + ">")){

				int offset = displayedLen;
				// prefix ends right after the opening tag; the 2 covers the two angle brackets.
				String prefix = str.substring(0, str.indexOf("<" + xmlField + ">") + 2 + xmlField.length());
				if((str.substring(str.indexOf("<" + xmlField + ">"), str.indexOf("</" + xmlField + ">")).length() < displayedLen ))
					offset = str.indexOf("</" + xmlField + ">");
				// The mask is followed by the last offset characters before the closing tag, e.g.
				// "<AccountNumber>123456789</AccountNumber>" with mask 4 and shown 4 gives
				// "<AccountNumber>XXXX6789</AccountNumber>"; with displayedLen 0 the whole value
				// becomes the fixed-length mask.
				str = prefix + mask + str.substring(str.indexOf("</" + xmlField + ">")-offset);
			}
			return str;

		}catch(Exception ex){
			Log.e("LogWriter", "maskSensitiveData: " + xmlField );
			Log.e("LogWriter", "" + ex.getMessage() );
		}

		return str;
	}

	/**
	 * writeLog Description: Write to the log file.
	 *  
	 * Pre-conditions:
	 * 		None 
	 * 
	 * @param curName String value containing the log name
	 * @param logLevel int value of the configured log level set in the app.
	 * @param messageText String value containing the text that will be written to the log entry.
	 * @param ltype LogLevel value indicating the type of log line.
	 * @param clear Boolean value indicating if sensitive data should be removed
	 * 
	 * Post-conditions:
	 * 		None 
	 * 
	 * @return void - writes to the log file
	 */ 
	private static void writeLog(String curName, int logLevel, String messageText, LogLevel ltype, Boolean clear){
		String levelName = null;

		if(clear){	//Remove sensitive data from log	

			//Handling XML or JSON data
			messageText = clearSensitiveData(messageText, "CardCode", 3);
			// Each helper takes the previous helper's output, so a field already cut away by an
			// earlier step is no longer seen by later ones; the numbers are how many value
			// characters after the label are dropped.
			messageText = clearSensitiveData(messageText, "Track", 20);
			messageText = clearSensitiveData(messageText, "AcctNum", 16);

			//Masking sensitive data
			messageText = maskSensitiveData(messageText, "AuthKey", 32, 0);
			// Routing and account numbers keep their last four characters behind four X's; the
			// other masked fields show none.
			messageText = maskSensitiveData(messageText, "RoutingNumber", 4, 4);
			messageText = maskSensitiveData(messageText, "AccountNumber", 4, 4);
			messageText = maskSensitiveData(messageText, "Password", 8, 0);
			// The DeviceEncryptedData mask is as long as TransactionSettings.getLastResult(), or
			// empty when that is null; EncryptedData below uses getMessage() the same way.
			if(TransactionSettings.getLastResult() != null)
				messageText = maskSensitiveData(messageText, "DeviceEncryptedData", TransactionSettings.getLastResult().length(), 0);
			else
				messageText = maskSensitiveData(messageText, "DeviceEncryptedData", 0, 0);
			if(TransactionSettings.getMessage()!= null)
				messageText = maskSensitiveData(messageText, "EncryptedData", TransactionSettings.getMessage().length(), 0);
			else
				messageText = maskSensitiveData(messageText, "EncryptedData", 0, 0);
			// Image fields collapse to eight X's whatever their size.
			messageText = maskSensitiveData(messageText, "FrontImage", 8, 0);
			messageText = maskSensitiveData(messageText, "RearImage", 8, 0);
			messageText = maskSensitiveData(messageText, "SignatureImage", 8, 0);

			//Masking sensitive data in XML
			messageText = maskXmlField(messageText, "XWEBAUTHKEY");	
			// These keep the value's length by replacing each character with X, and they also
			// handle the "/Name:value /" form.
			messageText = maskXmlField(messageText, "NewPassword");
			messageText = maskXmlField(messageText, "UserID");
			messageText = maskXmlField(messageText, "NewSecurityQuestionID");
			messageText = maskXmlField(messageText, "NewSecurityAnswer");
			messageText = maskXmlField(messageText, "AUTHKEY");
			messageText = maskXmlField(messageText, "Password");
			messageText = maskXmlField(messageText, "Alias");
		}

		// A null message throws here and is caught by the calling log method; an empty one writes
		// nothing.
		if(messageText.length() > 0) {
			// A line is kept when its level number is at or below the configured one, e.g. Info
			// (3) passes at a setting of 3 but Debug (5) does not.
			if(ltype.level <= logLevel) {
				if(ltype.level == LogLevel.Error.level){
					Log.e(curName,  "" + messageText);
					levelName = LogLevel.Error.name();
				}
				if(ltype.level == LogLevel.Warning.level){
					Log.w(curName,  "" + messageText);
					levelName = LogLevel.Warning.name();
				}
				if(ltype.level == LogLevel.Info.level){
					Log.i(curName,  "" + messageText);
					levelName = LogLevel.Info.name();
				}
				// Progress and Debug are never sent to logcat; they only get a name for the file
				// line.
				if(ltype.level == LogLevel.Progress.level){
					levelName = LogLevel.Progress.name();
				}
				if(ltype.level == LogLevel.Debug.level){
					levelName = LogLevel.Debug.name();
				}

				// This check comes after the logcat output, so Error, Warning and Info lines still
				// reach logcat without storage access.
				if(!TransactionSettings.storageGranted){	//setting for write to log file
					return;
				}

				// The timestamp uses a fixed US-locale pattern with milliseconds, so file lines
				// read the same whatever the device locale.
				SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS", Locale.US);
				String formatted = df.format(Calendar.getInstance().getTime()) + " :: " + " " + levelName + " :: Class Name: " + curName + " - " + messageText + "";

				try{
					Calendar calendar = Calendar.getInstance();
					// The weekday name picks one of seven files, so each file is reused a week
					// later.
					int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
					String weekday = null;
					switch(dayOfWeek) {
					case Calendar.SUNDAY:
						weekday = "Sunday";
						break;
					case Calendar.MONDAY:
						weekday = "Monday";
						break;
					case Calendar.TUESDAY:
						weekday = "Tuesday";
						break;
					case Calendar.WEDNESDAY:
						weekday = "Wednesday";
						break;
					case Calendar.THURSDAY:
						weekday = "Thursday";
						break;
					case Calendar.FRIDAY:
						weekday = "Friday";
						break;
					case Calendar.SATURDAY:
						weekday = "Saturday";
						break;
					}

					//one log file per day of the week
					File file = new File(Environment.getExternalStorageDirectory().getPath() + "/EdgeLinkMobile/MobileAndroid_" + weekday + ".txt");

					// A failed create is only logged; the append below then tries to open the file
					// again.
					if(!file.exists()){
						try {
							file.createNewFile();
						} catch (IOException e) {
							Log.e("LogWriter", "IOException");
							Log.e("LogWriter", "" + e.getMessage());
							
						}
					}else{
						//If file exists, verify file was last modified today and if not, delete file and create new one
						Date lastModified = new Date(file.lastModified());

						//current DayOfMonth
						Calendar cal = Calendar.getInstance();
						int today = cal.get(Calendar.DAY_OF_MONTH);

						//lastModified DayOfMonth
						cal.setTime(lastModified);
						int lastModifiedDay = cal.get(Calendar.DAY_OF_MONTH);

						// Days of the month are compared: a Monday file last written on the 3rd is
						// emptied on the first write of the 10th, while a file already written
						// today is appended to.
						if(lastModifiedDay < today){
							try {
								file.delete();
								file.createNewFile();
							} catch (IOException e) {
								Log.e("LogWriter", "IOException");
								Log.e("LogWriter", "" + e.getMessage());
							}
						}
					}

					try {									
						// The file is opened in append mode and closed after every line, so each
						// call reopens it.
						BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
						writer.append(formatted);
						writer.newLine();
						writer.close();
					} catch (IOException e) {
						Log.e("LogWriter", "Error in writing to log file");
						Log.e("LogWriter", "" + e.getMessage());
					}	
				}catch(Exception ex){
					//do nothing here
				}
			}
		}
	}

	/**
	 * logError Description: Write to the log file with a severity of ERROR.
	 *  
	 * Pre-conditions:
	 * 		None 
	 * 
	 * @param className String value containing the class name
	 * @param ex Exception object representing the exception encountered.
	 * @return void - writes to the log file
	 */ 
	public static void logError(String className, Exception ex) {
		// ex must not be null; an exception without a message is logged as this fixed text, so
		// writeLog never receives null from here.
		String message = "Message empty";
		if(ex.getMessage() != null) {
			message = ex.getMessage();			
		}

		// Unlike the other log methods there is no catch here, so failures from getLogLevel or
		// writeLog reach the caller.
		int logLevel = TransactionSettings.getLogLevel();
		LogWriter.writeLog(className, logLevel, message, LogLevel.Error, true);
	}

	/**
	 * logInfo Description: Write to the log file with a severity of INFO.
	 *  
	 * Pre-conditions:
	 * 		None 
	 * 
	 * @param className String value containing the class name
	 * @param message String value containing the log text.
	 * @return void - writes to the log file
	 */ 
	public static void logInfo(String className, String message){
		try {
			int logLevel = TransactionSettings.getLogLevel();
			LogWriter.writeLog(className, logLevel, message, LogLevel.Info, true);
		} catch(Exception ex) {
			// Logger failures go straight to logcat, and only when the exception carries a
			// message; otherwise they are dropped silently.
			if(ex.getMessage() != null) {				
				Log.e("LogWriter", "Logger had an error");
				Log.e("LogWriter", "className: " + className);
				Log.e("LogWriter", "message: " + message);
				Log.e("LogWriter", "error: " + ex.getMessage());
			}
		}
	}

	/**
	 * logWithLevel Description: Write to the log file with a specified severity.
	 *  
	 * Pre-conditions:
	 * 		None 
	 * 
	 * @param className String value containing the class name
	 * @param message String value containing the log text.
	 * @param loglevel LogLevel value containing the severity of the log line.
	 * @return void - writes to the log file
	 */ 
	public static void logWithLevel(String className, String message, LogLevel loglevel) {
		try {
			// Severity comes from the caller, and the configured threshold is read again on every
			// call.
			int logLevel = TransactionSettings.getLogLevel();
			LogWriter.writeLog(className, logLevel, message, loglevel, true);
		} catch(NumberFormatException nfe) {
			// A NumberFormatException is reported as a bad log level setting, separately from
			// other failures.
			Log.e("LogWriter", "Logger had an NumberFormatException");
			Log.e("LogWriter", "className: " + className);
			Log.e("LogWriter", "message: " + message);
			Log.e("LogWriter", "error: invalid log level value");
		} catch(Exception ex) {
			if(ex.getMessage() != null) {
				Log.e("LogWriter", "Logger had an error");
				Log.e("LogWriter", "className: " + className);
				Log.e("LogWriter", "message: " + message);
				Log.e("LogWriter", "error: " + ex.getMessage());
			}
		}
	}

	/**
	 * logProgress Description: Write to the log file with a severity of PROGRESS.
	 *  
	 * Pre-conditions:
	 * 		None 
	 * 
	 * @param className String value containing the class name
	 * @param message String value containing the log text.
	 * @return void - writes to the log file
	 */ 
	public static void logProgress(String className, String message){
		try {
			int logLevel = TransactionSettings.getLogLevel();
			// Progress lines reach only the log file, never logcat.
			LogWriter.writeLog(className, logLevel, message, LogLevel.Progress, true);
		} catch(Exception ex) {
			if(ex.getMessage() != null) {
				Log.e("LogWriter", "Logger had an error");
				Log.e("LogWriter", "className: " + className);
				Log.e("LogWriter", "message: " + message);
				Log.e("LogWriter", "error: " + ex.getMessage());
			}
		}
	}

	/**
	 * logDebug Description: Write to the log file with a severity of DEBUG.
	 *  
	 * Pre-conditions:
	 * 		None 
	 * 
	 * @param className String value containing the class name
	 * @param message String value containing the log text.
	 * @return void - writes to the log file
	 */ 
	public static void logDebug(String className, String message) {
		try {
			int logLevel = TransactionSettings.getLogLevel();
			// Debug lines pass only when the configured level is 5 or higher and, like Progress,
			// reach only the file.
			LogWriter.writeLog(className, logLevel, message, LogLevel.Debug, true);
		} catch(Exception ex) {
			if(ex.getMessage() != null) {
				Log.e("LogWriter", "Logger had an error");
				Log.e("LogWriter", "className: " + className);
				Log.e("LogWriter", "message: " + message);
				Log.e("LogWriter", "error: " + ex.getMessage());
			}
		}
	}

	/**
	 * maskXmlField Description: Mask value of an xml item
	 *  
	 * Pre-conditions:
	 * 		None 
	 * 
	 * @param str String value containing log text
	 * @param item String value containing the name of the XMl item to be masked.
	 * @return a string - containing the logs text with the item data masked.
	 */ 
	private static String maskXmlField(String str, String item) {
		// The input is returned unchanged when DialogFactory.isNullOrEmpty reports either
		// argument.
		if(DialogFactory.isNullOrEmpty(str) || DialogFactory.isNullOrEmpty(item))
			return str;

		int pos = -1, count = 0, len = 0, start = 0, end = 0;
		StringBuilder sb = new StringBuilder("");

		pos = str.indexOf("<" + item + ">");
		if(pos != -1) {
			// start is the first character after the opening tag and end is the start of the first
			// closing tag, so the mask is as long as the original value.
			start = pos + "<".length() + item.length() + ">".length();
			end = str.indexOf("</" + item + ">");
			len = end - start;
			while(count < len) {
				sb.append("X");
				count++;
			}

			// The pattern allows one line break after the opening tag and one before the closing
			// tag; e.g. "<UserID>bob</UserID>" becomes "<UserID>XXX</UserID>".
			str = str.replaceAll("<" + item + ">\n?.*\n?</" + item + ">", "<" + item + ">" + sb.toString() + "</" + item + ">");
		}
		else {
			// Without the tag form, the slash form "/Name:value /" is looked for instead.
			pos = str.indexOf("/" + item + ":");
			if(pos != -1) {
				// Worked through "/UserID:bob /": pos 0, start 8, next slash 12, end 11, so three
				// X's, leaving the space before the slash out of the count.
				start = pos + item.length() + "/:".length();
				int pos2 = str.indexOf("/", pos + 1);
				end = pos2 - 1;
				len = end - start;

				while(count < len) {
					sb.append("X");
					count++;
				}

				// The lazy pattern stops at the first slash after the label and writes the mask
				// followed by a space and a slash, giving "/UserID:XXX /".
				str = str.replaceAll("/" + item + ":.*?/", "/" + item + ":" + sb.toString() + " /");
			}
		}

		return str;
	}
}
