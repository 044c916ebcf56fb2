package dalvolix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class GetOpts {
  private GetOpts() {
  }

  /**
   * Eine Optionsdatei lesen.
   * 
   * Dieser endet auf "lucene.opt" und enthält Daten, wie:
   * % ...comment.... [CRLF]
   * [option] [CRLF]
   * z.B:
   * % this is a comment
   * [searchExtensions]
   * txt
   * doc
   * .....
   * [...]
   */
  static HashMap<String, ArrayList<String>> getOptionListFromFile(String fileName) {
    // Lines before the first "[section]" are ignored, and a repeated section replaces the earlier
    // list.
    HashMap<String, ArrayList<String>> hashs = new HashMap<String, ArrayList<String>>();
    BufferedReader inr;
    ArrayList<String> dstr;
    String istr;
    String tstr;
    String key;

    try {
      inr = new BufferedReader(new FileReader(fileName));
      key = "";
      dstr = new ArrayList<String>();
      while ((istr = inr.readLine()) != null) {
        tstr = istr.trim();
        // Only a '%' in the first column marks a comment; an indented "% x" is kept as a value.
        if (tstr.isEmpty() || istr.substring(0, 1).equals("%")) {
          continue;
        }
        if (tstr.substring(0, 1).equals("[")) {
          if (!key.isEmpty()) {
            hashs.put(key, dstr);
          }
          dstr = new ArrayList<String>();
          // The key is everything between the first and last character, e.g. "[excludedDirs]"
          // gives "excludedDirs".
          key = tstr.substring(1, tstr.length() - 1);
        } else {
          if (!key.isEmpty() && !tstr.isEmpty()) {
            // Values are trimmed; callers compare names without regard to case.
            dstr.add(tstr);
          }
        }
      }
      if (!key.isEmpty()) {
        hashs.put(key, dstr);
      }
      inr.close();
    } catch (IOException e) {
      // On a read error, sections already closed by a later header are kept and the partial map is
      // returned.
      System.out.println(" Fehler Daten aus " + fileName +
          " konnten nicht gelesen werden: " + e.getClass() + "\n" +
          " mit Meldung: " + e.getMessage());
    }
    return hashs;
  }

  /**
   * Eine Optionsdatei lesen.
   * 
   * Dieser endet auf "lucene.opt" und enthält Daten, wie:
   * % ...comment.... [CRLF]
   * [option] [CRLF]
   * z.B.:
   * % this is a comment
   * [overviewTxt]
   * Overviewtext ----ENDE----[CRLF]
   */
  static HashMap<String, String> getOptionStringFromFile(String fileName) {
    HashMap<String, String> hashs = new HashMap<String, String>();
    BufferedReader inr;
    String dstr;
    String istr;
    String tstr;
    String key;
    String optCrLf = "\r\n";
    int cLeer;

    try {
      inr = new BufferedReader(new FileReader(fileName));
      dstr = "";
      key = "";
      cLeer = 0;
      while ((istr = inr.readLine()) != null) {
        tstr = istr.trim();
        if (tstr.isEmpty() || istr.substring(0, 1).equals("%")) {
          // Comment lines count as blank too; the count becomes CRLFs only if another text line
          // follows in the same section, so trailing blanks are dropped.
          cLeer++;
          continue;
        }
        if (tstr.substring(0, 1).equals("[")) {
          if (!key.isEmpty()) {
            hashs.put(key, dstr);
          }
          dstr = "";
          key = tstr.substring(1, tstr.length() - 1);
          cLeer = 0;
        } else {
          if (!key.isEmpty() && !istr.isEmpty()) {
            for (int i = 0; i < cLeer; i++) {
              dstr += optCrLf;
            }
            // Lines are kept untrimmed and each ends in CRLF; e.g. "a", "", "b" give
            // "a\r\n\r\nb\r\n".
            dstr += istr + optCrLf;
            cLeer = 0;
          }
        }
      }
      if (!key.isEmpty()) {
        hashs.put(key, dstr);
      }
      inr.close();
    } catch (IOException e) {
      System.out.println(" Fehler Daten aus " + fileName +
          " konnten nicht gelesen werden: " + e.getClass() + "\n" +
          " mit Meldung: " + e.getMessage());
    }
    return hashs;
  }

  /**
   * Ein Array von Strings aus einer Datei lesen.
   * 
   * Dieses Array enthält Daten, wie:
   * % ...comment.... [CRLF]
   * text [CRLF]
   * z.B.:
   * % this is a comment
   * Stopwörter
   * 
   * Kann die Datei nicht gelesen werden, so wird 'null' zurück gegeben.
   * Syntax Datei: Mit "%" beginnenden Zeilen sind Kommentar und werden überlesen.
   * Die Worte befinden sich in jeder Zeile, wobei die Leerzeichen nicht gelöscht
   * werden
   */
  static ArrayList<String> getStringsFromFile(String fileName) {
    BufferedReader inr;
    ArrayList<String> dstr;
    String istr;

    try {
      inr = new BufferedReader(new FileReader(fileName));
      dstr = new ArrayList<String>();
      while ((istr = inr.readLine()) != null) {
        if (istr.isEmpty() || istr.substring(0, 1).equals("%")) {
          continue;
        }
        // Lines are not trimmed, and whitespace-only lines are kept.
        dstr.add(istr);
      }
      inr.close();
    } catch (IOException e) {
      // Null, not an empty list, signals an unreadable file.
      dstr = null;
    }
    return dstr;
  }

  static HashMap<String, String> getOptionsFromCommandLine(String[] args) {
    HashMap<String, String> hashs = new HashMap<String, String>();
    int cArg = 0;
    for (int i = 0; i < args.length; i++) {
      // "-x v" stores x=v; "-x" followed by another dash argument or nothing stores x="1". Plain
      // arguments are keyed "1", "2", and so on. E.g. "-v -dir d src" gives v=1, dir=d, 1=src. A
      // value starting with "-" is taken as a flag.
      if ("-".equals(args[i].substring(0, 1))) {
        if (i + 1 >= args.length || "-".equals(args[i + 1].substring(0, 1))) {
          hashs.put(args[i].substring(1), "1");
        } else {
          hashs.put(args[i].substring(1), args[i + 1]);
          i++;
        }
      } else {
        cArg++;
        hashs.put(Integer.toString(cArg), args[i]);
      }
    }
    return hashs;
  }

  static String getOptionsWithDefault(HashMap<String, String> hashs, String key, String def) {
    if (!hashs.containsKey(key)) {
      return def;
    }
    String res = hashs.get(key);
    // An empty value counts as absent.
    if (res.isEmpty()) {
      return def;
    }
    return res;
  }

  static int getIntOptionWithDefault(HashMap<String, String> hashs, String key, int def) {
    if (!hashs.containsKey(key)) {
      return def;
    }
    String res = hashs.get(key);
    if (res.isEmpty()) {
      return def;
    }
    // A non-numeric value throws NumberFormatException.
    return Integer.parseInt(res);
  }
}
