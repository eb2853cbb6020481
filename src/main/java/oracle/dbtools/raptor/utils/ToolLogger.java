package oracle.dbtools.raptor.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.dbtools.util.Logger;

/**
 * Log File Writer.
 * Default term is System line.seperator
 * File name can be changed by setFile()
 * Term can be changed by setTerm()
 * To initilize _outs used by log writer and add characters
 * call setWriter().  This will automatically create file.
 */

public class ToolLogger {
	// File for printWriter ...
	private File _file;
	private OutputStream _outs;
	private BufferedOutputStream _bouts;
	protected OutputStreamWriter _out;
	// endline characters ...
	private String _eol;
	// Log Name
	private String _logName;
	// Tool, Process and Step Names
	private String _toolName;
	private String _processName;
	private String _stepName;
	private String _encoding = getEncoding();
	private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss");
	private StringBuilder _startTime;
	private StringBuilder _endTime;

	/**
	 * Construct a default log
	 * 
	 */
	public ToolLogger() {
	}


	/**
	 * Construct a log writing to the given writer.
	 * @param osWriter writer to log to
	 */

	public ToolLogger(OutputStreamWriter osWriter) {
		_startTime = new StringBuilder(_dateFormat.format(new Date()));
		_out = osWriter;
		setWriter();
	}

	public ToolLogger(OutputStream outputStream) {
		_startTime = new StringBuilder(_dateFormat.format(new Date()));
		_outs = outputStream;
		setWriter();
	}

	public ToolLogger(File file) {
		_startTime = new StringBuilder(_dateFormat.format(new Date()));
		_file = file;
		setWriter();
	}

	public ToolLogger(File file, String encoding) {
		_startTime = new StringBuilder(_dateFormat.format(new Date()));
		_file = file;
		_encoding = encoding;
		setWriter();
	}

	public ToolLogger(String encoding) {
		this(ToolLoggerResources.getString("TOOL"), encoding);
	}

	
	public ToolLogger(String importFileName, String encoding) {
		this(importFileName, encoding,  null);
	}

	public ToolLogger(String importFileName, String encoding, String extension) {
		this(importFileName, encoding,  extension, null);
	}

	/**
	 * Construct a log file for installs/imports/extracts.  File name is make up of:
	 * importFileName + _ + startTime + extension (.log by default)
	 * File is created in genDirPath, or in the user's home directory if none given.
	 * @param importFileName
	 */
	public ToolLogger(String importFileName, String encoding, String extension, String genDirPath) {
		String ext = (extension != null) ? extension : ".log";
		_encoding = encoding;		
		_startTime = new StringBuilder(_dateFormat.format(new Date()));
		if (genDirPath == null || genDirPath.isEmpty()) {
		    genDirPath = getUserDirectory();
		}
		if (!genDirPath.endsWith(File.separator)) {
		    genDirPath += File.separator;
		}
		_logName = genDirPath + importFileName + "_" + _startTime + ext;
		_file = new File(_logName);
		setWriter();
	}

	/**
	 * Get the start time, setting it to now if not yet set.
	 */
	public String getStartTime() {
		if (_startTime == null) {
		    _startTime = new StringBuilder(_dateFormat.format(new Date()));
		}
		return _startTime.toString();
	}

	/**
	 * Get the file writing to
	 * 
	 * @return file written to
	 */
	public File getFile() {
		return _file;
	}

	/**
	 * Set the file writing to
	 * 
	 * @param file
	 *            to write to
	 */
	public void setFile(File file) {
		_file = file;
	}

	/**
	 * Create a file writer for file
	 */
	public void setWriter() {
		OutputStream opened = null;
		try {
			if (_out == null) {
			    if (_outs == null) {
			        _outs = opened = new FileOutputStream(_file.getPath());
			    }
			    _bouts = new BufferedOutputStream(_outs);
			    _out = new OutputStreamWriter(_bouts, _encoding);  
			}  
			setTerm();
		} catch (java.io.IOException io) {
			if (opened != null) {
				try {
					opened.close();
				} catch (IOException e) {
					Logger.warn(ToolLogger.class, e);
				}
				_outs = null;
				_bouts = null;
			}
			if (_file != null) {
				String msg1 = ToolLoggerResources.getString("LOG_FILE_CREATION_ERROR");
				String msg2 = _file.getPath();
				error(io, msg1,  msg2);
			} else {
				String msg1 = ToolLoggerResources.getString("LOG_FILE_CREATION_ERROR");
				String msg2 = "ExtractLog";
				error(io, msg1,  msg2);
			}
		}
	}

	/**
	 * Get the writer writing to
	 * 
	 * @return writer
	 */
	public OutputStreamWriter getWriter() {
		return _out;
	}

	/**
	 * 
	 * Get Log Name
	 * 
	 * @return String Log Name
	 */
	public String getLogName() {
		return _logName;
	}

	/**
	 * Returns the platform's default line separator string.
	 * 
	 * @return String Returns "line.separator"
	 */
	public String getDefaultTerm() {
		return System.getProperty("line.separator");
	}

	/**
	 * Returns the OS file system's default encoding.
	 * 
	 * @return String Returns "file.encoding"
	 */
	public String getEncoding() {
		return System.getProperty("file.encoding");
	}

	/**
	 * Returns the user's home directory.
	 * 
	 * @return String Returns "user.home"
	 */
	public String getUserDirectory() {
		return System.getProperty("user.home");
	}

	
	/**
	 * Log a msg to the output file.
	 * @param text to output
	 */
	public void log(String text) {
		log(text, false);
	}

	/**
	 * Log the text to this log.
	 * @param text to display.
	 */
	public void log(String text, boolean forceDisplay) {
		try {
			if (_out != null) {
				_out.write(text + ((text.endsWith(getTerm())) ? "" : getTerm()));
			}
		} catch (IOException e) {
			Logger.warn(ToolLogger.class, e);
		}
	}

	/**
	 * Log the label  to this log without a trailing line termination char
	 *
	 * @param text to display.
	 */
	public void logLabel(String text) {
		logLabel(text, false);
	}
	
	
	/**
	 * Log the label  to this log without a trailing line termination char
	 * @param text to display.
	 */
	public void logLabel(String text, boolean forceDisplay) {
		try {
			if (_out != null) {
				_out.write(text);
			}
		} catch (IOException e) {
			Logger.warn(ToolLogger.class, e);
		}
	}

    /**
	 * Log the tool name to this log.
	 * @param text to display.
	 */
	public void logToolStart(String text) {
		_toolName = text;
		log(getTerm());
		log(ToolLoggerResources.format("LOG_TOOL_START", text, _startTime));
	}

	/**
	 * Log the tool name and end time to this log.
	 */
	public void logToolEnd() {
		_endTime = new StringBuilder(_dateFormat.format(new Date()));
		log(ToolLoggerResources.format("LOG_TOOL_END", _toolName, _endTime));	 
	}
	
	/**
	 * Log the process name i.e. App Reposritory Maint..
	 * @param text to display.
	 */
	public void logProcessStart(String text) {
		_processName = text;
		log(ToolLoggerResources.getString("LOG_SEPARATOR"));
		log(ToolLoggerResources.format("LOG_PROCESS_START", text));
	}

	/**
	 * Log the process name to this log.
	 */
	public void logProcessEnd() {
		log(ToolLoggerResources.format("LOG_PROCESS_END", _processName));
		log(ToolLoggerResources.getString("LOG_SEPARATOR"));
	}

    /**
	 * Log the Step Name i.e. Extract or Import
	 * @param text to display.
	 */
	public void logStepStart(String text) {
		_stepName = text;
		log(ToolLoggerResources.getString("LOG_SEPARATOR"));
		log(ToolLoggerResources.format("LOG_STEP_START", text));
	}
	
	/**
	 * Log the StepName name to this log.
	 */
	public void logStepEnd() {
		log(ToolLoggerResources.format("LOG_STEP_END", _stepName));
		log(ToolLoggerResources.getString("LOG_SEPARATOR"));
	}
	
	/**
	 * Log the Elapsed Time to this log.
	 * @param start in millis seconds
	 */
	public void logElapsedTime(long start) {
		log(ToolLoggerResources.format("TIMINGELAPSED", getElapsedTime(start)));
	}
	
	/**
	 * Log the total Elapsed Time to this log.
	 * @param start in millis seconds
	 */
	public void logElapsedTotalTime(long start) {
		log(ToolLoggerResources.format("TIMINGELAPSEDTOTAL", getElapsedTime(start)));
	}
	
	/**
	 * Log the error message with Log Header info.
	 * @param text error message text
	 */
	public void logError(String text) {
		log(ToolLoggerResources.format("LOG_ERROR", text), true);
	}
	
	/**
	 * Log the exception text.
	 * @param t exception to log
	 */
	public void logException(Throwable t) {
		if (t != null) {
			String text = getExceptionText(t);
			log(ToolLoggerResources.format("EXCEPTION", text));
		}
	}

	protected String getExceptionText(Throwable t) {
		String text = t.getLocalizedMessage();
		if (t.getCause() != null) {
			text = t.getCause().toString();
		}
		if (text == null) {
			text = String.valueOf(t);
		}
		return text;
	}


            /**
     * Log a href to this log
     * 
     * @param url
     *            url to log
     */
    public void logHref(URL url) {
        if (_out != null) {
            // write the hyper link here.
            log(url.toExternalForm());
        }
    }

	/**
	 * Flush text to log ...
	 */
	public void flushLog() {
		try {
			if (_out != null) {
				_out.flush();
			}  
		} catch (IOException e) {
			Logger.warn(ToolLogger.class, e);
		}
	}

    /**
     * Method denoting that this logger is to be finished writing to, this can be overridden to highlight to an implementor
     * that Objects
     * derived for this class should run finished methods on thier children.
     */
    public void finished() {
        closeLog();
    }

	
	/**
	 * Close writer...
	 */
	public void closeLog() {
		try {
			if (_out != null) {
				_out.flush();
				_out.close();
				_out = null;
			}
		    _outs = null;
		    _bouts = null;
		} catch (IOException e) {
			Logger.warn(ToolLogger.class, e);
		}
	}

	/**
	 * See if any text has been written to this file.
	 * @return true if file has been written to, false otherwise
	 */
	public boolean isFileUsed() {
		return (_file != null
			&& _file.exists() && _file.length() > 0);
	}

	/**
	 * Delete's the file if it is empty, usual used when file should only have contents if processing errors have occurred..
	 */
	public void deleteEmptyFile() {
		if (_file != null) {
			if (_file.exists() && _file.length() == 0) {
				_file.delete();
			}
		}
	}

	/**
	 * 
     * set the end line char(s)
     * -- system default by default if none set ...
	 */
	public void setTerm() {
		if (_eol == null) {
		    _eol = getDefaultTerm();
		}
	}

	/**
	 * Get the character(s) terminating lines in log file.
	 * @return string lines are termnated with.
	 */
	public String getTerm() {
		return _eol;
	}

	/**
	 * Set the character(s) terminating lines in log file.
	 * @param eol string of end line char(s) used by this log
	 */
	public void setTerm(String eol) {
		_eol = eol;
	}

	public URL getURL() {
		try {
			if (_file == null) {
				return null;
			} else {
				return _file.toURI().toURL();
			}
		} catch (Exception e) {
			Logger.warn(ToolLogger.class, e);
			return null;
		}
	}

	// ********* Static Methods *********** 
	/**
	 * Get the system temporary directory.
	 * @return string file name to tempoary directory.
	 */
	public static String getTempDir() throws IOException {
		File tempFile = java.io.File.createTempFile("pref", "suf");
		String dirPath = tempFile.getParentFile().getPath();
		tempFile.delete();
		return dirPath;
	}
	
	
	/**
	 * @param start in millis seconds
	 * @return elaspsed time format string as hh:mm:ss.nnn
	 */
	public static String getElapsedTime(long start) {
		long stop = System.currentTimeMillis();
		long totalMilliseconds = stop - start;
		long remainderMilliseconds = totalMilliseconds % 1000;
		long totalSeconds = totalMilliseconds / 1000;
		long remainderSeconds = totalSeconds % 60;
		long totalMinutes = totalSeconds / 60; 
		long remainderMinutes = totalMinutes % 60;
		long totalHoures = totalMinutes / 60;
		
		return leadingZeroIfLessThanTen(totalHoures) + ":" + leadingZeroIfLessThanTen(remainderMinutes) + ":" + 
		   leadingZeroIfLessThanTen(remainderSeconds) + "." + leadingTwoZerosIfLessThanTen(remainderMilliseconds);
	}
	
	private static String leadingZeroIfLessThanTen(long in) {
		String prepend = "";
		if (in < 10) {
			prepend = "0";
		}
		return prepend + in;
	}

	private static String leadingTwoZerosIfLessThanTen(long in) {
		String prepend = "";
		if (in < 100) {
			prepend = "0";
		}
		if (in < 10) {
			prepend = "00";
		}
		return prepend + in;
	}

	
    /**
     * Display only an error message.
     * 
     * @parem Exception with cause
     * 
     */
    public void error(Exception e) {
    	Logger.warn(ToolLogger.class, e);
    }
    
    /**
     * Display only an error message.
     * 
     * @param msg message
     * 
     */
    public void error(String msg) {
    	Logger.warn(ToolLogger.class, msg);
    }

    /**
     * Display an error message and an exception message.
     * 
     * @parem msg1 Message 1
     * @param msg2
     *            Message 2
     */
    public void error(Exception e, String msg1, String msg2) {
		if (e != null) {
			Logger.warn(ToolLogger.class, e);
		}
		if (msg1 != null) {
			Logger.warn(ToolLogger.class, msg1);
		}
		if (msg2 != null) {
			Logger.warn(ToolLogger.class, msg2);
		}		
    }
}
