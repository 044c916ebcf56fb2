/*
 * Runs IndexFiles and SearchFiles end to end through their main methods. Each test writes files
 * under a temporary folder and indexes them into its "idx" folder, so indexing must happen before
 * any search. SearchFiles.main is then run, and its captured standard output is parsed. A hit is
 * counted for each line starting with "doc=<number> ", and the page text is checked for German
 * messages and HTML markup. Because SearchFiles keeps its options in static fields, search resets
 * them before every run so that tests do not depend on one another's order.
 */
package dalvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of IndexFiles and SearchFiles, run through their main methods on files written here. */
public class JobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Parent folders are created first so nested names such as "docs/sub/b.txt" can be written
   * directly.
   */
  private File write(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  /**
   * Lets a main method that throws checked exceptions be passed as IndexFiles::main or
   * SearchFiles::main.
   */
  private interface Main {
    void run(String[] args) throws Exception;
  }

  /** Runs a program's main and returns what it printed. */
  private static String printed(Main main, String[] args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Output goes to an autoflushing UTF-8 stream, so umlauts and entities can be compared after
    // decoding with the same charset.
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      main.run(args);
    } finally {
      // Restoring in finally keeps a failing main from leaving System.out pointed at a buffer that
      // later tests never read.
      System.setOut(old);
    }
    return buf.toString("UTF-8");
  }

  private String index(String... args) throws Exception {
    return printed(IndexFiles::main, args);
  }

  /** Searches the index "idx" of the temporary folder; main never resets its static options. */
  private String search(String... args) throws Exception {
    // Each static field is put back to the value these tests treat as unset, so a -date or -filter
    // from an earlier search cannot leak in.
    SearchFiles.operator = 0;
    SearchFiles.days = 0;
    SearchFiles.filter = 0;
    SearchFiles.diffDays = 0;
    SearchFiles.sortDate = false;
    SearchFiles.oQuery = null;
    SearchFiles.pathFilter = "";
    List<String> all = new ArrayList<String>(Arrays.asList("-index", path("idx")));
    all.addAll(Arrays.asList(args));
    return printed(SearchFiles::main, all.toArray(new String[0]));
  }

  private static List<String> ids(String out) {
    List<String> ids = new ArrayList<String>();
    // Multiline mode anchors ^ at each line, so "doc=12 score..." yields "12" while other text
    // containing doc= mid-line is ignored.
    Matcher m = Pattern.compile("(?m)^doc=(\\d+) ").matcher(out);
    while (m.find()) {
      ids.add(m.group(1));
    }
    return ids;
  }

  private static int hits(String out) {
    return ids(out).size();
  }

  @Test
  public void indexesAFolderAndFindsEachFileByItsText() throws Exception {
    write("docs/a.txt", "apples and pears");
    write("docs/b.html", "<html><head><title>T</title></head><body>bananas</body></html>");
    index("-dir", path("docs"), "-index", path("idx"));
    // The HTML body text is indexed as well, so each file is found by its own word.
    assertEquals(1, hits(search("-queries", "pears")));
    assertEquals(1, hits(search("-queries", "bananas")));
  }

  @Test
  public void optionFileDirectoriesExtensionsAndExclusions() throws Exception {
    write("docs/a.txt", "apples");
    write("docs/sub/b.txt", "apples");
    write("docs/c.csv", "apples");
    write("docs/target/d.txt", "apples");
    write("docs/quiet/e.txt", "apples");
    write("docs/quiet/_noIndex", "");
    write("deep/x/y/f.txt", "cherries");
    write("Upper/g.txt", "plums");
    // The lines under directories take the form path;level. The missing folder triggers "existiert
    // nicht", and the upper-case TXT still admits .txt files. Target excludes the lower-case
    // target folder, and _noIndex hides quiet, which leaves a.txt and sub/b.txt as the two apple
    // hits; the .csv file is not indexed.
    File opt = write("my.opt", "% comment\n[directories]\n" + path("docs") + ";0\n" + path("deep/x/y") + ";2\n"
        + path("missing") + ";1\n" + path("Upper") + ";1\n[searchExtensions]\nTXT\n[excludedDirs]\nTarget\n");
    String out = index("-option", opt.getPath(), "-index", path("idx"));
    assertTrue(out.contains("existiert nicht"));
    assertEquals(2, hits(search("-queries", "apples")));
    // level 0 stores docs/a.txt as "a.txt", level 2 keeps "x/y"
    String page = search("-queries", "apples", "-high");
    // The empty "Pfad: " is a.txt stored at level 0, and "Pfad: sub" is its subfolder.
    assertTrue(page.contains("Pfad: , virtuell: , ") && page.contains("Pfad: sub, "));
    assertTrue(search("-queries", "cherries", "-high").contains("Pfad: x/y, "));
    assertEquals(1, hits(search("-queries", "plums")));
  }

  @Test
  public void vpathFileGivesVirtualPathAndFilter() throws Exception {
    // The first line of _vpath is the folder's virtual path, and "Filter: 2" puts its files under
    // filter 2. -path then matches either that virtual path or the real docs/sub, but not "other".
    write("docs/sub/_vpath", "/virt/x\nFilter: 2\n");
    write("docs/sub/b.txt", "apples");
    index("-dir", path("docs"), "-index", path("idx"));
    assertEquals(0, hits(search("-queries", "apples", "-filter", "1")));
    assertEquals(1, hits(search("-queries", "apples", "-filter", "2")));
    assertEquals(1, hits(search("-queries", "apples", "-path", "/virt/x")));
    assertEquals(1, hits(search("-queries", "apples", "-path", "docs/sub")));
    assertEquals(0, hits(search("-queries", "apples", "-path", "other")));
  }

  @Test
  public void metaSidecarAddsFieldsAndReplacesText() throws Exception {
    write("docs/a.txt", "apples");
    // Lines of the form key:value become searchable fields such as author. The text after the
    // "content" line replaces the file's own text, so apples no longer matches. A vpath line adds
    // a virtual path found by "extra".
    write("docs/a.txt.meta", "author:meier\nvpath:/extra\ncontent\nkiwis only\n");
    index("-dir", path("docs"), "-index", path("idx"));
    assertEquals(1, hits(search("-field", "author", "-queries", "meier")));
    assertEquals(1, hits(search("-queries", "kiwis")));
    assertEquals(0, hits(search("-queries", "apples")));
    assertEquals(1, hits(search("-queries", "kiwis", "-path", "extra")));
  }

  @Test
  public void htmlMetadataBecomesFieldsAndVirtualPaths() throws Exception {
    write("docs/_vpath", "/dirv\n");
    // Both vpath meta tags are indexed, because "m/two", the second tag, finds the file alongside
    // the folder's /dirv.
    write("docs/two.html", "<html><head><title>two</title><meta name=\"vpath\" content=\"/m/one\">"
        + "<meta name=\"vpath\" content=\"/m/two\"></head><body>apples</body></html>");
    write("docs/one.html", "<html><head><meta name=\"vpath\" content=\"/s/one\"></head><body>pears</body></html>");
    index("-dir", path("docs"), "-index", path("idx"));
    assertEquals(1, hits(search("-queries", "apples", "-path", "m/two")));
    assertEquals(1, hits(search("-queries", "pears", "-path", "s/one")));
    assertEquals(1, hits(search("-field", "title", "-queries", "two")));
  }

  @Test
  public void plainSearchOperatorsDaysAndDateOrder() throws Exception {
    write("docs/new.txt", "apples pears and some more words");
    File old = write("docs/old.txt", "pears apples M\u00e4rz");
    // 40 days is 40 × 24 × 3600 × 1000 = 3,456,000,000 ms, which exceeds int's maximum of
    // 2,147,483,647, hence the 40L long literal.
    old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
    index("-dir", path("docs"), "-index", path("idx"));
    String out = search("-queries", "apples%20pears");
    // %20 in the query decodes to a space, and by default both files match the two words.
    assertTrue(out.contains("Suche nach: apples pears") && out.contains("2 total matching documents"));
    // &auml; is decoded to ä, so März is searched as well, and -operator 1 leaves only old.txt.
    assertEquals(1, hits(search("-queries", "apples%20pears%20m&auml;rz", "-operator", "1")));
    assertEquals(1, hits(search("-queries", "apples%20pears", "-operator", "2")));
    // -days 5 drops old.txt, which was backdated 40 days, and -date lists the newer file first.
    assertEquals(1, hits(search("-queries", "apples", "-days", "5")));
    String page = search("-queries", "apples", "-date", "-high");
    assertTrue(page.indexOf("new.txt") < page.indexOf("old.txt"));
  }

  @Test
  public void highlightedPageAndUmlauts() throws Exception {
    write("docs/a.html", "<html><head><title>Obstseite</title></head><body>apples and Gr\u00f6\u00dfe</body></html>");
    File old = write("docs/b.txt", "more apples");
    old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
    write("docs/c.html", "<html><head><title>&lt;b&gt;x</title></head><body>apples &lt;script&gt;</body></html>");
    index("-dir", path("docs"), "-index", path("idx"));
    String page = search("-queries", "apples", "-high");
    // The title appears in italics, and the escaped markup in title and body stays escaped, so no
    // live script tag reaches the page.
    assertTrue(page.contains("a.html") && page.contains("b.txt") && page.contains("<i>Obstseite</i>"));
    assertTrue(page.contains("<i>&lt;b&gt;x</i>") && page.contains("&lt;script&gt;") && !page.contains("<script>"));
    assertTrue(page.contains("<B>apples</B>") && page.contains("Monat"));
    assertTrue(search("-queries", "zzz", "-high").contains("Keine Dokumente gefunden."));
    // With -uml the matched term is echoed in bold with its umlauts as HTML entities.
    assertTrue(search("-queries", "gr\u00f6\u00dfe", "-high", "-uml").contains("<b>gr&ouml;&szlig;e</b>"));
  }

  @Test
  public void streamingSearchPrintsIndexWideIds() throws Exception {
    write("one/a.txt", "apples");
    write("two/b.txt", "apples");
    index("-dir", path("one"), "-index", path("idx"));
    // The second run adds to the same index instead of replacing it, giving ids 0 and 1.
    index("-dir", path("two"), "-index", path("idx"));
    List<String> plain = ids(search("-queries", "apples"));
    // With paging off, results are streamed with the same index-wide ids but without the total
    // line.
    String streamed = search("-queries", "apples", "-paging", "false");
    assertEquals(Arrays.asList("0", "1"), plain);
    assertEquals(plain, ids(streamed));
    assertFalse(streamed.contains("total matching documents"));
  }

  @Test
  public void missingQueryAndHelp() throws Exception {
    write("docs/a.txt", "apples");
    index("-dir", path("docs"), "-index", path("idx"));
    String msg = "Kein gueltiges Suchmuster '-queries <Suchmuster>' angegeben!";
    assertTrue(search().contains(msg));
    assertTrue(search("-queries", "").contains(msg));
    // -h runs in a child JVM on this class path, with stderr merged into stdout, so its exit code
    // and usage text can be checked apart from this test run.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "dalvolix.SearchFiles", "-h").redirectErrorStream(true).start();
    String usage = new String(readAll(p), "UTF-8");
    assertEquals(0, p.waitFor());
    assertTrue(usage.startsWith("Usage:"));
    assertFalse(usage.contains("Kein gueltiges"));
  }

  private static byte[] readAll(Process p) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    // read blocks until at least one byte arrives or returns -1 at end of stream, so the loop
    // stops only when the child's output closes.
    for (int n; (n = p.getInputStream().read(b)) > 0;) {
      buf.write(b, 0, n);
    }
    return buf.toByteArray();
  }
}
