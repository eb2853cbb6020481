/*
 * Builds four static tables of column-name hints, each mapping a word to a HintType: exact names,
 * prefixes, postfixes and substrings. Other code reads them through the static getters. The
 * constructor resets all four tables, then walks the folder named by the WORD_FILES_FOLDER system
 * property or environment variable and loads each file ending in .prefix, .postfix, .equels or
 * .contains as a properties file, where the extension chooses the target table. If the exact-name
 * table is still empty after that, built-in English lists are added. Because the tables are
 * static, each new instance replaces what earlier instances loaded, and the getters return null
 * until the first instance is built.
 */
package oracle.schema.analysis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import oracle.schema.analysis.log.AnalysisLogger;

public class WordLists {

    /**
     * Key looked up first as a JVM system property and then as an environment variable, by
     * getPropOrEnv.
     */
    private static final String ENV_WORD_FILES_FOLDER = "WORD_FILES_FOLDER";

    /**
     * Shared by every instance and every caller of the getters; null until the first constructor
     * call runs initWordLists, which swaps in fresh empty collections.
     */
    private static HashMap<String,HintType> namesVocabularyHash = null;
    private static ArrayList<HintPair> namesPrefixList = null;
    private static ArrayList<HintPair> namesPostfixList = null;
    private static ArrayList<HintPair> namesContainsList = null;

    /**
     * The suffix test is case-insensitive, so "Sales.PREFIX" passes, while "sales.prefix.bak" and
     * a name with no extension fail.
     */
    private boolean hasLegalExtention(String s) {
        String name = s.toLowerCase();
        if (name.endsWith(".prefix") || name.endsWith(".postfix") || name.endsWith(".equels") || name.endsWith(".contains")) {
            return true;
        } else {
          return false;
        }
    }
    
    /**
     * A system property wins over an environment variable of the same name; when neither is set
     * this returns null, which loadWordFilesLists treats as no folder configured.
     */
    private String getPropOrEnv(String name) {
      String val = System.getProperty(name);
      val = (val != null) ? val : System.getenv(name);
      return val;
    }

  /**
   * word lists constructor. initialize the word lists from the word files of the folder
   * WORD_FILES_FOLDER and use english word lists as fallback when they are empty
   */
  public WordLists() {
        // Must run before any loading, because the load methods add to these collections and would
        // hit null fields on first construction; it also drops whatever an earlier instance
        // loaded.
        initWordLists();
        loadWordFilesLists(getPropOrEnv(ENV_WORD_FILES_FOLDER));
        // Only the exact-name table decides the fallback. A folder holding only .prefix or
        // .postfix files still triggers it, and the built-in entries are then appended after the
        // entries read from those files.
        if (namesVocabularyHash.isEmpty()) loadWordFixedLists();
  }
    
  /**
   * initialize word lists
   */
  private void initWordLists() {
    namesVocabularyHash = new HashMap<String,HintType>();
    namesPrefixList = new ArrayList<HintPair>();
    namesPostfixList = new ArrayList<HintPair>();
    namesContainsList = new ArrayList<HintPair>();
  }
    
    /**
     * load word filenames and init the word's lists from them
     * @param directoryName folder with word files
     */
    public void loadWordFilesLists(String directoryName) {
        // A null folder name means nothing is loaded here; the caller's empty check then brings in
        // the built-in lists.
        if (directoryName == null) return;
        File directory = new File(directoryName);
        // listFiles returns null when the path does not exist, is not a directory or cannot be
        // read; that case is logged and skipped rather than thrown.
        File[] fList = directory.listFiles();
        if (fList != null) {
            for (File file : fList) {
                // Stays empty if the canonical path cannot be resolved, so hasLegalExtention
                // rejects such a file. A directory is still descended into, because that branch
                // does not look at the name.
                String name = "";
                try {
                    name = file.getCanonicalPath().toLowerCase();
                } catch (IOException e) {
                    AnalysisLogger.logError(e.getMessage());
                }
                if (file.isFile() && hasLegalExtention(name)) {
                    loadWordFileLists(file);
                } else if (file.isDirectory()) {
                    // Subfolders are scanned recursively, so word files at any depth under the
                    // configured folder are loaded, in the order listFiles returns them.
                    loadWordFilesLists(file.getAbsolutePath());
                }
            }
        } else {
          AnalysisLogger.log("No files in:" + directory + " - ignored ");
        }
    }
    
    /**
     * open word file and update global word lists
     * @param file word file
     */
    private void loadWordFileLists(File file) {
        Properties properties =  new Properties();
        InputStream input = null;
        try {
            // A file that cannot be opened is logged and skipped; the remaining files are still
            // loaded.
            input = new FileInputStream(file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            AnalysisLogger.logError(e.getMessage());
            return;
        }
        try {
            try {
                // Reads the properties format through a UTF-8 reader, so keys and values are
                // decoded as UTF-8 rather than the ISO-8859-1 that Properties.load uses for a raw
                // InputStream. On a read error the error is logged and the table update below
                // still runs with whatever properties holds.
                properties.load(new InputStreamReader(input, Charset.forName("UTF-8")));
            } catch (IOException e) {
                AnalysisLogger.logError(e.getMessage());
            }
            addFileWordListsToVocabularyLists(properties, file);
        } finally {
            try {
                properties = null;
                // Closing the underlying FileInputStream releases the file handle; the
                // InputStreamReader wrapped around it is not closed separately.
                input.close();
            } catch (IOException e) {
                AnalysisLogger.logError(e.getMessage());
            }
        }
        
    }
    
    /**
     * update global name to hint arrays 
     * @param properties properties loaded from the word file
     * @param file file name to find legality and type
     */
    private void addFileWordListsToVocabularyLists(Properties properties, File file) {
        // Properties is a Hashtable, so keys come out in hash order, not file order. The order of
        // entries a single file adds to the prefix, postfix and contains lists therefore does not
        // follow the lines of the file.
        Enumeration enuKeys = properties.keys();
        String name = "";
        try {
            // The extension is checked again here on the unlowered canonical path;
            // hasLegalExtention lowercases internally, so mixed-case extensions still pass.
            name = file.getCanonicalPath();
        } catch (IOException e) {
            AnalysisLogger.logError(e.getMessage());
        }
        if (!hasLegalExtention(name)) {
            AnalysisLogger.log("File " + name + " ignore - unknown extention");
            return;
        }
        // Example: "/words/Finance.Prefix" has its last dot before "Prefix", so ext becomes
        // "prefix" and the file's entries go to the prefix list.
        int idx = name.lastIndexOf(".");
        String ext = name.substring(idx + 1).toLowerCase();
        while (enuKeys.hasMoreElements()) {
            String key = (String) enuKeys.nextElement();
            // For the three list kinds, the raw value string is handed to the HintPair
            // constructor. For .equels files it is converted with HintPair.stringToType and put in
            // the hash, so a key repeated in a later .equels file replaces the earlier type. The
            // same key in list files is kept each time.
            String value = properties.getProperty(key); 
            if (ext.equals("prefix")) {
                namesPrefixList.add(new HintPair(key, value));
            } else if (ext.equals("postfix")) {
                namesPostfixList.add(new HintPair(key, value));
            } else if (ext.equals("equels")) {
                namesVocabularyHash.put(key, HintPair.stringToType(value));
            } else if (ext.equals("contains")) {
                namesContainsList.add(new HintPair(key, value));
            }
        }
    }

    
    /**
     * load array lists with word hints and related transformation type from dictionary
     */
    private void loadWordFixedLists() {
        // Runs only when no exact-name entries came from word files, which is also the case when
        // no folder is configured.
        AnalysisLogger.log("No word files found, fallback to prefixed english word lists");
        loadNamesVocabularyList();
        loadNamesPrefixList();
        loadNamesPostfixList();
        loadNamesContainsList();
    }

    /**
     * Each getter returns the stored collection itself, not a copy, so changes a caller makes are
     * seen by every other caller. A reference taken before a new instance is constructed keeps
     * pointing at the old collection.
     */
    public static HashMap<String, HintType> getNamesVocabularyHash() {
      return namesVocabularyHash;
  }

  public static ArrayList<HintPair> getNamesPrefixList() {
      return namesPrefixList;
  }

  public static ArrayList<HintPair> getNamesPostfixList() {
      return namesPostfixList;
  }

  public static ArrayList<HintPair> getNamesContainsList() {
      return namesContainsList;
  }

  /**
   * Populate names vocabulary hash with whole names and their hint types
   */
  private void loadNamesVocabularyList() {
      // Keys are all lowercase, and several names appear in both a space and an underscore
      // spelling ("row id" and "row_wid", "first name" and "first_name").
      namesVocabularyHash.put("date",HintType.TIME); //time
      namesVocabularyHash.put("year",HintType.TIME); //time
      namesVocabularyHash.put("month",HintType.TIME); //time
      namesVocabularyHash.put("day",HintType.TIME); //time
      namesVocabularyHash.put("quarter",HintType.TIME);
      namesVocabularyHash.put("qtr",HintType.TIME);
      namesVocabularyHash.put("qter",HintType.TIME);
      namesVocabularyHash.put("id",HintType.BASE); //base
      namesVocabularyHash.put("parent_id",HintType.PARENT); //parent_id
      namesVocabularyHash.put("row id",HintType.BASE); //base
      namesVocabularyHash.put("row_wid",HintType.BASE); //base
      namesVocabularyHash.put("revenue",HintType.MEASURE);
      namesVocabularyHash.put("count",HintType.MEASURE);
      namesVocabularyHash.put("cost",HintType.MEASURE);
      namesVocabularyHash.put("quantity",HintType.MEASURE);
      namesVocabularyHash.put("sum",HintType.MEASURE); //measure
      namesVocabularyHash.put("sale",HintType.MEASURE); //measure
      namesVocabularyHash.put("sales",HintType.MEASURE); //measure
      namesVocabularyHash.put("units",HintType.MEASURE); //measure
      namesVocabularyHash.put("cogs",HintType.MEASURE); //measure
      namesVocabularyHash.put("budget",HintType.MEASURE); //measure
      namesVocabularyHash.put("expenses",HintType.MEASURE); //measure
      namesVocabularyHash.put("income",HintType.MEASURE); //measure
      namesVocabularyHash.put("profit",HintType.MEASURE); //measure
      namesVocabularyHash.put("price",HintType.MEASURE); //measure
      // "quantity" was already put above with the same type; HashMap.put just overwrites it, so
      // the map size is unchanged.
      namesVocabularyHash.put("quantity",HintType.MEASURE); //measure
      namesVocabularyHash.put("measure",HintType.MEASURE); //measure
      namesVocabularyHash.put("measures",HintType.MEASURE); //measure
      namesVocabularyHash.put("category",HintType.DIMENSION); //dimension
      namesVocabularyHash.put("status",HintType.DIMENSION); //dimension
      namesVocabularyHash.put("code",HintType.DIMENSION); //dimension
      namesVocabularyHash.put("priority",HintType.DIMENSION); //dimension
      namesVocabularyHash.put("type",HintType.DIMENSION); //dimension
      namesVocabularyHash.put("order number",HintType.DIMENSION); //dimension
      namesVocabularyHash.put("order #",HintType.DIMENSION); //dimension
      namesVocabularyHash.put("order no",HintType.DIMENSION); //dimension
      namesVocabularyHash.put("longitude",HintType.DIMENSION); //location
      namesVocabularyHash.put("latitude",HintType.DIMENSION); //location
      namesVocabularyHash.put("mbr",HintType.BASE); //base
      namesVocabularyHash.put("top",HintType.DIMENSION); //dimension
      namesVocabularyHash.put("first name",HintType.ATTRIBUTE); //attribute
      namesVocabularyHash.put("last name",HintType.ATTRIBUTE); //attribute
      namesVocabularyHash.put("first_name",HintType.ATTRIBUTE); //attribute
      namesVocabularyHash.put("last_name",HintType.ATTRIBUTE); //attribute
    }

  /*
   * Populate name prefixes and their hint types
   */
  private void loadNamesPrefixList() {
      // The separator is part of the stored text: "date " and "avg " end in a space and "avg_"
      // ends in an underscore, while "days", "category" and "measure" have no separator at all.
      namesPrefixList.add(new HintPair("date ",HintType.TIME)); //time
      namesPrefixList.add(new HintPair("day ",HintType.TIME)); //time
      namesPrefixList.add(new HintPair("year ",HintType.TIME)); //time
      namesPrefixList.add(new HintPair("month ",HintType.TIME)); //time
      // These entries map to MEASURE, while "day " above maps to TIME. The two differ only by the
      // trailing space versus the plural "s".
      namesPrefixList.add(new HintPair("days",HintType.MEASURE)); //time measure
      namesPrefixList.add(new HintPair("years",HintType.MEASURE)); //time measure
      namesPrefixList.add(new HintPair("months",HintType.MEASURE)); //time measure
      namesPrefixList.add(new HintPair("category",HintType.DIMENSION)); //dimension
      namesPrefixList.add(new HintPair("avg ",HintType.MEASURE)); //measure
      namesPrefixList.add(new HintPair("sum ",HintType.MEASURE)); //measure
      namesPrefixList.add(new HintPair("min ",HintType.MEASURE)); //measure
      namesPrefixList.add(new HintPair("max ",HintType.MEASURE)); //measure
      namesPrefixList.add(new HintPair("avg_",HintType.MEASURE)); //measure
      namesPrefixList.add(new HintPair("sum_",HintType.MEASURE)); //measure
      namesPrefixList.add(new HintPair("min_",HintType.MEASURE)); //measure
      namesPrefixList.add(new HintPair("max_",HintType.MEASURE)); //measure
      namesPrefixList.add(new HintPair("parent_",HintType.PARENT)); //parent
      namesPrefixList.add(new HintPair("avrage ",HintType.MEASURE)); //measure
      namesPrefixList.add(new HintPair("measure",HintType.MEASURE)); //measure
      namesPrefixList.add(new HintPair("id_",HintType.DIMENSION)); //dimension
  }
     
  private void loadNamesPostfixList() {
      // The list keeps insertion order and has overlapping entries. For example, "_code" (BASE)
      // comes before "code" (DIMENSION), and "id" (BASE) sits beside "_fk" and "_pk" (DIMENSION).
      // Which entry applies to a given name depends on how the reading code scans the list.
      namesPostfixList.add(new HintPair("id",HintType.BASE)); //base
      namesPostfixList.add(new HintPair("no",HintType.BASE)); //base
      namesPostfixList.add(new HintPair("hour",HintType.TIME)); //time
      namesPostfixList.add(new HintPair("date",HintType.TIME)); //time
      namesPostfixList.add(new HintPair("year",HintType.TIME)); //time
      namesPostfixList.add(new HintPair("month",HintType.TIME)); //time
      namesPostfixList.add(new HintPair("day",HintType.TIME)); //time
      namesPostfixList.add(new HintPair("_code",HintType.BASE)); //id
      namesPostfixList.add(new HintPair("phone",HintType.DIMENSION)); //location
      namesPostfixList.add(new HintPair("code",HintType.DIMENSION)); //dimension
      namesPostfixList.add(new HintPair("priority",HintType.DIMENSION)); //dimension
      namesPostfixList.add(new HintPair("_span",HintType.DIMENSION)); //span
      namesPostfixList.add(new HintPair("staus",HintType.DIMENSION)); //dimension
      namesPostfixList.add(new HintPair("type",HintType.DIMENSION)); //dimension
      namesPostfixList.add(new HintPair("category",HintType.DIMENSION)); //dimension
      namesPostfixList.add(new HintPair("_wid",HintType.DIMENSION)); //dimension - siebel
      namesPostfixList.add(new HintPair("count",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("quantity",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("revenue",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("profit",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("price",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("cost",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("income",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("amount",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("percentage",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("percent",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("value",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("_f",HintType.MEASURE)); //measure - ppt
      namesPostfixList.add(new HintPair("usd",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("#",HintType.DIMENSION)); //dimension
      namesPostfixList.add(new HintPair("key",HintType.DIMENSION)); //dimension
      namesPostfixList.add(new HintPair("_fk",HintType.DIMENSION)); //dimension
      namesPostfixList.add(new HintPair("_pk",HintType.DIMENSION)); //dimension
      namesPostfixList.add(new HintPair("_sk",HintType.DIMENSION)); //dimension
      namesPostfixList.add(new HintPair("sum",HintType.MEASURE)); //measure
      // "count" already appears earlier with the same type; unlike the hash, the ArrayList keeps
      // both copies.
      namesPostfixList.add(new HintPair("count",HintType.MEASURE)); //measure
      namesPostfixList.add(new HintPair("_cnt",HintType.MEASURE)); //estimate
      namesPostfixList.add(new HintPair("_amt",HintType.MEASURE)); //estimate
      namesPostfixList.add(new HintPair("number",HintType.DIMENSION)); //estimate
      namesPostfixList.add(new HintPair("_parent",HintType.PARENT)); //estimate
      namesPostfixList.add(new HintPair("longitude",HintType.DIMENSION)); //estimate
      namesPostfixList.add(new HintPair("latitude",HintType.DIMENSION)); //estimate
      namesPostfixList.add(new HintPair("hours",HintType.MEASURE)); //time measure
      namesPostfixList.add(new HintPair("days",HintType.MEASURE)); //time measure
      namesPostfixList.add(new HintPair("months",HintType.MEASURE)); //time measure
      namesPostfixList.add(new HintPair("years",HintType.MEASURE)); //time measure
      
      // description attributes
      
      namesPostfixList.add(new HintPair("name",HintType.ATTRIBUTE)); 
      // The numbered variants "desc1" to "desc4" and "description1" to "description4" are listed
      // separately because each entry is a fixed string with no pattern matching.
      namesPostfixList.add(new HintPair("desc",HintType.ATTRIBUTE));  
      namesPostfixList.add(new HintPair("desc1",HintType.ATTRIBUTE));  
      namesPostfixList.add(new HintPair("desc2",HintType.ATTRIBUTE));  
      namesPostfixList.add(new HintPair("desc3",HintType.ATTRIBUTE));  
      namesPostfixList.add(new HintPair("desc4",HintType.ATTRIBUTE));  
      namesPostfixList.add(new HintPair("description",HintType.ATTRIBUTE));  
      namesPostfixList.add(new HintPair("description1",HintType.ATTRIBUTE));
      namesPostfixList.add(new HintPair("description2",HintType.ATTRIBUTE));
      namesPostfixList.add(new HintPair("description3",HintType.ATTRIBUTE));
      namesPostfixList.add(new HintPair("description4",HintType.ATTRIBUTE));
      // "first_name" and "last_name" also appear in the exact-name hash, so these names are
      // covered by both the whole-name and the postfix tables.
      namesPostfixList.add(new HintPair("first_name",HintType.ATTRIBUTE)); //attribute
      namesPostfixList.add(new HintPair("last_name",HintType.ATTRIBUTE)); //attribute
  }

  // no fixed "contains" hints; they come only from word files
  private void loadNamesContainsList() {
  }
       
}
