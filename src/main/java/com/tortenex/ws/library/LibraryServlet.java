/*
 * Answers authenticated GET requests with either an RSS 2.0 feed of recently modified library
 * items or the bytes of a single item. doGet sends requests that carry an rss parameter to
 * doGenerateRss and all others to doOpenLibrary. Both resolve paths or GUIDs through the library
 * manager bean, which is fetched from the Spring web application context on each call. Both turn a
 * StorageException into an HTML page built from a bundled template by placeholder substitution.
 * Other IO and runtime failures become a 500 response in doGet. The only state kept between
 * requests is the display-name flag read once in init.
 */
package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.SecurityUtils;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.Base64;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;
import com.tortenex.ws.attachment.Attachment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet that serves library items for download and an RSS feed of recently modified items.
 */
public final class LibraryServlet extends HttpServlet {

  /**
   * Category passed to listVisibleTypes in openFile; without get-content, only item types listed
   * under it may be downloaded.
   */
  private static final String HTTP_DOWNLOADABLE_CATEGORY = "server.downloadable.http";
  /**
   * RSS-style date with English day and month names whatever the server locale; Z prints the
   * offset of the system default zone.
   */
  private static final DateTimeFormatter RSS_DATE_FORMAT = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneId.systemDefault());
  /**
   * Used when the request has no max-results parameter.
   */
  private static final int DEFAULT_MAXIMUM_NUMBER_OF_RSS_ELEMENTS = 20;

  private static final String CLASS = LibraryServlet.class.getName();

  private static final Logger s_log = LogManager.getLogger(CLASS);

  /**
   * Absolute classpath resource read by getResourceAsString; if it is absent, the error path
   * throws IOException, which doGet answers with a 500.
   */
  private static final String SERVLET_LOAD_ERROR = "/com/tortenex/ws/library/resources/servleterror.html";

  /**
   * True puts the user's display name in dc:creator, false the composite name; stays true until
   * init reads the configuration.
   */
  private boolean m_useDisplayNamesInRss = true;

  /**
   * dollarReplace is a regular expression, so callers escape the dollar signs, as in
   * "\\$message\\$". A null newValue throws NullPointerException, which doGet reports as a 500.
   */
  private static String replaceString(final String replaceIn, final String dollarReplace, final String newValue) {
    // Quote the replacement so that '$' and '\' in the value are taken literally.
    if (newValue == null) {
      throw new NullPointerException("Missing value for " + dollarReplace);
    }
    Pattern pattern = Pattern.compile(dollarReplace);
    Matcher matcher = pattern.matcher(replaceIn);
    return matcher.replaceAll(Matcher.quoteReplacement(newValue));
  }

  @Override
  public void destroy() {
    s_log.debug("Destroying " + CLASS);
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    try {
      // The cast relies on the container's authentication producing this principal type; any other
      // Principal throws ClassCastException, which the catch below turns into a 500.
      TortenexPrincipalImpl principal = (TortenexPrincipalImpl)request.getUserPrincipal();
      if (principal == null) {
        throw new IllegalStateException("Unauthorized user, servlet should be protected");
      }

      // Only the parameter's presence matters: both "?rss" and "?rss=false" produce the feed.
      if (request.getParameter("rss") != null) {
        doGenerateRss(request, response, principal);
      }
      else {
        doOpenLibrary(request, response, principal);
      }
    }
    catch (IOException | RuntimeException e) {
      s_log.error("Unexpected error occurred, sending error response", e);
      sendError("Internal Server Error", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
    }
  }

  @Override
  public void init() throws ServletException {
    s_log.debug("Initializing " + CLASS);

    ConfigurationProperties config = getConfig();
    // Read once per servlet instance, so a configuration change takes effect only after the
    // servlet is initialized again.
    m_useDisplayNamesInRss = config.getBoolean("library.rss.use-user-display-names", Boolean.TRUE);
  }

  /**
   * Precedence is guid, then id, then the decoded request path, then the fallback "path:".
   * Supplying both guid and id is rejected with ILLEGAL_ARGUMENT.
   */
  private String createURN(HttpServletRequest request) throws StorageException {
    String path = getDecodedPathInfo(request);
    String guid = request.getParameter("guid");
    String id = request.getParameter("id");
    if (!StringUtil.isEmpty(guid) && !StringUtil.isEmpty(id)) {
      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "Cannot specify both guid and id");
    }
    else if (!StringUtil.isEmpty(guid)) {
      // The prefix is stripped only when it opens the value, and trimming happens afterwards. For
      // example, "guid:X" is passed to Guid.isGuid as "X".
      String urn = guid.startsWith("guid:") ? guid.substring(5) : guid;
      urn = urn.trim();
      if (Guid.isGuid(urn)) {
        return urn;
      }

      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "Invalid GUID: " + urn);
    }
    else if (!StringUtil.isEmpty(id)) {
      String urn = id.startsWith("id:") ? id.substring(3) : id;
      urn = urn.trim();
      if (Guid.isGuid(urn)) {
        return urn;
      }

      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "Invalid GUID: " + urn);
    }
    else if (path != null) {
      return path;
    }
    else {
      return "path:";
    }
  }

  private void doGenerateRss(HttpServletRequest request, HttpServletResponse response, TortenexPrincipalImpl caller) throws IOException {
    String searchParameter = request.getParameter("search");

    String maxResultsParameter = request.getParameter("max-results");
    int maxResults = DEFAULT_MAXIMUM_NUMBER_OF_RSS_ELEMENTS;
    if (maxResultsParameter != null) {
      // A non-numeric value throws NumberFormatException outside the try below, so it yields a 500
      // rather than the HTML error page.
      maxResults = Integer.parseInt(maxResultsParameter);
    }

    String includeFoldersParameter = request.getParameter("include-folders");
    boolean includeFolders = false;
    if (includeFoldersParameter != null) {
      // Any value other than a case-insensitive "true" leaves folders out.
      includeFolders = Boolean.parseBoolean(includeFoldersParameter);
    }

    String path = "/";
    try {
      String requestPath = request.getPathInfo();
      if (requestPath != null) {
        // The leading slash of the path info is dropped and the rest is URL-decoded, so
        // "/My+Folder" becomes "/My Folder"; URLDecoder also turns a literal '+' into a space.
        path = path + URLDecoder.decode(requestPath.substring(1), "utf-8");

        // The offending path is the exception message, which ends up in the error page's fault
        // string.
        if (!Path.isPath(path)) {
          throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, path);
        }
      }

      LibraryManager libraryManager = getLibraryManager();
      StorageItemType folderType = libraryManager.loadType("tortenex.folder");
      StorageItemType analysisType = libraryManager.loadType("tortenex.dxp");

      SearchParameters searchParameters = new SearchParameters();
      // A path of length 1 ("/") adds no location filter, so the whole library is searched.
      if (path.length() > 1) {
        // The path must resolve to a folder visible to the caller; a null result is reported as
        // ITEM_DOES_NOT_EXIST.
        Guid location = libraryManager.pathToGuid(path, folderType, caller);
        if (location == null) {
          throw new StorageException(StorageException.Fault.ITEM_DOES_NOT_EXIST, path);
        }
        searchParameters.addLocation(location);
      }
      searchParameters.setMaximumNumberOfResults(maxResults);
      // Newest first, capped at maxResults, so the feed holds the most recently modified items.
      searchParameters.setOrderBy(PropertyName.MODIFIED);
      searchParameters.setSortMode(SortMode.DESC);

      // Analyses are always included; folders are included only when include-folders is true.
      Set<StorageItemType> types = new HashSet<>();
      types.add(analysisType);
      if (includeFolders) {
        types.add(folderType);
      }
      searchParameters.setTypes(types);

      if (searchParameter != null) {
        searchParameters.setExpression(searchParameter);
      }

      // PATH and PROPERTIES are requested because sendRssResults reads each item's path and its
      // keywords property.
      List<StorageItem> results = libraryManager.search(searchParameters, EnumSet.of(Fields.DEFAULT, Fields.PATH, Fields.PROPERTIES), caller);
      sendRssResults(request, response, results);
    }
    catch (StorageException e) {
      s_log.error("Failed to generate RSS for path " + path, e);

      // Send an HTML error page describing the failure.
      String errorPage = getResourceAsString(SERVLET_LOAD_ERROR);
      // The fault string comes from the first non-null of the localized message, the message, and
      // the cause's message; failing those, it is the fault code.
      String faultString = "";
      if (e.getLocalizedMessage() != null) {
        faultString = e.getLocalizedMessage();
      }
      else if (e.getMessage() != null) {
        faultString = e.getMessage();
      }
      else if ((e.getCause() != null) && (e.getCause().getMessage() != null)) {
        faultString = e.getCause().getMessage();
      }
      else {
        faultString = "Fault code: " + e.getFault().toString();
      }
      // The path and the fault string are HTML-encoded before they are inserted into the page.
      errorPage = replaceString(errorPage, "\\$message\\$", "Failed to generate RSS for path " + StringUtil.encodeHTML(path));
      errorPage = replaceString(errorPage, "\\$fault-string\\$", StringUtil.encodeHTML(faultString));
      sendHTMLString(errorPage, response);
    }
  }

  /**
   * Builds the whole feed as a JDOM document and serializes it into a byte array, so
   * Content-Length can be set before the body is written.
   */
  private void sendRssResults(HttpServletRequest request, HttpServletResponse response, List<StorageItem> items) throws IOException {
    response.setContentType("application/rss+xml; charset=utf-8");
    response.setDateHeader("Expires", 0);
    if (response.containsHeader("Pragma")) {
      response.setHeader("Pragma", "");
    }
    if (response.containsHeader("Cache-Control")) {
      response.setHeader("Cache-Control", "");
    }

    Element root = new Element("rss");
    // The namespaces are declared on the root so that atom:link and dc:creator reuse the atom and
    // dc prefixes.
    root.addNamespaceDeclaration(Namespace.getNamespace("atom", "http://www.w3.org/2005/Atom"));
    root.addNamespaceDeclaration(Namespace.getNamespace("dc", "http://purl.org/dc/elements/1.1/"));
    root.setAttribute("version", "2.0");
    Element channel = new Element("channel");
    channel.addContent(new Element("title").setText("TIBCO Tortenex Server Library Feed"));
    channel.addContent(new Element("description").setText("This feed displays recently modified items stored in the TIBCO Tortenex Library."));
    channel.addContent(new Element("link").setText(request.getRequestURL().toString()));
    channel.addContent(new Element("lastBuildDate").setText(RSS_DATE_FORMAT.format(Instant.now())));
    // In RSS, ttl is in minutes, so readers may cache the feed for an hour.
    channel.addContent(new Element("ttl").setText("60"));
    channel.addContent(new Element("docs").setText("http://www.rssboard.org/rss-specification"));
    Element atomLink = new Element("link", "atom", "http://www.w3.org/2005/Atom");
    // The self link repeats the current query string, so following it reproduces this same search.
    atomLink.setAttribute("href", request.getRequestURL().toString() + "?" + request.getQueryString());
    atomLink.setAttribute("rel", "self");
    atomLink.setAttribute("type", "application/rss+xml");
    channel.addContent(atomLink);

    UserDirectoryImpl userDirectory = getUserDirectory();

    for (StorageItem storageItem : items) {
      Element item = new Element("item");

      // Folders link back to the feed for that folder; other items link to a download by guid. For
      // example, "/Sales Data/Q1" is encoded as "%2FSales+Data%2FQ1", its slashes are restored,
      // and the link becomes "/tortenex/library/Sales+Data/Q1?rss".
      String path = "/tortenex/library";
      if (storageItem.getItemType().isFolder()) {
        String encodedPath = URLEncoder.encode(storageItem.getPath(), "utf-8");
        encodedPath = encodedPath.replaceAll("%2F", "/");
        path = path + encodedPath + "?rss";
      }
      else {
        path = path + "?guid=" + storageItem.getId();
      }

      // The scheme and raw authority of the request URL make the link absolute; if the URL cannot
      // be parsed, the error is logged and the link stays relative.
      try {
        URI uri = new URI(request.getRequestURL().toString());
        path = uri.getScheme() + "://" + uri.getRawAuthority() + path;
      }
      catch (URISyntaxException ex) {
        s_log.error("Failed to build absolute path to result item", ex);
      }

      item.addContent(new Element("link").setText(path));
      Element id = new Element("guid");
      id.setAttribute("isPermaLink", "false");
      id.setText(storageItem.getId().toString());
      item.addContent(id);
      item.addContent(new Element("title").setText(storageItem.getTitle()));
      item.addContent(new Element("description").setText(storageItem.getDescription()));
      item.addContent(new Element("pubDate").setText(RSS_DATE_FORMAT.format(storageItem.getModified().toInstant())));

      // dc:creator is added only when the user lookup succeeds; a DirectoryException is logged and
      // the item is still emitted without it.
      if (storageItem.getModifiedBy() != null) {
        try {
          TortenexPrincipalImpl principal = userDirectory.getPrincipal(storageItem.getModifiedBy());
          if (principal != null) {
            String modifiedBy = m_useDisplayNamesInRss ? principal.getDisplayName() : principal.getCompositeName();
            item.addContent(new Element("creator", "dc", "http://purl.org/dc/elements/1.1/").setText(modifiedBy));
          }
        }
        catch (DirectoryException e) {
          // Just log this.
          s_log.warn("Unable to retrieve the author of a library item", e);
        }
      }

      // Up to three kinds of category are added: the item type, the parent path (e.g. "/a/b/c"
      // gives "path/a/b"), and each keyword. Parent paths of length 1, such as "/", are skipped.
      item.addContent(new Element("category").setText("type/" + storageItem.getItemType().getPrefixedLabel()));
      String parentPath = Path.parentPath(storageItem.getPath());
      if (parentPath.length() > 1) {
        item.addContent(new Element("category").setText("path" + parentPath));
      }
      Set<String> keywords = storageItem.getProperties().getValues("keywords");
      // A null keyword set adds nothing; null or empty keywords inside it are skipped.
      if (keywords != null) {
        for (String keyword : keywords) {
          if ((keyword != null) && (keyword.length() > 0)) {
            item.addContent(new Element("category").setText("keyword/" + keyword));
          }
        }
      }

      channel.addContent(item);
    }

    root.addContent(channel);
    Document document = new Document();
    document.addContent(root);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    XMLUtil.createXMLOutputter().output(document, os);
    byte[] data = os.toByteArray();
    response.setContentLength(data.length);
    response.getOutputStream().write(data);
  }

  private void doOpenLibrary(HttpServletRequest req, HttpServletResponse resp, TortenexPrincipalImpl caller) throws IOException {
    String urn = null;
    try {
      // Resolve the requested item from the guid or id parameter, or else from the request path.
      urn = createURN(req);
      // An empty string or "/" names the library root and goes to redirectToBrowser without a
      // location.
      if (urn != null && !urn.equals("/") && !urn.equals("")) {
        LibraryManager libraryManager = getLibraryManager();

        Guid guid = null;
        // Path-shaped values are resolved to a GUID through the library manager; any other value
        // must parse as a GUID.
        if (Path.isPath(urn)) {
          StorageItemType folderType = libraryManager.loadType("tortenex.folder");
          guid = libraryManager.pathToGuid(urn, folderType, caller);
          if (guid == null) {
            throw new StorageException(StorageException.Fault.ITEM_DOES_NOT_EXIST, urn);
          }
        }
        else {
          guid = Guid.parseGuid(urn);
        }

        // Folders are sent to redirectToBrowser with their id as the path parameter; any other
        // item goes to openFile.
        StorageItem item = libraryManager.loadItem(guid, EnumSet.of(Fields.DEFAULT), caller);
        if (!item.getItemType().isFolder()) {
          openFile(item, resp, req, caller);
        }
        else {
          redirectToBrowser(resp, "?path=" + item.getId());
        }
      }
      else {
        redirectToBrowser(resp, null);
      }
    }
    catch (StorageException e) {
      // urn is still null here when createURN itself threw, so the message below leaves out the
      // item name.
      s_log.error("Failed to open path " + urn, e);

      // Send an HTML error page describing the failure.
      String errorPage = getResourceAsString(SERVLET_LOAD_ERROR);
      // Unlike the RSS handler, there is no fallback to the cause or the fault code, so the fault
      // string can stay empty.
      String faultString = "";
      if (e.getLocalizedMessage() != null) {
        faultString = e.getLocalizedMessage();
      }
      else if (e.getMessage() != null) {
        faultString = e.getMessage();
      }
      if (urn != null) {
        errorPage = replaceString(errorPage, "\\$message\\$", "Failed to load item " + StringUtil.encodeHTML(urn));
      }
      else {
        errorPage = replaceString(errorPage, "\\$message\\$", "Failed to load item");
      }
      errorPage = replaceString(errorPage, "\\$fault-string\\$", StringUtil.encodeHTML(faultString));
      // $details$ receives the same encoded fault string followed by a newline.
      errorPage = replaceString(errorPage, "\\$details\\$", StringUtil.encodeHTML(faultString) + "\n");
      sendHTMLString(errorPage, resp);
    }
  }

  /**
   * Decodes the request URI and drops its context and servlet path prefix. Path info is used only
   * when the URI is unavailable, and is then returned undecoded.
   */
  private String getDecodedPathInfo(HttpServletRequest request) throws StorageException {
    String uri = request.getRequestURI();
    if (uri == null) {
      if (s_log.isDebugEnabled()) {
        s_log.debug("Failed to get request URI. Using path info instead.");
      }
      return request.getPathInfo();
    }

    try {
      String decoded = URLDecoder.decode(uri, "UTF-8");
      // The servlet path is already decoded by the container, so only the context path is decoded
      // before the prefix test. For example, "/ctx/library/My%20Folder" with context "/ctx" and
      // servlet path "/library" yields "/My Folder".
      String prefix = URLDecoder.decode(request.getContextPath(), "UTF-8") + request.getServletPath();
      if (decoded.startsWith(prefix)) {
        decoded = decoded.substring(prefix.length());
      }
      return decoded;
    }
    catch (UnsupportedEncodingException ex) {
      s_log.error("Unable to decode URI", ex);
      throw new StorageException(StorageException.Fault.INTERNAL_ERROR, "Unsupported character encoding 'UTF-8'");
    }
  }

  /**
   * This getter and the three below look up a named bean from the web application context on every
   * call; a missing bean makes getBean throw at that call.
   */
  private BookmarkManager getBookmarkManager() {
    ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
    return (BookmarkManager)context.getBean("bookmarkManager");
  }

  private LibraryManager getLibraryManager() {
    ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
    return (LibraryManager)context.getBean("libraryManager");
  }

  private UserDirectoryImpl getUserDirectory() {
    ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
    return (UserDirectoryImpl)context.getBean("userDirectory");
  }

  private ConfigurationProperties getConfig() {
    ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
    return (ConfigurationProperties)context.getBean("configurationProperties");
  }

  /**
   * Reads the whole resource and decodes it as UTF-8; a missing resource throws IOException, and
   * both streams are closed in finally whatever happens.
   */
  private String getResourceAsString(final String urn) throws IOException {
    InputStream is = null;
    String ret = null;
    ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
    try {
      is = this.getClass().getResourceAsStream(urn);
      if (is == null) {
        throw new IOException("Failed to load resource: " + urn);
      }

      StreamPumper.pump(is, bout);

      ret = bout.toString("UTF-8");
    }
    finally {
      StreamUtil.close(is);
      StreamUtil.close(bout);
    }
    return ret;
  }

  /**
   * Analyses are loaded through the bookmark manager; all other items come from the library
   * manager's stored content.
   */
  private Attachment loadAttachment(StorageItem file, TortenexPrincipalImpl caller) throws StorageException {
    if (file.getItemType().isAnalysis()) {
      BookmarkManager bookmarkManager = getBookmarkManager();
      return bookmarkManager.loadAnalysis(file.getId(), caller);
    }
    else {
      LibraryManager libraryManager = getLibraryManager();
      return libraryManager.loadContent(file.getId(), caller);
    }
  }

  /**
   * The headers are set before getOutputStream is used, since writing commits the response. The
   * MIME type comes from the item type, not from the attachment.
   */
  private void sendFile(StorageItem file, HttpServletResponse response, HttpServletRequest req, TortenexPrincipalImpl caller) throws StorageException, IOException {
    StorageItemType type = file.getItemType();
    if (type.getMimeType() != null) {
      response.setContentType(type.getMimeType());
    }

    Attachment attachment = loadAttachment(file, caller);

    String contentEncoding = attachment.getContentEncoding();
    if (contentEncoding != null) {
      response.setHeader("Content-Encoding", contentEncoding);
    }

    if (response.containsHeader("Pragma")) {
      response.setHeader("Pragma", "");
    }
    if (response.containsHeader("Cache-Control")) {
      response.setHeader("Cache-Control", "");
    }

    response.setDateHeader("Expires", 0);
    // Content-Length is set as a string header, so lengths beyond the int range are kept.
    response.setHeader("Content-Length", Long.toString(attachment.getContentLength()));
    response.setHeader("Content-Disposition", createContentDispositionHeader(file, req));

    InputStream is = null;
    OutputStream os = null;
    try {
      is = attachment.getInputStream();
      os = response.getOutputStream();
      StreamPumper.pump(is, os);
    }
    finally {
      StreamUtil.close(is);
      StreamUtil.close(os);
    }
  }

  /**
   * Appends fileName as UTF-8 Base64 encoded words ("=?UTF-8?B?...?="), joined by CRLF and a
   * space. An empty name yields a single empty word, "=?UTF-8?B??=".
   */
  private static void encode(String fileName, StringBuilder output) {
    // Maximum length of the encoded text in one encoded word
    int maximumEncodedTextLength = 63;

    int startIndex = 0;
    int endIndex = 0;
    int encodedTextLength = 0;

    // Each pass opens a word, takes as many characters as fit, and closes the word; the loop ends
    // once endIndex reaches the end of the name.
    while (true) {
      // Open up marker
      output.append("=?UTF-8?B?");

      // Compute how many characters can be handled in this run
      while (((encodedTextLength + 2) / 3) * 4 < maximumEncodedTextLength && endIndex < fileName.length()) {
        // The arguments are evaluated left to right, so this takes the single character at the old
        // endIndex and advances it. Characters are added until the Base64 length reaches 63 or
        // more: for ASCII, 46 bytes give 64 Base64 characters.
        encodedTextLength += fileName.substring(endIndex++, endIndex).getBytes(StandardCharsets.UTF_8).length;
      }

      // Now we know what to encode
      byte[] encodedBytes = Base64.encode(fileName.substring(startIndex, endIndex).getBytes(StandardCharsets.UTF_8));

      // write out encoded bytes
      for (int i = 0; i < encodedBytes.length; i++) {
        output.append((char)encodedBytes[i]);
      }

      // Close marker
      output.append("?=");

      // Each further pass starts where the previous word ended, with its byte count reset to zero.
      if (endIndex == fileName.length()) {
        break;
      }
      else {
        output.append("\r\n ");
        startIndex = endIndex;
        encodedTextLength = 0;
      }
    }
  }

  /**
   * Builds an attachment header whose quoted filename is the title plus the type's file suffix.
   * User agents containing MSIE or TRIDENT get a percent-encoded name; all others get RFC 2047
   * encoded words. Both also get an RFC 5987 filename* value, e.g. "Q1 Report.pdf" becomes
   * "Q1%20Report.pdf", since '+' from URLEncoder is rewritten as "%20".
   */
  private static String createContentDispositionHeader(StorageItem item, HttpServletRequest req) throws UnsupportedEncodingException {
    String userAgentHeader = req.getHeader("User-Agent");
    String useragent = userAgentHeader == null ? "" : userAgentHeader.toUpperCase();
    StringBuilder contentDisposition = new StringBuilder("attachment; filename=");
    contentDisposition.append('"');
    String fileName = item.getTitle();
    if (item.getItemType().getFileSuffix() != null) {
      fileName = fileName + "." + item.getItemType().getFileSuffix();
    }
    if ((useragent.indexOf("MSIE") == -1) && (useragent.indexOf("TRIDENT") == -1)) {
      encode(fileName, contentDisposition);
    }
    else {
      contentDisposition.append(URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20"));
    }
    contentDisposition.append('"');
    contentDisposition.append(';');
    contentDisposition.append("filename*=utf-8''");
    contentDisposition.append(URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20"));
    return contentDisposition.toString();
  }

  private void openFile(StorageItem file, HttpServletResponse resp, HttpServletRequest req, TortenexPrincipalImpl caller) throws IOException, StorageException {
    // Presence of get-content skips the downloadable-type check and streams raw content without a
    // Content-Disposition header.
    boolean getContent = (req.getParameter("get-content") != null);
    List<StorageItemType> visibleTypes = getLibraryManager().listVisibleTypes(HTTP_DOWNLOADABLE_CATEGORY);

    if (getContent) {
      sendContent(file, resp, caller);
    }
    else {
      StorageItemType itemType = file.getItemType();
      if (!visibleTypes.contains(itemType)) {
        // This runtime exception reaches doGet and becomes a 500, not the HTML error page.
        throw new IllegalArgumentException("Cannot handle item type: " + itemType);
      }

      sendFile(file, resp, req, caller);
    }
  }

  private void redirectToBrowser(HttpServletResponse response, String location) {
    // Intentionally does nothing.
  }

  private void sendContent(StorageItem file, HttpServletResponse response, TortenexPrincipalImpl caller) throws IOException, StorageException {
    Attachment attachment = loadAttachment(file, caller);

    String contentType = attachment.getContentType();
    String contentEncoding = attachment.getContentEncoding();
    String charset = attachment.getCharacterEncoding();

    if (contentType == null) {
      if (charset == null) {
        contentType = "application/octet-stream";
      }
      else {
        contentType = "text/plain";
      }
    }
    if ((charset != null) && contentType.startsWith("text/")) {
      contentType = contentType + "; charset=" + charset;
    }
    response.setContentType(contentType);

    if (contentEncoding != null) {
      response.setHeader("Content-Encoding", contentEncoding);
    }
    if (response.containsHeader("Pragma")) {
      response.setHeader("Pragma", "");
    }
    if (response.containsHeader("Cache-Control")) {
      response.setHeader("Cache-Control", "");
    }
    response.setDateHeader("Expires", 0);
    response.setHeader("Content-Length", Long.toString(attachment.getContentLength()));

    InputStream is = null;
    OutputStream os = null;
    try {
      is = attachment.getInputStream();
      os = response.getOutputStream();
      StreamPumper.pump(is, os);
    }
    finally {
      StreamUtil.close(is);
      StreamUtil.close(os);
    }
  }

  /**
   * A failure of sendError is logged and never rethrown, so doGet always completes normally.
   */
  private void sendError(String msg, int statusCode, HttpServletResponse response) {
    try {
      response.sendError(statusCode, msg);
    }
    catch (Exception e) {
      s_log.error("Failed to send HTTP status code " + statusCode + " with message '" + msg + "'", e);
    }
  }

  /**
   * PrintWriter hides IOExceptions, so checkError after close is what detects a failed write; the
   * method returns false in that case or when getWriter throws.
   */
  private static boolean sendHTMLString(String html, HttpServletResponse response) {
    boolean ok = true;

    SecurityUtils.disableCaching(response);
    response.setContentType("text/html; charset=utf-8");
    try {
      PrintWriter output = response.getWriter();
      output.print(html);
      output.close();
      if (output.checkError()) {
        ok = false;
        s_log.error("Failed to send error message: " + html);
      }
    }
    catch (IOException ex) {
      ok = false;
      s_log.error("Failed to send error message: " + html, ex);
    }
    return ok;
  }
}
