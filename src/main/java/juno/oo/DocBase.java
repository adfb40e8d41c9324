/*
 * Implements the Base storage interface for documents and directories by sending requests to the
 * server's netoffice handler through cApplet.fastX and parsing its text replies. Listing works as
 * a cursor. queryDocs or queryDirs fetches rows split by rowDel, then nextDoc or nextDir parses
 * one row per call into a Doc or Dir, with fields split by itemDel and the position kept in
 * dirIdx. The two root directories are served locally from rootDirs and rootKeys without a server
 * call. Document content and full text go over raw HTTP to the FastX path, while metadata, access
 * and removal requests go through DX calls.
 */
package juno.oo;

import fastx.FastX;

import freelance.ResCache;
import freelance.cApplet;
import freelance.cUniEval;
import freelance.plus.transfers.Base64;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import netoffice.db.Base;

public class DocBase extends Base
{
  /**
   * Display names of the root directories, parallel to rootKeys: the entry at index i has its key
   * at the same index, so both arrays must keep the same length and order.
   */
  protected static String[] rootDirs = { "Dokumenty", "Šablony" };
  protected static String[] rootKeys = { "DOC", "TEMPL"};

  /**
   * Cursor position shared by nextDoc and nextDir; queryDocs and queryDirs reset it to -1, so only
   * one listing per instance can be iterated at a time.
   */
  int dirIdx;

  /**
   * Separates rows in a server reply; itemDel separates the fields inside one row.
   */
  public static final String rowDel = new String(new byte[] {1});
  public static final String itemDel = new String(new byte[] {2});

  //////////////////////////////////////////////////////////////////////////////////////////
  //  D Ó K U M E N T Y
  //////////////////////////////////////////////////////////////////////////////////////////

  // queryDocs nemusi vracet vector s polozkami, muze vracet objekt reprezentujici dotaz
  // cursor, statement...
  public Object queryDocs(Base.Dir dir, String objWhere, String objOrder) throws Exception
  {
    dirIdx = -1;
    FastX.XRESULT xr=cApplet.fastX().DX("netoffice",
      (cUniEval.par("_act","queryDocs")+
       cUniEval.par2WEB("KEY",dir.KEY)+
       cUniEval.par("DIR_ID",dir.ID)+
       cUniEval.par2WEB("WHERE",cApplet.defStr(objWhere))+
       cUniEval.par("ORDER",cApplet.defStr(objOrder))));
    // A null DX result gives null, which nextDoc treats as an empty listing; otherwise the reply
    // is split into one string per document row.
    if (xr!=null)
    {
      return cApplet.strTokenize(xr.data,rowDel);
    }
    return null;
  }

  // nextDoc vraci dalsi dokument z vysledku dotazu queryDocs
  public Base.Doc nextDoc(Object suply) throws Exception
  {
    // Advances before reading, so the first call after queryDocs reads row 0.
    dirIdx++;
    if (suply != null)
    {
      String[] data = (String[])suply;
      if (dirIdx < data.length)
      {
        Base.Doc o = new Doc();
        // A row must hold at least ten fields in this order: ID, NAZEV, DESCR, OWNER, DAT_AK,
        // USR_AK, DIR_ID, KEY, TEMPL_ID and VER_CNT; the numeric ones go through string2int.
        String[] vals = cApplet.strTokenize(data[dirIdx],itemDel);
        o.ID = cApplet.string2int(vals[0]);
        o.NAZEV = vals[1];
        o.DESCR = vals[2];
        o.OWNER = vals[3];
        o.DAT_AK = vals[4];
        o.USR_AK = vals[5];
        o.DIR_ID = cApplet.string2int(vals[6]);
        o.KEY = vals[7];
        o.TEMPL_ID = cApplet.string2int(vals[8]);
        o.VER_CNT = cApplet.string2int(vals[9]);
        return o;
      }
    }
    return null;
  }
  // uzavira zdroj dat z metody queryDocs
  public void closeQueryDocs(Object suply)
  {
  }

  public byte[] loadDocData(Base.Doc o) throws Exception
  {
    FastX fx = cApplet.fastX();
  	// Downloads with a GET request whose parameters are all in the URL; only KEY is URL-encoded,
  	// and the full response body is returned as the document bytes.
  	URL url = FastX.getURL(fx.fastxPath()+
  	                       "Task="+fx.APP+".dx"+
                           "&_act=loadDocData"+
                           "&CID="+fx.CID()+
                           "&File=netoffice.xr"+
                           "&KEY="+URLEncoder.encode(o.KEY,"UTF-8")+
                           "&ID="+o.ID);
    URLConnection conn = url.openConnection();
    // prijmeme stream
    return ResCache.stream2Bytes(conn.getInputStream());
  }

  public void storeDocData(Base.Doc o, byte[] content) throws Exception
  {
    FastX fx = cApplet.fastX();
    // Uploads by POST to the bare FastX path; all parameters, including the content, go in the
    // request body rather than the URL.
    HttpURLConnection hconn = (HttpURLConnection)new URL(fx.fastxPath()).openConnection();
    hconn.setRequestMethod("POST");
    hconn.setDoInput(true);
    hconn.setDoOutput(true);     // chci do streamu vypsat data
    OutputStreamWriter output = new OutputStreamWriter(hconn.getOutputStream());
    // DATA is left open at the end so the content can be appended by the next write; the base64
    // text is also URL-encoded because its '+', '/' and '=' characters have meaning in a form
    // body.
    output.write( "Task="+fx.APP+".dx"+
                  "&_act=storeDocData"+
                  "&CID="+fx.CID()+  // prihlasovaci identifikacni cislo
                  "&File=netoffice.xr"+
                  "&KEY="+URLEncoder.encode(o.KEY,"UTF-8")+
                  "&ID="+o.ID+
                  "&DATA="
                 );
    // zakoduji base64
    output.write(URLEncoder.encode(new String(Base64.encode(content)),"UTF-8"));
    output.flush();
    output.close();
    // Reading the response makes the request complete and waits for the server; the body itself is
    // not used.
    hconn.getInputStream();
    hconn.disconnect();
  }

  public void storeDocFulltext(Base.Doc o, String fulltext, String wordList) throws Exception
  { 
    FastX fx = cApplet.fastX();
    HttpURLConnection hconn = (HttpURLConnection)new URL(fx.fastxPath()).openConnection();
    hconn.setRequestMethod("POST");
    hconn.setDoInput(true);
    hconn.setDoOutput(true);     // chci do streamu vypsat data
    OutputStreamWriter output = new OutputStreamWriter(hconn.getOutputStream());
    // TEXT passes through defStr before encoding while WORDLIST is encoded as given, so wordList
    // must not be null, since URLEncoder.encode rejects null.
    output.write( "Task="+fx.APP+".dx"+
                  "&_act=storeDocFulltext"+
                  "&CID="+fx.CID()+  // prihlasovaci identifikacni cislo
                  "&File=netoffice.xr"+
                  "&KEY="+URLEncoder.encode(o.KEY,"UTF-8")+
                  "&ID="+o.ID+
                  "&TEXT="+URLEncoder.encode(cApplet.defStr(fulltext),"UTF-8")+
                  "&WORDLIST="+URLEncoder.encode(wordList,"UTF-8")
                );
    output.flush();
    output.close();
    hconn.getInputStream();
    hconn.disconnect();
  }
  
  // store doc vraci ID ulozeneho dokumentu,
  // neuspesna akce vraci nulu.
  public int storeDoc(Base.Doc o) throws Exception
  {
    // The reply's data is parsed with string2int, so the returned ID is whatever number the server
    // wrote back.
    FastX.XRESULT xr=cApplet.fastX().DX("netoffice",
      (cUniEval.par("_act","storeDoc")+
       cUniEval.par2WEB("KEY",o.KEY)+
       cUniEval.par("DIR_ID",o.DIR_ID)+
       cUniEval.par("ID",o.ID)+
       cUniEval.par2WEB("NAZEV",o.NAZEV)+
       cUniEval.par2WEB("DESCR",o.DESCR)));
    if (xr!=null)
    {
      return cApplet.string2int(xr.data);
    }
    return 0;
  }

  // jako store doc, navic predava podminku vazby linkWhere
  public int storeLinkedDoc(Base.Doc o, String linkWhere) throws Exception
  {
    // Sends the same _act value as storeDoc, so LINK_WHERE is the only difference in the request.
    FastX.XRESULT xr=cApplet.fastX().DX("netoffice",
      (cUniEval.par("_act","storeDoc")+
       cUniEval.par2WEB("KEY",o.KEY)+
       cUniEval.par("DIR_ID",o.DIR_ID)+
       cUniEval.par("ID",o.ID)+
       cUniEval.par2WEB("NAZEV",o.NAZEV)+  
       cUniEval.par2WEB("DESCR",o.DESCR)+
       cUniEval.par2WEB("LINK_WHERE",linkWhere)));
    if (xr!=null)
    {
      return cApplet.string2int(xr.data);
    }
    return 0;
  }

  public void removeDoc(Base.Doc o) throws Exception
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void removeDoc(Base.Doc o, String linkWhere) throws Exception
  {
    // Nothing is read from the reply; the method returns once the DX call does.
    cApplet.fastX().DX("netoffice",
      (cUniEval.par("_act","removeDoc")+
       cUniEval.par2WEB("KEY",o.KEY)+
       cUniEval.par("DIR_ID",o.DIR_ID)+
       cUniEval.par("ID",o.ID)+
       cUniEval.par2WEB("LINK_WHERE",linkWhere)));
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  //  A D R E S A R E
  //////////////////////////////////////////////////////////////////////////////////////////
  public static String getKey(String nazev) throws Exception
  {
    // Returns the key at the same index as the display name, e.g. "Šablony" sits at index 1 and
    // gives "TEMPL"; an unknown name throws a RuntimeException.
    for (int i=0; i<rootDirs.length; i++)
    {
      if (rootDirs[i].equals(nazev)) return rootKeys[i];
    }
    throw new RuntimeException("Neznámý druh objektu "+nazev);
  }


  // je test, zda zadany klic je platny klic z vyctu rootKeys
  public static String checkKey(String key) throws Exception
  {
    // Loops over rootDirs.length to index rootKeys, relying on equal lengths; a known key is
    // returned as the array entry itself, e.g. "DOC" returns rootKeys[0].
    for (int i=0; i<rootDirs.length; i++)
    {
      if (rootKeys[i].equals(key)) return rootKeys[i];
    }
    throw new RuntimeException("Neznámý druh objektu "+key);
  }

  // queryDirs nemusi vracet vector s polozkami, muze vracet objekt reprezentujici dotaz
  // cursor, statement...
  public Object queryDirs(Base.Dir dir) throws Exception
  {
    dirIdx = -1;
    // A null directory means the root level: the rootDirs array itself is returned as a marker
    // that nextDir recognizes, with no server call.
    if (dir == null) return rootDirs;
    FastX.XRESULT xr=cApplet.fastX().DX("netoffice",
      (cUniEval.par("_act","queryDirs")+cUniEval.par2WEB("KEY",dir.KEY)+cUniEval.par("DIR_ID",dir.ID)));
    if (xr!=null)
    {
      return cApplet.strTokenize(xr.data,rowDel);
    }
    return null;
  }

  // nextDir vraci objekty navratu dotazu na adresare (pokud se vola s root-em,
  // vraci korenove adresare)
  public Base.Dir nextDir(Object suply) throws Exception
  {
    dirIdx++;
    // Compared by reference, so only the exact array returned by queryDirs selects the local root
    // listing.
    if (suply == rootDirs)
    {
      // bereme root->cteme lokalne
      if (dirIdx < rootDirs.length)
      {
        Base.Dir o = new Base.Dir();
        o.KEY = getKey(rootDirs[dirIdx]);
        // Root directories get negative DIR_ID values derived from their index: index 0 gives -1
        // and index 1 gives -2; their ID is not set here.
        o.DIR_ID = -dirIdx-1;
        o.NAZEV = rootDirs[dirIdx];
        return o;
      }
    }
    else if (suply != null)
    {
      String[] data = (String[])suply;
      if (dirIdx < data.length)
      {
        Base.Dir o = new Base.Dir();
        // Directory rows use the first eight fields of the document row layout, ending with KEY.
        String[] vals = cApplet.strTokenize(data[dirIdx],itemDel);
        o.ID = cApplet.string2int(vals[0]);
        o.NAZEV = vals[1];
        o.DESCR = vals[2];
        o.OWNER = vals[3];
        o.DAT_AK = vals[4];
        o.USR_AK = vals[5];
        o.DIR_ID = cApplet.string2int(vals[6]);
        o.KEY = vals[7];
        return o;
      }
    }
    return null;
  }
  // uzavira zdroj dat z metody queryDirs
  public void closeQueryDirs(Object suply)
  {
  }

  // store dir vraci ID ulozeneho adresare,
  // neuspesna akce vraci nulu.
  public int storeDir(Base.Dir o) throws Exception
  {
    // A null directory stores nothing and returns 0, the same value as a null reply.
    if (o == null) return 0;
    FastX.XRESULT xr=cApplet.fastX().DX("netoffice",
      (cUniEval.par("_act","storeDir")+
       cUniEval.par2WEB("KEY",o.KEY)+
       cUniEval.par("DIR_ID",o.DIR_ID)+
       cUniEval.par("ID",o.ID)+
       cUniEval.par2WEB("NAZEV",o.NAZEV)+
       cUniEval.par2WEB("DESCR",o.DESCR)));
    if (xr!=null)
    {
      return cApplet.string2int(xr.data);
    }
    return 0;
  }

  public void removeDir(Base.Dir o) throws Exception
  {
    // Null is ignored; only KEY and ID are sent, without DIR_ID.
    if (o == null) return;
    cApplet.fastX().DX("netoffice",
      (cUniEval.par("_act","removeDir")+
       cUniEval.par2WEB("KEY",o.KEY)+
       cUniEval.par("ID",o.ID)));
  }

  public String queryDocAccess(Base.Doc o, boolean forWrite) throws Exception
  {
    // Returns the reply text as is, or null when DX gives no result; forWrite selects W, otherwise
    // R.
    FastX.XRESULT xr=cApplet.fastX().DX("netoffice",
      (cUniEval.par("_act","queryAccess")+
       cUniEval.par("TYPE","doc")+
       cUniEval.par("RW",forWrite?"W":"R")+
       cUniEval.par2WEB("KEY",o.KEY)+
       cUniEval.par("ID",o.ID)));
    if (xr!=null)
    {
      return xr.data;
    }
    return null;
  }


  public String queryDirAccess(Base.Dir o, boolean forWrite) throws Exception
  {
    // Same request as queryDocAccess with TYPE dir, taking KEY and ID from the directory.
    FastX.XRESULT xr=cApplet.fastX().DX("netoffice",
      (cUniEval.par("_act","queryAccess")+
       cUniEval.par("TYPE","dir")+
       cUniEval.par("RW",forWrite?"W":"R")+
       cUniEval.par2WEB("KEY",o.KEY)+
       cUniEval.par("ID",o.ID)));
    if (xr!=null)
    {
      return xr.data;
    }
    return null;
  }

  public void storeDocAccess(Base.Doc o, boolean forWrite, String names) throws Exception
  {
    // Sends the same TYPE, RW, KEY and ID as queryDocAccess plus the names string in NAMES, and
    // reads nothing from the reply.
    cApplet.fastX().DX("netoffice",
      (cUniEval.par("_act","storeAccess")+
       cUniEval.par("TYPE","doc")+
       cUniEval.par("RW",forWrite?"W":"R")+
       cUniEval.par2WEB("KEY",o.KEY)+
       cUniEval.par("ID",o.ID)+
       cUniEval.par2WEB("NAMES",names)));
  }

  public void storeDirAccess(Base.Dir o, boolean forWrite, String names) throws Exception
  {
    // Directory counterpart of storeDocAccess, differing only in TYPE dir.
    cApplet.fastX().DX("netoffice",
      (cUniEval.par("_act","storeAccess")+
       cUniEval.par("TYPE","dir")+
       cUniEval.par("RW",forWrite?"W":"R")+
       cUniEval.par2WEB("KEY",o.KEY)+
       cUniEval.par("ID",o.ID)+
       cUniEval.par2WEB("NAMES",names)));
  }
}
