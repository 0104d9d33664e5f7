/*
 * Static helpers that swap HTML entities, inline image sources as base64 data URIs, fill ${key}
 * placeholders from a resource bundle, rewrite the logo or title in fixed product pages, and save
 * uploaded bytes under the web app directory. Page paths are built from the server.home system
 * property, and pages are read and written in the platform file.encoding. The page editors parse
 * the whole file with htmlparser, let a DULUpdateVisitor change the node tree, and only then
 * overwrite the same file. Most methods print exceptions rather than throw them; storeFile is the
 * exception and rethrows.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.sym.adsm.common.webclient.util.DULUpdateVisitor;
import com.adventnet.sym.adsm.start.util.SDInstallUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Parser;
import org.htmlparser.util.NodeList;

/**
 * The util class which does html pages and forms handling.
 */
public class HtmlUtil
{
  private static Logger logger = Logger.getLogger(HtmlUtil.class.getName());
  /**
   * Computed once at class load from user.dir, not server.home; it ends in a separator so file and
   * subdirectory names can be appended directly, and storeFile confines every write to it.
   */
  private static String imageDir = System.getProperty("user.dir") + File.separator + ".." +
                                           File.separator + "webapps" +
                                           File.separator + "adssp" +
                                           File.separator;

  /**
   * Returns null for null input. The keys contain no regex metacharacters, so replaceAll matches
   * them literally. "&amp;" is handled last so that only one level is decoded: "&amp;lt;" matches
   * no earlier key and becomes "&lt;", not "<".
   */
  public static String htmlUnescape(String str) {
    if (str != null) {
        String[] keys = { "&gt;", "&lt;", "&quot;", "&#39;", "&amp;" };
        String[] vals = { ">", "<", "\"", "'", "&" };
        for (int i=0;i<keys.length;i++) {
            String s = keys[i];
            if (str.contains(s)) {
                str=str.replaceAll(s, vals[i]);
            }
        }
    }
    return str;
  }
  
  /**
   * "&" must be replaced first. Otherwise the ampersands added for ">", "<" and '"' would be
   * escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
   */
  public static String htmlEscape(String str) {
      // Null passes through; "a<b" becomes "a&lt;b". Single quotes are not escaped.
      if (str != null) {
          String[] keys = { "&", ">", "<", "\"" };
          String[] vals = { "&amp;", "&gt;", "&lt;", "&quot;" };
          for (int i=0;i<keys.length;i++) {
              String s = keys[i];
              if (str.contains(s)) {
                  str=str.replaceAll(s, vals[i]);
              }
          }
      }
      return str;
    }
  
  /**
   * Rewrites the file in place through a temp file in server.home/temp named by the current
   * millisecond time, then deletes the original and renames the temp file over it. Errors are
   * printed, not thrown.
   */
  public static void replaceBase64Image(String htmlFile)
  {
    BufferedReader br = null;
    BufferedWriter bw = null;
    try 
    {
      String tempFile=System.getProperty("server.home")+File.separator+"temp"+File.separator+String.valueOf(new Date().getTime())+".html";
      br = new BufferedReader(new FileReader(htmlFile));
      bw = new BufferedWriter(new FileWriter(tempFile));
      for (String reportLine; (reportLine = br.readLine()) != null;)
      {
        if (reportLine.indexOf("<img ") != -1)
        {
          String imgTag = "";
          // Only the first "<img " on each line is handled.
          int startIndex = reportLine.indexOf("<img ");
          int endIndex;
          // Lines are joined without a separator until a '>' follows the tag start; reaching end
          // of file throws, which the catch below prints.
          while ((endIndex = reportLine.indexOf(">", startIndex)) == -1)
          {
            String nextLine = br.readLine();
            if (nextLine == null)
            {
              throw new IOException("Unterminated img tag in " + htmlFile);
            }
            reportLine = reportLine + nextLine;
          }
          imgTag = reportLine.substring(startIndex, endIndex);
          // The source is the text between the first double quote after the first "src" and the
          // next double quote, so it must be double-quoted.
          int srcStart = imgTag.indexOf("src");
          srcStart = imgTag.indexOf("\"", srcStart) + 1;
          String imgPath = imgTag.substring(srcStart, imgTag.indexOf("\"", srcStart));
          // The untouched value is kept because that exact text is what gets replaced in the line.
          String imgPathCopy = imgPath;
          String contextPath=SDInstallUtil.getContextPathName(null);
          // Strips the context path, with or without a leading slash: context "adssp" and
          // "/adssp/images/a.gif" give "/images/a.gif".
          if((contextPath != null) && (!(contextPath.equals(""))))
          {
            if(imgPath.startsWith(contextPath))
            {
              imgPath=imgPath.substring(contextPath.length());
            }
            else if(imgPath.startsWith("/"+contextPath))
            {
              imgPath=imgPath.substring(contextPath.length()+1);
            }
          }
          logger.log(Level.FINE, "Image to be replaced:" + imgPath);
          if(!(imgPath.equals("")))
          {
            String base64src=ImageUtil.getBase64Image(System.getProperty("server.home") + File.separator + "webapps" +
                                                      File.separator + "adssp" + File.separator +imgPath); 
            // Every occurrence of the original src text in the line is replaced; the MIME type is
            // always image/bmp.
            reportLine=reportLine.replace(imgPathCopy,"data:image/bmp;base64,"+base64src);
          }
        }
        bw.write(reportLine);
        bw.newLine();
      }
      // Closing here flushes the writer into the temp file before the delete and rename; the
      // finally block closes again, which is harmless on closed streams.
      br.close();
      bw.close();
      File removeFile=new File(htmlFile);
      removeFile.delete();
      File reportFile=new File(tempFile);
      reportFile.renameTo(removeFile);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (br != null)
      {
        try
        {
          br.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      if (bw != null)
      {
        try
        {
          bw.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Replaces the ${key} placeholders in the message with the values from the resource bundle;
   * ${requestContextPath} is replaced with the context path.
   *
   * @param message
   *        Message:contains the placeholders to be translated.
   * @param rb
   *        rb:The resource bundle from which the values are to be picked.
   * @return new message text with the placeholders replaced.
   */
  public static String replaceResourceBundle(String message, ADSSPResourceBundle rb)
  {
    StringBuffer sbf = new StringBuffer();
    // Group 1 is the text up to the first '}', and the trailing '.' consumes that brace: "Hi
    // ${user.name}!" gives key "user.name" and whole match "${user.name}".
    Pattern pattern = Pattern.compile("\\$\\{([^\\}]*).");
    Matcher matcher = pattern.matcher(message);
    while (matcher.find())
    {
      String groupString = matcher.group(1);
      logger.log(Level.INFO,groupString);
      if("requestContextPath".equals(groupString))
      {
        groupString=SDInstallUtil.getContextPathName(null);
      }
      else
      {
        groupString = (String) rb.handleGetObject(groupString);
      }
      if (groupString == null)
      {
        // A key the bundle lacks keeps its original placeholder text.
        groupString = matcher.group();
      }
      // The value is quoted, so '$' and '\' inside it are copied literally.
      matcher.appendReplacement(sbf, Matcher.quoteReplacement(groupString));
    }
    // Copies the text after the last placeholder.
    matcher.appendTail(sbf);
    return sbf.toString();
  }

  public static String getLogonCustomizationFilePath()
  {
    String productHomeDir = System.getProperty("server.home");
    // An unset server.home yields a path starting with "null" through string concatenation.
    String path = productHomeDir + File.separator + "webapps" +
            File.separator + "adssp" + File.separator +"html"
             + File.separator + "DomainLogin.html";
     return path;
  }
  public static String getWebclientIndexFilePath()
  {
      String productHomeDir = System.getProperty("server.home");
      String path = productHomeDir + File.separator + "webapps" +
              File.separator + "adssp" + File.separator +"webclient"
               + File.separator + "index.html";
       return path;
  }
  public static String getSelfServiceIndexFilePath()
  {
      String productHomeDir = System.getProperty("server.home");
      String path = productHomeDir + File.separator + "webapps" +
              File.separator + "adssp" + File.separator +"selfservice"
               + File.separator + "index.html";
       return path;
  }
  /**
   * The page is fully parsed and visited before the FileOutputStream truncates it, because both
   * use the same path.
   */
  public static void setLogonOnDULPage(Properties p)
  {
    FileOutputStream fos = null;
    OutputStreamWriter osr = null;
    BufferedWriter out = null;
    try
    { 
    String res =null;
    String filePath = getLogonCustomizationFilePath();
    Parser parser=new Parser(filePath);
    parser.setEncoding(System.getProperty("file.encoding"));
    DULUpdateVisitor visitor = new DULUpdateVisitor("updateLogo", p);
    NodeList nList = parser.parse(null);
    nList.visitAllNodesWith(visitor);
    res=nList.toHtml();
    
    fos = new FileOutputStream(filePath);
    osr = new OutputStreamWriter(fos, System.getProperty("file.encoding"));
    out = new BufferedWriter(osr);
    out.write(res);
    
    }catch(Exception e)
    {
      e.printStackTrace();
    }
    finally{
      // The outermost writer closes first so buffered text flows through osr into fos before they
      // close.
      if(out != null)
        try {out.close();} catch(Exception e){e.printStackTrace();}
        if(osr != null)
          try {osr.close();} catch(Exception e){e.printStackTrace();}
          if(fos != null)
            try {fos.close();} catch(Exception e){e.printStackTrace();}
    }
  }
  
  public static void setTitleOnIndexPage(String title)
  {
      String webclientIndexFilePath = getWebclientIndexFilePath();
      // Escaped once here for both pages; the two-argument overload does not escape, so its direct
      // callers must pass escaped text.
      title=htmlEscape(title);
      setTitleOnIndexPage(title,webclientIndexFilePath);
      String selfServiceIndexFilePath = getSelfServiceIndexFilePath();
      setTitleOnIndexPage(title,selfServiceIndexFilePath);
  }
  
  public static void setTitleOnIndexPage(String title,String filePath)
  {
      FileOutputStream fos = null;
      OutputStreamWriter osr = null;
      BufferedWriter out = null;
      try
      { 
          Properties p = new Properties();
          p.put("title", title);
      String res =null;
      Parser parser=new Parser(filePath);
      parser.setEncoding(System.getProperty("file.encoding"));
      DULUpdateVisitor visitor = new DULUpdateVisitor("updateTitle", p);
      // The page is fully parsed before the FileOutputStream below truncates the same file.
      NodeList nList = parser.parse(null);
      nList.visitAllNodesWith(visitor);
      res=nList.toHtml();
      
      fos = new FileOutputStream(filePath);
      osr = new OutputStreamWriter(fos, System.getProperty("file.encoding"));
      out = new BufferedWriter(osr);
      out.write(res);
      
      }catch(Exception e)
      {
        e.printStackTrace();
      }
      finally{
        if(out != null)
          try {out.close();} catch(Exception e){e.printStackTrace();}
          if(osr != null)
            try {osr.close();} catch(Exception e){e.printStackTrace();}
            if(fos != null)
              try {fos.close();} catch(Exception e){e.printStackTrace();}
      }
  }
  
  /**
   * args[0] is the file name and args[1] a subdirectory relative to imageDir ("" for none,
   * otherwise ending in a separator); both are required. Returns the relative path: ("logo.png",
   * "images/") writes imageDir + "images/logo.png" and returns "images/logo.png".
   */
  public static String storeFile(File formFile,String... args) throws Exception
  {
    FileOutputStream fout=null;
    InputStream fileInput = null;
    try
    {

      fileInput=new FileInputStream(formFile);
      byte[] file=new byte[fileInput.available()];
      fileInput.read(file);

      String imageLocation=imageDir;
      if(!"".equals(args[1]))
      {
        imageLocation=imageDir+args[1];
      }
      File saveDir=new File(imageLocation);
      File writeFile=new File(imageLocation+args[0]);
      File baseDir=new File(imageDir);
      // Checked on canonical paths before any directory is made or byte written, so a name such as
      // "../x.jsp" that resolves outside imageDir is rejected.
      if(!isWithinDir(baseDir, saveDir) || !isWithinDir(baseDir, writeFile))
      {
        throw new IllegalArgumentException("Invalid file location");
      }
      if(!saveDir.exists())
      {
        saveDir.mkdirs();
      }
      logger.log(Level.INFO,"Stored location :: "+imageLocation+" :: "+args[0]);
      fout=new FileOutputStream(writeFile);
      fout.write(file);
      return (args[1]+args[0]);

    } 
    catch(Exception ex)
    {
      // Rethrown unchanged; the finally block still closes both streams.
      throw ex;
    }
    finally
    {
      if(fout!=null){try{fout.close();}catch(Exception e){e.printStackTrace();}}
      if(fileInput!=null){try{fileInput.close();}catch(Exception e){e.printStackTrace();}}
    }
  }

  private static boolean isWithinDir(File baseDir, File target) throws IOException
  {
    String basePath = baseDir.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    // A trailing separator on the prefix keeps a sibling such as "/w/adssp2" from counting as
    // inside "/w/adssp".
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return targetPath.equals(basePath) || targetPath.startsWith(prefix);
  }


}
