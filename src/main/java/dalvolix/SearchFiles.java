/*
 * Command-line search over a Lucene index that either prints every raw hit or builds a filtered,
 * templated result listing. main reads arguments into locals and the static fields (operator,
 * days, filter, sortDate, oQuery, pathFilter) and rewrites the query string according to operator.
 * It then hands doPagingSearch two parsed queries: one for matching and one without wildcards or
 * quotes for highlighting. doPagingSearch loads HTML templates from the option file into opts,
 * tests each hit's age, filter bits and path prefix, and fills placeholders per hit and for the
 * whole page. getAgeString must run for a hit before its age test, because it sets the shared
 * diffDays that the test reads.
 */
package dalvolix;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/** Simple command-line based search demo. */
public class SearchFiles {
  /**
   * Every format is fixed to GMT and Locale.US, so parsing does not depend on the machine's
   * default zone or locale; getAgeString parses the index's "modified" values with MINUTE_FORMAT.
   */
  private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
  private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yyyy", Locale.US);
  private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("yyyyMM", Locale.US);
  private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
  private static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("yyyyMMddHH", Locale.US);
  private static final SimpleDateFormat MINUTE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
  private static final SimpleDateFormat SECOND_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
  private static final SimpleDateFormat MILLISECOND_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);

  static {
    YEAR_FORMAT.setTimeZone(GMT);
    MONTH_FORMAT.setTimeZone(GMT);
    DAY_FORMAT.setTimeZone(GMT);
    HOUR_FORMAT.setTimeZone(GMT);
    MINUTE_FORMAT.setTimeZone(GMT);
    SECOND_FORMAT.setTimeZone(GMT);
    MILLISECOND_FORMAT.setTimeZone(GMT);
  }

  /**
   * Filled from the option file at the start of each paging search; DataLines, TitleLines and the
   * search and data-line templates fall back to an empty string when their key is missing.
   */
  static HashMap<String, String> opts;	// Options for HTML-Data per Searchhit

  static int operator=0;		// Suchoperator: 1 = AND, 2 = Phrase
  static int days=0;			// Anzeigezeitraum
  static int filter=0;			// Suchfilter 
  /**
   * Written by getAgeString for each hit and compared against days in the paging search, so it
   * holds the age of the document aged last.
   */
  static int diffDays=0;		// Diff-Days von einem zurückliegendem Datum
  static boolean sortDate = false;	// Sortierung nach Dokumentenalter
  static String   oQuery = null;	// Originale Suchanfrage
  static String   pathFilter = "";	// Pfad-Filter


  private SearchFiles() {}

  /** Simple command-line based search demo. */
  public static void main(String[] args) throws Exception {
    String usage =
      "Usage:\tjava org.apache.lucene.demo.SearchFiles [-index dir] [-field f] [-repeat n] [-queries file] [-raw] [-high] [-norms field] [-paging hitsPerPage]";
    usage += "\n\tSpecify 'false' for hitsPerPage to use streaming instead of paging search.";
    if (args.length > 0 && ("-h".equals(args[0]) || "-help".equals(args[0]))) {
      System.out.println(usage);
      System.exit(0);
    }

    boolean   high  = false;		// Highlight - Option
    boolean   uml   = false;		// HTML - UML Conversion ...
    String field    = "contents";	// update to default if necessary
    String index    = "index";		// update to your local settings
    String option   = "infosystem.opt";	// update to your local settings	
    String queries  = null;
    boolean paging  = true;		// false: streaming search

    // Each option that takes a value reads args[i+1] and skips it with an extra i++; unknown
    // arguments are ignored.
    for(int i=0;i<args.length;i++) {
      if ("-index".equals(args[i])) {
        index = args[i+1];

	i++;
      } else if ("-field".equals(args[i])) {
        field = args[i+1];

	i++;
      } else if ("-option".equals(args[i])) {
        option = args[i+1];

	i++;
      } else if ("-queries".equals(args[i])) {
        queries = args[i+1];

        // decode URL-encoded spaces and quotes
        queries=queries.replace("%20"," ");
        queries=queries.replace("%22","\"");
	oQuery=queries;

	i++;
      } else if ("-high".equals(args[i])) {
                high = true;
      } else if ("-uml".equals(args[i])) {
                uml = true;
      } else if ("-date".equals(args[i])) {
                sortDate = true;
      } else if ("-operator".equals(args[i])) {
                operator=Integer.valueOf(args[i+1]);

		i++;
      } else if ("-days".equals(args[i])) {
                days=Integer.valueOf(args[i+1]);

		i++;
      } else if ("-filter".equals(args[i])) {
                filter=Integer.valueOf(args[i+1]);

		i++;
      } else if ("-path".equals(args[i])) {
                pathFilter = args[i+1];

		i++;
      } else if ("-paging".equals(args[i])) {
                paging = !"false".equals(args[i+1]);

		i++;
      }
    }

    // A missing -queries leaves an empty string, which skips the search and prints the hint at the
    // end of main.
    queries=(queries==null)?"":queries.trim();

    // HTML entities for German umlauts and ß are turned back into characters before parsing, so
    // the analyzer sees the real letters.
    queries=queries.replace("&auml;","ä");
    queries=queries.replace("&uuml;","ü");
    queries=queries.replace("&ouml;","ö");
    queries=queries.replace("&Auml;","Ä");
    queries=queries.replace("&Uuml;","Ü");
    queries=queries.replace("&Ouml;","Ö");
    queries=queries.replace("&szlig;","ß");

    // pathFilter keeps any leading slash here; doPagingSearch strips it only from its own copy.
    pathFilter=pathFilter.replace("%20"," ");

    switch(operator)
    {
	case 1:
	  int aPos=queries.indexOf(" AND ");
	  int oPos=queries.indexOf(" OR ");
	  int nPos=queries.indexOf(" NOT ");
	  int lPos=queries.indexOf('"');

	  // indexOf never returns less than -1, so the sum is -4 only when none of " AND ", " OR ", "
	  // NOT " or a quote appears. Then the words, split on runs of spaces, are joined with AND:
	  // "foo  bar baz" becomes "foo AND bar AND baz". If any operator or quote is present, the
	  // query stays as typed.
	  if (aPos+oPos+nPos+lPos==-4)	// kein Operator gefunden 
	  {
		String[] wrds=queries.split(" +");
		queries="";
		for(int i=0;i<wrds.length;i++)
		{
			if (i>0) queries+=" AND ";
			queries+=wrds[i];
		}
	  }
	  break;

	case 2:
	  // Operator 2 wraps the whole input in quotes so that the parser reads it as one phrase.
	  queries="\""+queries+"\"";
	  break;

	default:
		
    }

    IndexReader reader = DirectoryReader.open(FSDirectory.open(new File(index)));
    IndexSearcher searcher = new IndexSearcher(reader);

    Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_40);

    if (queries != null && queries.length() > 0) {
      QueryParser parser = new QueryParser(Version.LUCENE_40, field, analyzer);
      // The highlighting query drops asterisks and quotes, so highlighting works on plain terms
      // even when the search used wildcards or a phrase.
      String  hq = queries.replace("*","");				// query without wildcards for highlighting
      Query query  = parser.parse(queries);
      Query hquery = parser.parse(hq.replace("\"",""));

      // In -high mode stdout carries only the HTML page, so every diagnostic print is guarded by
      // !high.
      if (!high)
        System.out.println("Suche nach: "+query.toString(field));

      if (paging)
        doPagingSearch(searcher, query, hquery,high,sortDate,pathFilter,option,oQuery,uml);
      else
        doStreamingSearch(searcher, query);

      reader.close();
    }
    else
      System.out.println("Kein gueltiges Suchmuster '-queries <Suchmuster>' angegeben!");
  }

  /**
   * Runs the query with a collector that prints every matching document
   * as it is found, without paging.
   */
  public static void doStreamingSearch(final IndexSearcher searcher, Query query) throws IOException {
    
    // Document numbers passed to collect are relative to the current segment, so the docBase from
    // setNextReader is added to get the index-wide id; the scorer from setScorer scores that same
    // document.
    Collector streamingHitCollector = new Collector() {
      private Scorer scorer;
      private int docBase;
      
      // simply print docId and score of every matching document
      public void collect(int doc) throws IOException {
        System.out.println("doc="+(doc + docBase) + " score="+scorer.score());
        System.out.println("     doc="+(doc + docBase) + " score="+scorer.score());
      }

      // Returning true lets the searcher deliver hits in any order, which fits because each hit is
      // printed on its own.
      public boolean acceptsDocsOutOfOrder() {
        return true;
      }

      public void setScorer(Scorer scorer) throws IOException {
        this.scorer = scorer;
      }

	public void setNextReader(AtomicReaderContext context) throws IOException {
	this.docBase = context.docBase;
	}
    };
    
    searcher.search(query, streamingHitCollector);
  }

  /**
   * Collects up to 1000 hits (by relevance or by document age), filters them by
   * age, filter bits and path, and prints either a plain list or the HTML output
   * built from the templates in the option file.
   */
  public static void doPagingSearch(IndexSearcher searcher, Query query, Query hquery, boolean high, boolean sortDate, String filterPath, String option, String oQuery, boolean uml) throws IOException {
 
    // At most 1000 hits are fetched, and all of them are handled in a single pass with no further
    // page.
    int hitsPerPage = 1000;

    ScoreDoc[] hits;
    int numTotalHits;

    if(sortDate)
    {
      // A reverse string sort on "modified" puts the newest documents first, because yyyyMMddHHmm
      // strings order lexically in time order.
      Sort sort = new Sort(new SortField("modified", SortField.Type.STRING, true));

      // The flags make the collector fill sort fields and track scores, so hits[i].score is still
      // set for %sco% when results are sorted by date.
      TopFieldCollector collector = TopFieldCollector.create(sort, hitsPerPage, true, true, true, true );
      searcher.search(query, collector);

      hits = collector.topDocs().scoreDocs;
      numTotalHits = collector.getTotalHits();
    }

    else
    {
      TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, false);

      searcher.search(query, collector);

      hits = collector.topDocs().scoreDocs;
      numTotalHits = collector.getTotalHits();
    } 

// Highlighter
    Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_40);

    QueryScorer scorer = new QueryScorer(hquery);
    // escapeHtml serves as the highlighter's encoder, so document text inside fragments is escaped
    // while the bold tags from SimpleHTMLFormatter stay as markup.
    Highlighter highlighter = new Highlighter(new SimpleHTMLFormatter(), SearchFiles::escapeHtml, scorer);
  
    int maxNumFragmentsRequired = 10;
    String fragmentSeparator = "...<br>";

    // Fragments are about 80 characters long but are kept together around a matched span; up to 10
    // of them are joined with the separator.
    Fragmenter fragmenter = new SimpleSpanFragmenter(scorer, 80);
    highlighter.setTextFragmenter(fragmenter);
// END - Highlighter

    if (!high)
       System.out.println(numTotalHits + " total matching documents");

    int start = 0;
    int end = Math.min(hits.length, start + hitsPerPage);

    String 	htmlData="";		// Texte alle gefundenen Dokumente
    String 	out="";
    opts=GetOpts.getOptionStringFromFile(option);

    if (high)
    {
      out=opts.get("HeadLines");
    }

    int 	cFound=0;

    // A leading slash is removed so that the filter can be compared with realPath, which is also
    // built without one.
    int fLen=filterPath.length();
    if (fLen>0&&filterPath.substring(0,1).equals("/"))
    {
	filterPath=filterPath.substring(1);
	fLen--;
    }

    // numTotalHits is reused to count hits that pass the age and filter-bit tests, so %tot% and
    // %lnr% show that count rather than the match count printed above.
    numTotalHits=0;

  for (int i = start; i < end; i++) 
  {
      Document doc                  = searcher.doc(hits[i].doc);
      String vpath                  = doc.get("vpath");
      String path                   = doc.get("path");
      String modified               = doc.get("modified");

      String dFilter                = doc.get("filter");
      int    docFilter              = (dFilter==null) ? 0 : Integer.parseInt(dFilter);

      String nData                  = opts.get("DataLines");
      if (nData==null) nData="";

      // For path "/a/b/c.txt", l is 4, realPath is "a/b" and docName is "c.txt"; a path with no
      // slash gives an empty realPath and the whole path as docName.
      int l=(path==null)?-1:path.lastIndexOf("/");

      String realPath=(l<0)?"":path.substring(0,1).equals("/")?path.substring(1,l):path.substring(0,l);
      String docName=(path==null)?"":path.substring(l+1).trim();

      // vpath holds alternative paths separated by "|"; these become "; " so the value can be
      // displayed and also split. If the first entry differs from realPath, realPath is appended
      // as one more candidate for the path filter.
      if (vpath==null||vpath.isEmpty())
      {
	vpath=realPath;
      }
      else
      {
	vpath=vpath.replace("|","; ");
      }

      String[] vpaths=vpath.split("; ");
      
      if (vpaths[0]!=null&&!vpaths[0].isEmpty())
      {
	String docPath=vpaths[0];

        if (!docPath.equals(realPath))
        {
	  vpaths=(vpath+"; "+realPath).split("; ");
        } 
      } 

      String 	alter="";

      // A missing or unparsable modified date leaves alter empty, and since getAgeString has
      // already reset diffDays to 0, such a hit passes the day limit.
      try
      {
	alter=getAgeString(modified);
      }
      catch (Exception e)
      {
	e.printStackTrace();
      }

      boolean verify=(fLen==0); 
      boolean filterOk=false;

      // A hit passes if no day limit is set or its age in days is within the limit, and if either
      // side's filter bits are 0 or the two share a bit. Doc bits 5 pass filter 4 (5&4=4) and fail
      // filter 2 (5&2=0).
      if ((days==0||diffDays<=days) && (docFilter==0||filter==0||(docFilter&filter)>0))
      {
	numTotalHits++;
	filterOk=true;
      }
       
      if (!verify)
      {
        for (String vp:vpaths)
        {
	  // The path filter is a plain prefix test against each candidate, so filter "a/b" matches
	  // both "a/b/c" and "a/bc".
	  if (vp.length()>=fLen&&filterPath.equals(vp.substring(0,fLen)))
	  {
	    verify=true;
	    break;
          } 
        }
      }

      // A hit dropped here by the path test has already been counted in numTotalHits if it passed
      // the age and bit test.
      if (!verify||!filterOk) continue;

      if (!high)
        System.out.println("doc="+hits[i].doc + " score="+hits[i].score);
      else
      {
        // cFound counts only the hits actually output, and it fills %fnd%.
        cFound++;			// Ein Suchergebnis

        if(path != null)  
        {
	  if (high)
	  {
	    // A name without a dot gives el = -1, so the whole name becomes the extension.
	    int el=docName.lastIndexOf(".");
            String docExt=docName.substring(el+1).trim();

	    // %lnr% gets the running count of hits that passed the age and bit tests, so the numbers
	    // can skip where the path filter removed a hit; %sco% is the score times 100, truncated.
	    nData=nData.replace("%alter%",alter);
	    nData=nData.replace("%lnr%",Integer.toString(numTotalHits));
	    nData=nData.replace("%doc%",escapeHtml(docName));
	    nData=nData.replace("%vpfa%",escapeHtml(vpath));
	    nData=nData.replace("%pfa%",escapeHtml(realPath));
	    nData=nData.replace("%ext%",escapeHtml(docExt));
	    nData=nData.replace("%sco%",Integer.toString((int)(hits[i].score*100.0f)));

	    String text=doc.get("contents");
	      if (text!=null)
	      {
	        TokenStream tokenStream= analyzer.tokenStream("contents", new StringReader(text));

	        try
	        {
		    // If the highlighter throws, the snippet placeholder is simply cleared and the hit is
		    // still output.
		    String result = highlighter.getBestFragments(tokenStream, text, maxNumFragmentsRequired, fragmentSeparator);
		    nData=nData.replace("%hig%",result);
	        }
		  catch (Exception e)
	        {
		    nData=nData.replace("%hig%","");
	        }
	      }
	      else nData=nData.replace("%hig%","");


	    String title=doc.get("title");
	    if (title!=null)
	    {
	      // The TitleLines template, with %tit% filled in, is inserted only when the document has
	      // a title; otherwise %title% is removed.
	      String nTit=opts.get("TitleLines");
	      if (nTit==null) nTit="";
 
	      nTit=nTit.replace("%tit%",escapeHtml(title));
	      nData=nData.replace("%title%",nTit);
	    }
	    else nData=nData.replace("%title%","");

	    htmlData+=nData;
	  }

          else
          {
            System.out.println((i+1) + ". " + path);
            String title = doc.get("title");
            if (title != null) {
              System.out.println("   Title: " + doc.get("title"));
            }
          }
        } 

	else 
        {
          System.out.println((i+1) + ". " + "No path for this document");
        }
      }
    }

    if (high)
    {
      String sea;

      // AllSearchLines or PathSearchLines is chosen by whether a path filter remains after its
      // leading slash was stripped.
      if (fLen==0) sea=opts.get("AllSearchLines"); else sea=opts.get("PathSearchLines");
      if (sea==null) sea="";

      // end > 0 means the index returned some hit, even if every hit was filtered out afterwards.
      String dataLines=(end>0)?opts.get("WithDataLines"):opts.get("NoDataLines");
      if (dataLines==null) dataLines="";

      // %dataLines% and %search% are substituted first, so that placeholders inside those
      // templates are filled by the replacements that follow.
      out=out.replace("%dataLines%",dataLines);

      out=out.replace("%search%",sea);

      String where = (pathFilter.isEmpty())?"":"in <span class='sdat'>"+escapeHtml(pathFilter)+"</span>";
      String sortdate = (sortDate)?"1":"0";
      String sortierung = (sortDate)?"Alter":"Relevanz";
      String altSortierung = (sortDate)?"Relevanz":"Alter";
      String altSortMode = (sortDate)?"":"-date";
      // The alternate-sort link toggles the mode: in date mode " -date" is removed from the
      // original query, otherwise " &sortdate=1" is appended.
      String altSortQuery = escapeHtml((sortDate)?oQuery.replace(" -date",""):oQuery+" &sortdate=1");

      // The query is shown as the user typed it after URL decoding, with " AND " rendered as a
      // space.
      out=out.replace("%query%",escapeHtml(oQuery.replaceAll(" AND "," ")));
      out=out.replace("%path%",escapeHtml(filterPath));
      out=out.replace("%tot%",Integer.toString(numTotalHits));
      out=out.replace("%ndo%",Integer.toString(hits.length));
      out=out.replace("%fnd%",Integer.toString(cFound));
      out=out.replace("%data%",htmlData);
      out=out.replace("%where%",where);
      out=out.replace("%path%",escapeHtml(pathFilter));
      out=out.replace("%days%",Integer.toString(days));
      out=out.replace("%operator%",Integer.toString(operator));
      out=out.replace("%sortdate%",sortdate);
      out=out.replace("%sortierung%",sortierung);
      out=out.replace("%altSortierung%",altSortierung);
      out=out.replace("%altSortMode%",altSortMode);
      out=out.replace("%altSortQuery%",altSortQuery);

      // With -uml, the umlauts in the finished page are turned into entities.
      if (uml) out=uml2html(out);

      System.out.println(out);
    }

    return;
  }

  /**
   * Maps null to an empty string and escapes <, >, double and single quotes; & is left as it is.
   */
  private static String escapeHtml(String text)
  {
      if (text==null) return "";
      return text.replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
  }

  static String uml2html(String text)
  {
      // The plain umlaut characters are handled first, then a set of multi-character sequences
      // from wrongly decoded text is mapped to the same entities.
      text=text.replace("Ö","&Ouml;");
      text=text.replace("ö","&ouml;");
      text=text.replace("ä","&auml;");
      text=text.replace("Ü","&Uuml;");
      text=text.replace("ü","&uuml;");
      text=text.replace("ß","&szlig;");
      text=text.replace("Ä","&Auml;");

      // mis-encoded umlauts
      text=text.replace("™","&Ouml;");
      text=text.replace("Ã¶","&ouml;");
      text=text.replace("”","&ouml;");
      text=text.replace("Ã¤","&auml;");
      text=text.replace("„","&auml;");
      text=text.replace("š","&Uuml;");
      text=text.replace("Ã¼","&uuml;");
      text=text.replace("Ž","&Auml;");
      text=text.replace("ÃŸ","&szlig;");
      text=text.replace("á","a");
      text=text.replace("Ãœ","&Uuml;");
      text=text.replace("Ã„","&Auml;");
      text=text.replace("Ã–","&Ouml;");

      return(text);
  }

  /**
   * Synchronized because it writes the shared static diffDays, which the caller reads right after
   * the call. It returns the age as German units, with zero units left out, so a document from
   * today gives an empty string.
   */
  public static synchronized String getAgeString(String dateString) throws Exception {

    diffDays=0;
    Calendar cCal=Calendar.getInstance();
    Calendar fCal=Calendar.getInstance();

    fCal.setTime(MINUTE_FORMAT.parse(dateString));		// Dokumentendatum

    int fmonth=fCal.get(Calendar.MONTH)+1;
    int fday=fCal.get(Calendar.DAY_OF_MONTH);
    int fyear=fCal.get(Calendar.YEAR);

    int cmonth=cCal.get(Calendar.MONTH)+1;
    int cday=cCal.get(Calendar.DAY_OF_MONTH);
    int cyear=cCal.get(Calendar.YEAR);

    int dday=0;
    int dmonth=0;
    int dyear=0;

    // Borrowing a month, for example: a document from day 20 of a 31-day month with today being
    // day 5 gives dday = 31 - 20 + 5 = 16, and the document month is moved on by one.
    if (fday>cday) 
    {
	dday=fCal.getActualMaximum(Calendar.DAY_OF_MONTH)-fday+cday; 
	fmonth++;
    }
    else dday=cday-fday;

    // Borrowing a year the same way: document month 11 and current month 3 give dmonth = 12 - 11 +
    // 3 = 4, and the document year is moved on by one.
    if (fmonth>cmonth) 
    {
	dmonth=12-fmonth+cmonth; 
	fyear++;
    }
    else dmonth=cmonth-fmonth;

    dyear=cyear-fyear;

    String out="";

    // Approximates the total age in days, for example 1 year, 4 months and 16 days gives
    // (int)(365.25 + 122 + 16) = 503.
    diffDays = (int)(dyear*365.25+dmonth*30.5+dday);

    if (dyear>1) out+=String.valueOf(dyear)+" Jahre";
    else if (dyear==1) out+=String.valueOf(dyear)+" Jahr";

    // Each further unit is prefixed with ", " once some text already exists, giving for example "1
    // Jahr, 4 Monate, 16 Tage".
    if (dmonth>1) out+=((out!="")?", ":"")+String.valueOf(dmonth)+" Monate";
    else if (dmonth==1) out+=((out!="")?", ":"")+String.valueOf(dmonth)+" Monat";


    if (dday>1) out+=((out!="")?", ":"")+String.valueOf(dday)+" Tage";
    else if (dday==1) out+=((out!="")?", ":"")+String.valueOf(dday)+" Tag";

    return(out);
  }
}
