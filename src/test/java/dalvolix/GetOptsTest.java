/*
 * Writes a small option file and checks how GetOpts reads it. The file is read once as per-section
 * line lists and once as per-section text blocks. The test also checks command-line parsing,
 * defaults for absent options, and the results a missing file gives each reader.
 */
package dalvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The option-file and command-line rules that both programs rest on. */
public class GetOptsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void optionFilesAndCommandLine() throws Exception {
    File f = tmp.newFile("x.opt");
    // Text before the first bracketed header belongs to no section, so the assertions below expect
    // exactly three keys: List, Text and Empty.
    Files.write(f.toPath(), ("before\n% comment\n[List]\n  Txt \n  % kept\n\n[Text]\nA\n\n%c\nB\n\n[Empty]\n")
        .getBytes("UTF-8"));
    HashMap<String, java.util.ArrayList<String>> lists = GetOpts.getOptionListFromFile(f.getPath());
    // Lines are trimmed, and an indented line starting with % survives as "% kept", while the
    // unindented comment before the sections does not.
    assertEquals(Arrays.asList("Txt", "% kept"), lists.get("List"));
    assertEquals(3, lists.size());
    HashMap<String, String> texts = GetOpts.getOptionStringFromFile(f.getPath());
    // The text reader returns a section as one string whose lines end in \r\n, and a header with
    // no lines yields "" rather than null.
    assertEquals("A\r\n\r\n\r\nB\r\n", texts.get("Text"));
    assertEquals("", texts.get("Empty"));
    // A missing file gives a map without the key instead of throwing.
    assertFalse(GetOpts.getOptionListFromFile(tmp.getRoot() + "/none").containsKey("List"));

    // A flag with no value such as -v is stored as "1", and the bare word "src" is stored under
    // the positional key "1".
    HashMap<String, String> args = GetOpts.getOptionsFromCommandLine(
        new String[] {"-v", "-dir", "d", "src"});
    assertEquals("1", args.get("v"));
    assertEquals("d", args.get("dir"));
    assertEquals("src", args.get("1"));
    assertEquals("index", GetOpts.getOptionsWithDefault(args, "index", "index"));
    assertEquals("lucene.opt", GetOpts.getOptionsWithDefault(args, "option", "lucene.opt"));
    // Unlike the section readers, getStringsFromFile answers a missing file with null.
    assertNull(GetOpts.getStringsFromFile(tmp.getRoot() + "/none"));
  }
}
