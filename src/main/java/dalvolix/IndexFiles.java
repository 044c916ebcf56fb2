/*
 * Builds or extends a Lucene index from directory trees. main reads command-line options and an
 * option file, picks the root directories and walks each one with indexDocs. indexDocs recurses
 * into subdirectories that isScanDir allows and passes each file that isExtOk accepts to
 * FileDocument. The static extension and exclusion lists that main fills are read by those
 * helpers, so main must set them first. Each directory's "_vpath" file supplies the vPath and the
 * filter for the files directly inside it.
 */
package dalvolix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class IndexFiles {
  /**
   * Option-file sections by name; exts and noScans come from it and are null when their section is
   * missing.
   */
  static HashMap<String, ArrayList<String>> opts;
  static ArrayList<String> exts;
  static ArrayList<String> noScans;
  static HashMap<String, String> argOpts;

  private IndexFiles() {
  }

  /**
   *
   * **** ARGUMENTE ****
   * <br>
   * -dir : Verzeichnis, das indiziert werden soll. Hat dieser Parameter
   * ein Resultat, wird NUR dieses Verzeichnis indiziert.
   * <br>
   * -index : Ordner, in dem die Indexdateien liegen <br>
   * Default: "index"
   * <br>
   * -option : Options-Datei<br>
   * Default: "lucene.opt"<br>
   */
  public static void main(String[] args) {
    ArrayList<String> dirs;
    String docPath;
    Date start;
    Date end;
    int lev;
    int cDir;

    argOpts = GetOpts.getOptionsFromCommandLine(args);
    File indexDir = new File(GetOpts.getOptionsWithDefault(argOpts, "index", "index"));
    String indexOpt = GetOpts.getOptionsWithDefault(argOpts, "option", "lucene.opt");
    String callDir = GetOpts.getOptionsWithDefault(argOpts, "dir", "");

    opts = GetOpts.getOptionListFromFile(indexOpt);
    exts = opts.get("searchExtensions");
    noScans = opts.get("excludedDirs");

    start = new Date();
    cDir = 0;
    // A -dir argument replaces the "directories" list from the option file; with neither, the
    // current directory is indexed.
    if (!callDir.isEmpty()) {
      dirs = new ArrayList<String>();
      System.out.println("Scanning directory'" + callDir + "'");
      dirs.add(callDir);
    } else if (opts.containsKey("directories")) {
      dirs = opts.get("directories");
    } else {
      dirs = new ArrayList<String>();
      System.out.println("Scanning current directory");
      dirs.add(".");
    }

    try {
      Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_40);
      IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_40, analyzer);
      // An existing index in the folder is opened and documents are added to it; otherwise a new
      // index is created.
      iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
      IndexWriter writer = new IndexWriter(FSDirectory.open(indexDir), iwc);
      System.out.println("Indexordner '" + indexDir.getAbsolutePath() + "'...");
      for (String d : dirs) {
        // Each entry is "path" or "path;level", and the level sets how much of the root's path is
        // kept in stored document paths. For "/home/u/docs/proj;3" the parts are ["", home, u,
        // docs, proj], so ps = 5 - 3 = 2, docPath is "u/docs" and a file in proj is stored as
        // "u/docs/proj/f.txt". Level 0 gives "../", which drops the root's own name ("f.txt").
        // With no level, level 1, or a level of 9 or more, the path is "proj/f.txt".
        String[] rdirs = d.split(";");
        docPath = rdirs.length > 1 && "0".equals(rdirs[1]) ? "../" : "";
        lev = rdirs.length > 1 ? Integer.parseInt(rdirs[1].trim()) : 0;
        if (rdirs.length > 1 && lev > 1 && lev < 9) {
          ArrayList<String> pths = new ArrayList<String>(Arrays.asList(rdirs[0].split("/")));
          int ps = pths.size() - lev;
          docPath = pths.get(ps);
          for (ps++; ps < pths.size() - 1; ps++) {
            docPath += "/" + pths.get(ps);
          }
        }

        File docDir = new File(rdirs[0]);
        if (docDir.exists() && docDir.canRead()) {
          cDir++;
          System.out.println("Indiziere Dokumentenordner '" + docDir.getAbsolutePath() + "'");
          indexDocs(writer, docDir, docPath, "", 0);
        } else {
          System.out.println("Dokumentenordner '" + docDir.getAbsolutePath()
              + "' existiert nicht, oder kann nicht gelesen werden!");
        }
      }
      System.out.println("Optimizing...");
      // Closing the writer commits the added documents to the index.
      writer.close();
      end = new Date();
      System.out.println(end.getTime() - start.getTime() + " total milliseconds");
    } catch (IOException e) {
      System.out.println(" caught a " + e.getClass() +
          "\n with message: " + e.getMessage());
    }
  }

  /**
   *
   * Indiziere alle (relevanten) Dateien in einem Ordner.
   * <br>
   * Der Ordner wird rekursiv (d.H. incl. Unterordner) indiziert, wenn das Indizieren in diesen
   * Ordnern nicht abgeschaltet wurde.
   * <br>
   * Für jeden Ordner wird die erste Zeile der Datei '_vpath' als vPath an die darin
   * enthaltenen Dateien weitergegeben.
   * 
   */

  static void indexDocs(IndexWriter writer, File file, String docPath, String vPath, int filter) throws IOException {
    // Unreadable files and directories are skipped without a message.
    if (file.canRead()) {
      String fName = file.getName();
      String docPref = "".equals(docPath) ? "" : docPath + "/";

      if (file.isDirectory()) {
        if (isScanDir(file)) {
          String[] files = file.list();
          if (files != null) {
            String newVPath = "";
            // The first line of "_vpath" that is neither empty nor a "%" comment becomes the
            // vPath, whatever it holds; without the file the vPath is "". The vPath received from
            // the parent is not passed on, so files get only their own directory's value.
            ArrayList<String> dstr = GetOpts.getStringsFromFile(file.getPath() + "/_vpath");
            if (dstr != null && !dstr.isEmpty()) {
              newVPath = dstr.get(0);
            }
            int newFilter = getDirectoryFilter(file);
            for (int i = 0; i < files.length; i++) {
              // The "../" marker from a level-0 root is used up here, so that root's children
              // start with an empty path; in every other case the directory's name is appended.
              String newDocPath = "../".equals(docPath) ? "" : docPref + fName;
              indexDocs(writer, new File(file, files[i]), newDocPath, newVPath, newFilter);
            }
          }
        } else {
          System.out.println(" rejecting " + fName + " in " + docPath);
        }
      } else {
        if (isExtOk(fName)) {
          System.out.println("adding " + file);
          try {
            // A file that cannot be opened is skipped without a message.
            writer.addDocument(FileDocument.Document(file, docPref + fName, vPath, filter));
          } catch (FileNotFoundException fnfe) {
          }
        }
      }
    }
  }

// read the filter from the _vpath file, if available
  public static int getDirectoryFilter(File dir) throws FileNotFoundException {
    String fName = dir.getPath() + "/_vpath";
    String zeile;
    String[] metas = null;

    try (BufferedReader reader = new BufferedReader(new FileReader(fName))) {
      zeile = reader.readLine();
      while (zeile != null) {
        zeile = zeile.trim();
        metas = zeile.split(":");
        if (metas[0].equals("Filter")) {
          return Integer.parseInt(metas[1].trim());
        }
        zeile = reader.readLine();
      }

    } catch (Exception e) {
    }
    return 0;
  }

  static boolean isScanDir(File file) {

    String dName = file.getName();
    // Hidden directories such as ".git" are skipped, but "." and ".." pass, so "." still works as
    // a root.
    if (!dName.equals(".") && !dName.equals("..") && dName.startsWith(".")) {
      return false;
    }

    // Ausgeschlossene Ordner und Ordner mit "_noIndex" werden
    // nicht indiziert
    String lName = dName.toLowerCase();
    if (noScans != null) {
      for (String nos : noScans) {
        // Excluded names are compared with the directory's own name, ignoring case, at any depth.
        if (lName.equals(nos.toLowerCase())) {
          return false;
        }
      }
    }
    // A "_noIndex" entry excludes the whole subtree.
    File f = new File(file.getAbsolutePath() + "/_noIndex");
    if (f.exists()) {
      System.out.println("Keine indizierung in '" +
          file.getAbsolutePath() + "', da '_noIndex' gefunden wurde!");
      return false;
    }

    return true;
  }

  /**
   * Accepts a name only when a listed extension follows its last dot and ends it; the appended
   * space anchors the match at the end. For "Report.PDF" and "pdf", ".pdf " is found at index 6,
   * the last dot, so it matches, while "a.pdf.bak" and "a.pdfx" do not. With no extension list
   * every file is accepted, including "_vpath" and ".meta" files.
   */
  static boolean isExtOk(String fName) {
    if (exts != null && !exts.isEmpty()) {
      // ein leerzeichen anhängen (für tests)
      String lName = fName.toLowerCase() + " ";
      int l = lName.lastIndexOf(".");
      if (l < 0) {
        return false;
      }
      for (String ext : exts) {
        ext = ext.toLowerCase() + " ";
        if (lName.indexOf("." + ext) == l) {
          return true;
        }
      }
      return false;
    }
    return true;
  }
}
