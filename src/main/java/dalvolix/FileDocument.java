/*
 * Turns one file into a Lucene Document: its path, its modification time at minute resolution and
 * a numeric filter come first, then the text and metadata that Tika extracts, then fields from a
 * sidecar file named after it plus ".meta". The static vpaths list is shared state: Document
 * resets it on each call and both methods append to it, so addMetaTags only works inside a
 * Document call. At the end the collected virtual paths become one "vpath" field.
 */
package dalvolix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;

public class FileDocument {
  static ArrayList<String> vpaths;

  public static Document Document(File f, String docName, String vPath, int filter)
      throws FileNotFoundException {
    Document doc = new Document();
    int ok = 0;
    vpaths = new ArrayList<String>();
    // Stored without a trailing ".meta", so "d/a.txt.meta" and "d/a.txt" both get the path
    // "d/a.txt".
    Field pathField = new StringField("path", docName.replaceAll("\\.meta$", ""), Field.Store.YES);
    doc.add(pathField);

    doc.add(new StringField("modified", DateTools.timeToString(f.lastModified(), DateTools.Resolution.MINUTE),
        Field.Store.YES));

    String sFilter = Integer.toString(filter);
    doc.add(new StringField("filter", sFilter, Field.Store.YES));
    if (filter > 0) {
      System.out.println("    addFilter " + sFilter);
    }

    if (vPath != null && !vPath.isEmpty()) {
      vpaths.add(vPath);
    }

    // Sidecar ".meta" files are not parsed; they get only the path, modified, filter and vpath
    // fields.
    if (!f.getPath().endsWith(".meta")) {
      Metadata metadata = new Metadata();
      metadata.set("resourceName", f.getName());
      InputStream stream = new FileInputStream(f);
      try {
        Tika tika = new Tika();
        String content = tika.parseToString(stream, metadata);
        // A content section in the sidecar takes the place of Tika's text in the "contents" field.
        if (!addMetaTags(f, doc)) {
          doc.add(new TextField("contents", content, Field.Store.YES));
        }
        ok = 1;
      } catch (Exception e) {
        // After a parse failure no Tika fields are added, but the sidecar is still read further
        // down.
        ok = 0;
        System.out.println("    Fehler beim Lesen von '" + f.getPath() + "': " + e.getMessage());
      } finally {
        try {
          stream.close();
        } catch (Exception e) {
          System.out.println("Fehler");
        }
      }
      if (ok == 1) {
        // Each metadata entry Tika filled becomes a stored untokenized field, except "vpath",
        // which goes to the vpaths list; empty single values are skipped.
        for (String key : metadata.names()) {
          if (metadata.isMultiValued(key)) {
            for (String value : metadata.getValues(key)) {
              if (metadata.isMultiValued(key)) {
                if (key.equals("vpath")) {
                  vpaths.add(value.trim());
                } else {
                  System.out.print("    addMultMeta " + key + ":" + value.trim());
                  doc.add(new StringField(key, value.trim(), Field.Store.YES));
                }
              }
            }
          } else {
            String value = metadata.get(key).trim();
            if (!value.isEmpty()) {
              if (key.equals("vpath")) {
                vpaths.add(value);
              } else {
                System.out.print("    addMetab " + key + ":" + value);
                doc.add(new StringField(key, value, Field.Store.YES));
              }
            }
          }
        }
      }
      if (ok == 0) {
        addMetaTags(f, doc);
      }
    }
    // Joins the entries with "|", dropping one leading slash and skipping entries shorter than two
    // characters: ["/docs/a", "x/y", "/"] gives "docs/a|x/y".
    StringBuffer vpa = new StringBuffer(0);
    for (String vp : vpaths) {
      if (vp.length() > 1) {
        if (vp.substring(0, 1).equals("/")) {
          vp = vp.substring(1);
        }
        if (vpa.length() > 0) {
          vpa.append("|");
        }
        vpa.append(vp);
      }
    }
    if (vpa.length() > 0) {
      System.out.println("\n    addVPath " + vpa.toString());
      doc.add(new StringField("vpath", vpa.toString(), Field.Store.YES));
    }
    return doc;
  }

  /**
   * Reads the sidecar line by line. Before a line whose text up to the first colon is "content",
   * each line with exactly one colon becomes a field or a vpath entry; every later line is trimmed
   * and appended to one "contents" field. Returns true only when that content section exists; a
   * missing or unreadable sidecar gives false.
   */
  public static boolean addMetaTags(File f, Document doc) throws FileNotFoundException {
    String fName = f.getPath().replaceAll("\\.meta$", "") + ".meta";
    String[] metas = null;
    String zeile;
    boolean hasContent;
    String content;

    hasContent = false;
    content = "";
    try (BufferedReader reader = new BufferedReader(new FileReader(fName))) {
      zeile = reader.readLine();
      System.out.print("  add meta information from meta file: ");
      while (zeile != null) {
        // A line like "key:" with no value, or one whose value contains ":", does not split into
        // exactly two parts and is ignored.
        metas = zeile.split(":");
        if (hasContent) {
          content += " " + zeile.trim();
        } else if (metas[0].equals("content")) {
          hasContent = true;
        } else if (metas.length == 2) {
          System.out.print(" " + metas[0] + ":" + metas[1].trim());
          if (metas[0].equals("vpath")) {
            vpaths.add(metas[1].trim());
          } else {
            doc.add(new StringField(metas[0], metas[1].trim(), Field.Store.YES));
          }
        }
        zeile = reader.readLine();
      }
      System.out.println("");
      if (hasContent) {
        doc.add(new TextField("contents", content, Field.Store.YES));
      }
    } catch (Exception e) {
      return false;
    }
    return hasContent;
  }

  private FileDocument() {
  }
}
