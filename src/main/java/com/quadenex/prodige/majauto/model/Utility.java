package com.quadenex.prodige.majauto.model;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.quadenex.prodige.majauto.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.exec.OS;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Utility {

  /**
   * The bootstrap file, bootstrap dir and user dir are each computed once, on first successful
   * call, and are never reset.
   */
  private static File bootstrapFile = null;
  private static File bootstrapDir = null;
  private static File userDir = null;
  
  public static final String DATEFORMAT = "dd/MM/yyyy HH:mm:ss";
  public static final String TIMEFORMAT = "HH:mm:ss";
  /**
   * CSV files are tab-separated, for both reading and writing.
   */
  private final static char CSV_SEPARATOR = '\t';
  
  /**
   * Column positions of a CSV row, in the order toCSV builds them. The csv* helpers accept only
   * these five indexes (0 to 4).
   */
  public final static int CSV_ENTRY_NAME = 0;
  public final static int CSV_ENTRY_FILE = 1;
  public final static int CSV_ENTRY_MAIL = 2;
  public final static int CSV_ENTRY_DATE = 3;
  public final static int CSV_ENTRY_HASH = 4;
  
  /**
   * Retourne un fichier relatif à l'arborescence des fichiers du programme.
   * @param filename nom de fichier
   * @return fichier relatif à l'emplacement du programme
   */
  public static File getFileRelativeToInstallDir(String filename) {
    // If the install dir cannot be found, the name is returned as is, so it resolves against the
    // working directory.
    try {
      File dir = getBootstrapDir();
      return new File(dir, filename);
    } catch (Exception e) {
      Logger.error(e.getMessage());
      return new File(filename);
    }
  }

  /**
   * Retourne un fichier relatif à l'arborescence des fichiers utilisateurs
   * (dossier .pmav2 du répertoire personnel).
   * @param filename nom de fichier
   * @return fichier dans l'espace utilisateur
   */
  public static File getFileRelativeToUserDir(String filename) {
    // If the user dir cannot be found, the name is returned as is, so it resolves against the
    // working directory.
    try {
      File dir = getUserDir();
      return new File(dir, filename);
    } catch (Exception e) {
      Logger.error(e.getMessage());
      return new File(filename);
    }
  }

  /**
   * Retourne le dossier temporaire par défaut pour l'utilisateur.
   * @return dossier temporaire
   */
  public static File getTempDirectory() {
    return FileUtils.getTempDirectory();
  }

  /**
   * Retourne un nom de fichier complet (chemin compris) pour fabriquer
   * un nouveau fichier
   * @param filename nom du fichier
   * @return nom du fichier complet (dossier temporaire compris)
   */
  public static File createTemporaryFile(String filename) {
    return new File(
      getTempDirectory().getAbsolutePath() +
      File.separator +
      filename);
  }

  /**
   * Retourne la commande à executer pour lancer l'application majauto
   * sans spécifier d'option.
   * @return commande à exécuter
   */
  public static String getLauncher() {
    String productName = "prodige_majauto_v2";
    String ret = "";
    if (OS.isFamilyWindows()) {
      ret = getFileRelativeToInstallDir(productName + ".exe").getAbsolutePath();
      // The escaped quotes survive being nested inside the quoted /tr value built by
      // WindowsTaskScheduler. The trailing space separates the options that follow.
      ret = "\\\"" + ret + "\\\" ";
    }
    else {
      // Other systems use the running JRE, for example "/usr/lib/jvm/jre" becomes
      // "/usr/lib/jvm/jre/bin/java -jar <install dir>/prodige_majauto_v2.jar".
      ret = System.getProperty("java.home");
      String javaExec = "bin/java";
      ret = FilenameUtils.separatorsToSystem(FilenameUtils.concat(ret, javaExec));
      ret = ret + " -jar " + getFileRelativeToInstallDir(productName + ".jar").getAbsolutePath();
    }
    return ret;
  }
  
  /**
   * Retourne le dossier de l'utilisateur ou alors, lance une exception
   * (accès en lecture) à son répertoire personnel.
   * @return accès au répertoire de l'utilisateur
   * @throws Exception répertoire d'utilisateur non accessible
   * @throws IOException répertoire d'utilisateur non accessible
   */
  public static File getUserDir() throws Exception, IOException {

    if (Utility.userDir == null) {
  
      File file = new File(System.getProperty("user.home"));
      if (file.exists() && file.canRead()) {
        // All user files live in the .pmav2 subfolder, which is created on first use.
        file = new File(file, ".pmav2");
        if( !file.exists() ) {
          file.mkdir();
        }
        userDir = file;
      }
      
      // The exception is thrown only when the folder is neither readable nor writable. One of the
      // two rights is enough.
      // A missing or unreadable home folder leaves userDir null.
      if (userDir == null || (!userDir.canRead() && !userDir.canWrite())) {
        System.err.println("Accès refusé : " + file.getAbsolutePath());
        throw new Exception("Accès refusé : " + file.getAbsolutePath());
      }
  
    }
  
    return userDir;
  }
  
  /**
   * Retourne le dossier cible du programme où situé le jar java ou alors, 
   * lance une exception (accès en lecture) à son répertoire personnel.
   * @return accès au répertoire où est installé le programme
   * @throws Exception répertoire non accessible
   * @throws IOException répertoire... non accessible !!!
   */
  public static File getBootstrapDir() throws Exception, IOException {

    if (Utility.bootstrapDir == null) {
  
      File file = getBootstrapFile();
  
      if (file.isDirectory()) {
  
        // executable classes.
        if (file.getAbsolutePath().endsWith("bin")) {
          file = file.getParentFile();
        }
        bootstrapDir = file;
      }
      else {
  
        // executable jar.
        bootstrapDir = file.getParentFile();
      }
  
      // The exception is thrown only when both read and write are denied.
      if (!bootstrapDir.canRead() && !bootstrapDir.canWrite()) {
        System.err.println("Accès refusé : " + bootstrapDir.getAbsolutePath());
        throw new Exception("Accès refusé : " + bootstrapDir.getAbsolutePath());
      }
    }
  
    return bootstrapDir;
  }

  /**
   * Retourne une référence sur un objet File (executable jar ou class Java).
   * @return objet File sur l'executable jar ou dossier java
   * @throws IOException se produit si le jar ou le dossier n'est accessible
   */
  private static File getBootstrapFile() throws IOException {

    if (Utility.bootstrapFile == null) {

      // URL of this class's own file, also found in a jar; the jar or the classes folder is
      // parsed from it below.
      String classResourceName = "/" + Utility.class.getName().replace('.', '/') + ".class";
      URL resource = Utility.class.getResource(classResourceName);
      if (resource == null) {
        throw new IOException("Bootstrap file not found 1: " + classResourceName);
      }

      String resourcePath = null;
      String embeddedClassName = null;

      boolean isJar = false;
      String protocol = resource.getProtocol();
      // Any protocol containing "jar" is handled as a jar URL.
      if ((protocol != null) && (protocol.indexOf("jar") >= 0)) {
        isJar = true;
      }

      if (isJar) {
        // executable jar.
        resourcePath = URLDecoder.decode(resource.getFile());
        embeddedClassName = "!" + classResourceName;
      }
      else {
        // classes hors jar.
        resourcePath = URLDecoder.decode(resource.toExternalForm());
        embeddedClassName = classResourceName;
      }

      int sep = resourcePath.lastIndexOf(embeddedClassName);
      if (sep >= 0) {
        resourcePath = resourcePath.substring(0, sep);
      }
      // Only local file URLs are accepted. The substring(5) below removes exactly the "file:"
      // prefix.
      if (resourcePath.indexOf("file:") != 0) {
        throw new IOException("Bootstrap file not found 2: " + classResourceName);
      }
      resourcePath = resourcePath.substring(5);

      File file = new File(resourcePath);
      if (file.exists() && file.canRead()) {
        // Canonical form, so the "bin" suffix test and getParentFile work on a resolved path.
        bootstrapFile = file.getCanonicalFile();
      }
      else {
        throw new IOException("Bootstrap file not found 3: " + classResourceName);
      }
    }
    return bootstrapFile;
  }

  /**
   * Retourne une ressource contenue dans le programme.
   * @param path nom de la ressource à charger
   * @return URL de la ressource chargée
   */
  public static URL getResource(String path) {
    // Without a leading "/", the path is relative to this class's package.
    URL url = Utility.class.getResource(path);
    if (url != null) {
      return url;
    }
    Logger.error("Impossible de charger la ressource : " + path);
    return null;
  }

  /**
   * retourne un InputStream à partir d'une ressource interne.
   * @param path nom de la ressource
   * @return InputStream de la ressource
   */
  public static InputStream getResourceAsStream(String path) {
    InputStream is = Utility.class.getResourceAsStream(path);
    if (is != null) {
      return is;
    }
    Logger.error("Impossible de charger la ressource : " + path);
    return null;
  }

  /**
   * Charge un document XML interne.
   * @param path nom du fichier XML contenu dans le jar
   * @return document XML
   * @throws ParserConfigurationException le document n'est pas un XML valide
   * @throws SAXException le document n'est pas un XML valide
   * @throws IOException problème d'accès
   */
  public static Document loadXmlResource(String path) throws ParserConfigurationException, SAXException, IOException {
    // Returns null when the resource is missing. The error is already logged by
    // getResourceAsStream.
    Document document = null;

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder ctor = factory.newDocumentBuilder();

    InputStream is = getResourceAsStream(path);
    if (is != null) {
      document = ctor.parse(is);
    }

    return document;
  }

  /**
   * Charge un document XML externe.
   * @param file fichier XML à analyser
   * @return document XML
   * @throws ParserConfigurationException le document n'est pas un XML valide
   * @throws SAXException le document n'est pas un XML valide
   * @throws IOException problème d'accès
   */
  public static Document loadXmlDocument(File file) throws ParserConfigurationException, SAXException, IOException {
    Document document = null;

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // pas de résolution des entités ni des DTD externes
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder ctor = factory.newDocumentBuilder();

    // Returns null, and only logs, when the file is missing or unreadable.
    if (file.exists() && file.canRead()) {
      document = ctor.parse(file);
    }
    else {
      Logger.error("Impossible de lire le fichier : " + file.getAbsolutePath());
    }

    return document;
  }

  /**
   * Empty XML 1.0 document, marked standalone, ready to be filled and saved with saveXmlDocument.
   */
  public static Document newDomDocument() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder ctor = factory.newDocumentBuilder();
    Document document = ctor.newDocument();
    document.setXmlVersion("1.0");
    document.setXmlStandalone(true);
    return document;
  }

  /**
   * Failures are only logged, so the caller cannot tell whether the file was written.
   */
  public static void saveXmlDocument(Document doc, File file) {
    try {
      Source source = new DOMSource(doc);
      Result result = new StreamResult(file);

      // Write the DOM document to the file
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = factory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.transform(source, result);
    }
    catch (Exception e) {
      Logger.error("Erreur d'enregistrement du document XML : " + file.getAbsolutePath());
      Logger.debug(e.getMessage());
    }
  }

  /**
   * Retourne l'attribut spécifié par la chaîne de caractère 'name' situé dans la
   * classe déinie par 'baseClass' ou dans l'une de ses classes parentes.
   * @param baseClass classe où rechercher l'attribut
   * @param name chaîne de caractère déterminant l'attribut
   * @return attribut 
   * @throws Exception l'attribut n'a pas pu être trouvé
   */
  public static Field getField(Class baseClass, String name) throws Exception {

    // Walks up the superclasses, so private and inherited fields are found and the nearest
    // declaration wins. If no class declares it, the exception from the topmost lookup is
    // rethrown.
    Field f = null;
    try {
      f = baseClass.getDeclaredField(name);
    }
    catch (Exception e) {
      Class superClass = baseClass.getSuperclass();
      if (superClass == null) {
        throw e;
      }
      f = getField(superClass, name);
    }
    return f;
  }
  
  /**
   * Retourne le nom de l'extension de fichier en minuscule à partir d'un File
   * donné en paramètre
   * @param f objet File auquel on veut récupérer l'extension
   * @return nom de l'extension
   */
  public static String getExtension(File f) {

    String ext = "";
    String s = f.getName();
    int i = s.lastIndexOf('.');

    // i > 0 gives no extension for names like ".pmav2", and the upper bound gives "" for a
    // trailing dot. For example "Data.SHP" gives "shp".
    if (i > 0 && i < s.length() - 1) {
      ext = s.substring(i + 1).toLowerCase();
    }
    return ext;
  }
  
  /**
   * Retourne le nom du fichier sans extension à partir d'un File donné en 
   * paramètre
   * @param f objet File auquel on veut récupérer le nom "minimal"
   * @return nom sans extension
   */
  public static String getBasenameWithoutExt(File f) {

    // The whole name is lowercased and only a final literal "."+ext is removed. For example
    // "Data.SHP" gives "data", and "a." gives "a".
    String ext = "." + getExtension(f);
    return f.getName().toLowerCase().replaceFirst(Pattern.quote(ext) + "$", "");
  }

  /**
   * Encode une chaîne de caractère en Base64.
   * @param value chaîne à encoder
   * @return chaîne encodée
   */
  public static String encode(String value) {

    // Uses the platform default charset, as decode does, so a round trip matches only under the
    // same default.
    return Base64.getEncoder().encodeToString(value.getBytes());
  }

  /**
   * Décode une chaîne encodée en Base64.
   * @param value chaîne à décoder
   * @return chaîne décodée
   */
  public static String decode(String value) {

    try {
      // Le décodeur MIME ignore les caractères hors alphabet, comme l'ancien décodeur.
      return new String(Base64.getMimeDecoder().decode(value));
    }
    catch (IllegalArgumentException e) {
      Logger.error("Erreur de décodage de la chaîne : " + value);
      Logger.debug(e.getMessage());
      // An empty string stands for a decoding failure.
      return "";
    }
  }
  
  /**
   * Retourne la date et l'heure système en UTC.
   * @return date+heure actuelles en UTC
   */
  public static Date GetUTCdatetimeAsDate()
  {
      // The UTC wall-clock text is parsed in the default time zone, so the Date shows UTC fields
      // when formatted locally. Milliseconds are dropped.
      return Utility.StringDatetimeToDate(Utility.GetUTCdatetimeAsString());

  }
  
  /**
   * Retourne la date et l'heure système en UTC. 
   * @return date+heure actuelles en UTC
   */
  public static String GetUTCdatetimeAsString()
  {
      SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      String utcTime = sdf.format(new Date());
      return utcTime;
  }
  
  /**
   * Retourne la date et l'heure données sous forme de chaîne au format 
   * JJ/mm/yyyy HH:mm:ss
   * @param date date+heure à convertir en chaîne
   * @return chaîne reprenant la date et l'heure formatées
   */
  public static String DateToStringDatetime(Date date) {
    // Formats in the default time zone, unlike GetUTCdatetimeAsString.
    SimpleDateFormat dateFormat = new SimpleDateFormat(Utility.DATEFORMAT);
    return dateFormat.format(date);
  }
  
  /**
   * Convertit la date passée en paramètre sous forme scalaire en un véritable objet
   * Date java
   * @param strDate date sous forme de chaîne à transformer en objet Date
   * @return objet Date contenant la date passée en paramètre
   */
  public static Date StringDatetimeToDate(String strDate)
  {
      Date dateToReturn = null;  
      SimpleDateFormat dateFormat =  
          new SimpleDateFormat(Utility.DATEFORMAT);  
      
      try  
      {  
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over, for example
        // "32/01/2020" becomes 1 February. Returns null on a parse error.
        dateToReturn = dateFormat.parse(strDate);  
      }  
      catch (ParseException e)  
      {  
          Logger.error("Mauvais format de date (" + strDate + ") , format attendu : " + dateFormat.toString());
          Logger.debug(e.getMessage());
      } 
      
      return dateToReturn;
  }
  
  /**
   * Minutes since midnight, with seconds ignored. For example "13:45:30" gives 825.
   */
  public static int hourToMinutes(String hour) throws Exception {
    int mn = 0;
    try {
      Calendar c = Calendar.getInstance();
      Date d = new SimpleDateFormat(TIMEFORMAT).parse(hour);
      c.setTime(d);
      mn = (c.get(Calendar.HOUR_OF_DAY) * 60);
      mn += c.get(Calendar.MINUTE);
      return mn;
    }
    catch (Exception e) {
      Logger.error("Format incorrect : " + hour + "; " + TIMEFORMAT + " attendu");
      Logger.debug(e.getMessage());
      throw new Exception("Format incorrect : " + hour + "; " + TIMEFORMAT + " attendu");
    }
  }
  
  /**
   * Wraps at midnight, because only the time is formatted back. For example "23:30:00" plus 45
   * gives "00:15:00"; negative minutes go backwards.
   */
  public static String addMinutesToHour(String hour, int minutes) throws Exception {
    String newHour = hour;
    
    try {
      Calendar c = Calendar.getInstance();
      Date d = new SimpleDateFormat(TIMEFORMAT).parse(hour);
      c.setTime(d);
      c.add(Calendar.MINUTE, minutes);
      newHour = new SimpleDateFormat(TIMEFORMAT).format(c.getTime());
      return newHour;
    }
    catch (Exception e) {
      Logger.error("Format incorrect : " + hour + "; " + TIMEFORMAT + " attendu");
      Logger.debug(e.getMessage());
      throw new Exception("Format incorrect : " + hour + "; " + TIMEFORMAT + " attendu");
    }
  }

  /**
   * Returns null, not an empty list, when the file is missing or unreadable.
   */
  public static List<String[]> readCSV(File file) {
    List<String[]> entries = null;
    try {
      CSVReader csv = new CSVReader(new FileReader(file), CSV_SEPARATOR);
      try {
        entries = csv.readAll();
      }
      finally {
        csv.close();
      }
    }
    catch (FileNotFoundException e) {
      Logger.error("Fichier introuvable : " + file.getAbsolutePath());
      Logger.debug(e.getMessage());
    }
    catch (IOException e) {
      Logger.error("Erreur de lecture du fichier : " + file.getAbsolutePath());
      Logger.debug(e.getMessage());
    }
    return entries;
  }
  
  /**
   * Returns false on any write error, after logging it.
   */
  public static boolean writeCSV(File file, List<String[]> entries) {
    boolean ret = false;
    try {
      CSVWriter csv = new CSVWriter(new FileWriter(file), CSV_SEPARATOR);
      csv.writeAll(entries);
      csv.close();
      ret = true;
    }
    catch (IOException e) {
      Logger.error("Erreur d'écriture du fichier : " + file.getAbsolutePath());
      Logger.debug(e.getMessage());
      ret = false;
    }
    return ret;
  }
  
  /**
   * Row order must match the CSV_ENTRY_* constants. The date is the current local time.
   */
  public static String[] toCSV(Layer layer) {
    return new String[] {layer.getName(), layer.getFilename(),
                         AppParameterManager.getInstance().getParameter("auth_mail"),
                         Utility.DateToStringDatetime(new Date()), layer.getHash()};
  }
  
  public static List<String[]> csvHasEntry(List<String[]> entries, int entryIndex, String search) {
    List<String[]> entry = new ArrayList<String[]>();
    // Every row must have at least entryIndex+1 non-null cells. Matching is exact and
    // case-sensitive, and all matching rows are returned, or an empty list if none.
    if (!Arrays.asList(CSV_ENTRY_NAME, CSV_ENTRY_FILE, CSV_ENTRY_MAIL, CSV_ENTRY_DATE, CSV_ENTRY_HASH).contains(new Integer(entryIndex))) {
      Logger.error("Recherche CSV, index hors limite : " + entryIndex);
      return entry;
    }
    for (String[] s : entries) {
      if (s[entryIndex].equals(search)) {
       entry.add(s);
      }
    }
    return entry;
  }
  
  public static String csvGetValue(String[] entry, int entryIndex) {
    String value = null;
    // Returns null for an index outside the five columns.
    if (!Arrays.asList(CSV_ENTRY_NAME, CSV_ENTRY_FILE, CSV_ENTRY_MAIL, CSV_ENTRY_DATE, CSV_ENTRY_HASH).contains(new Integer(entryIndex))) {
      Logger.error("Recherche CSV, index hors limite : " + entryIndex);
      return value;
    }
    value = entry[entryIndex];
    return value;
  }
  
  public static String[] csvSetValue(String[] entry, int entryIndex, String value) {
    // The array is changed in place and the same array is returned.
    if (!Arrays.asList(CSV_ENTRY_NAME, CSV_ENTRY_FILE, CSV_ENTRY_MAIL, CSV_ENTRY_DATE, CSV_ENTRY_HASH).contains(new Integer(entryIndex))) {
      Logger.error("Recherche CSV, index hors limite : " + entryIndex);
      return entry;
    }
    entry[entryIndex] = value;
    return entry;
  }
  
  /**
   * Only these exact lowercase values count as true, so "TRUE" is false. A null value throws.
   */
  public static boolean isTrue(String value) {
    
    if (!value.isEmpty() && 
       (value.equals("1") || value.equals("on") || value.equals("yes") || value.equals("true"))) {
      return true;
    }
    return false;
  }
  
  public static boolean runCmd(String cmd) {

    boolean ok = true;
    
    try {
      // Runtime.exec(String) splits the command into tokens at whitespace.
      Process p = Runtime.getRuntime().exec(cmd);
      List<String> errLines = new ArrayList<String>();
      Thread errReader = readLines(p.getErrorStream(), errLines);
   
      // Output is only logged at debug level, stdout first and then stderr. The result is true
      // only for exit code 0, and false if anything throws.
      InputStream stdout = p.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
      String out = null;
      while ((out = br.readLine()) != null) {
        Logger.debug("runCmd : " + out);
      }
 
      br.close();
      
      errReader.join();
      for (String l : errLines) {
        Logger.debug("runCmd : " + l);
      }
 
      p.waitFor();
      
      ok = (p.exitValue() == 0);
      
      p.destroy();
    }
    catch (Exception e) {
      Logger.error("Impossible d'exécuter la commande système : " + cmd);
      Logger.debug(e.getMessage());
      return false;
    }
    
    return ok;
  }

  public static boolean runCmd(String[] cmd) {

    boolean ok = true;
    
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      List<String> errLines = new ArrayList<String>();
      Thread errReader = readLines(p.getErrorStream(), errLines);
   
      InputStream stdout = p.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
      String out = null;
      while ((out = br.readLine()) != null) {
        Logger.debug("runCmd : " + out);
      }
 
      br.close();
      
      errReader.join();
      for (String l : errLines) {
        Logger.debug("runCmd : " + l);
      }
 
      p.waitFor();
      
      ok = (p.exitValue() == 0);
      
      p.destroy();
    }
    catch (Exception e) {
      Logger.error("Impossible d'exécuter la commande système : " + cmd);
      Logger.debug(e.getMessage());
      return false;
    }
    
    return ok;
  }

  public static HashMap<String,Object> runCmdWithOutput(String cmd) {

    // Map keys are "return" (Boolean), "out" and "err". Lines are joined with no separator.
    HashMap<String,Object> ret = new HashMap<String, Object>();
    String out = "";
    String err = "";
    
    boolean ok = true;
    
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      List<String> errLines = new ArrayList<String>();
      Thread errReader = readLines(p.getErrorStream(), errLines);
   
      InputStream stdout = p.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
      String l = null;
      while ((l = br.readLine()) != null) {
        out += l;
      }
 
      br.close();
      
      errReader.join();
      err = String.join("", errLines);
 
      p.waitFor();
      
      ok = (p.exitValue() == 0);
      
      p.destroy();
    }
    catch (Exception e) {
      // If exec or the reads fail, "return" is false and out holds whatever was read so far.
      ok = false;
      Logger.error("Impossible d'exécuter la commande système : " + cmd);
      Logger.debug(e.getMessage());
    }

    ret.put("return", new Boolean(ok));
    ret.put("out", out);
    ret.put("err", err);
    return ret;
  }

  public static HashMap<String,Object> runCmdWithOutput(String[] cmd) {

    HashMap<String,Object> ret = new HashMap<String, Object>();
    String out = "";
    String err = "";
    
    boolean ok = true;
    
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      List<String> errLines = new ArrayList<String>();
      Thread errReader = readLines(p.getErrorStream(), errLines);
   
      InputStream stdout = p.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
      String l = null;
      while ((l = br.readLine()) != null) {
        out += l;
      }
 
      br.close();
      
      errReader.join();
      err = String.join("", errLines);
 
      p.waitFor();
      
      ok = (p.exitValue() == 0);
      
      p.destroy();
    }
    catch (Exception e) {
      ok = false;
      Logger.error("Impossible d'exécuter la commande système : " + cmd);
      Logger.debug(e.getMessage());
    }

    ret.put("return", new Boolean(ok));
    ret.put("out", out);
    ret.put("err", err);
    return ret;
  }
  
  /**
   * Lit les lignes d'un flux dans un thread à part et les ajoute à lines : une commande qui écrit
   * beaucoup sur stderr ne se bloque pas pendant la lecture de stdout.
   */
  private static Thread readLines(final InputStream in, final List<String> lines) {
    Thread t = new Thread(new Runnable() {
      public void run() {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
          String l = null;
          while ((l = br.readLine()) != null) {
            lines.add(l);
          }
        }
        catch (IOException e) {
          Logger.debug(e.getMessage());
        }
      }
    });
    t.start();
    return t;
  }

}
