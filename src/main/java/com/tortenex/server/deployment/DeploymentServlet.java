/*
 * Serves deployment files over HTTP GET to authenticated users. A request for
 * /deployment-areas.xml works out which areas the caller may use, stores that list in the HTTP
 * session and returns it as XML. Any other path is split into an area name and a file path,
 * checked against the session list (or a fresh lookup when the session has none), and streamed
 * from that area's directory through the DeploymentManager. The deployment and role managers are
 * fetched from the Spring web application context on every call.
 */
package com.tortenex.server.deployment;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.ConnectedClient;
import com.tortenex.server.security.HttpUtils;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.FileUtils;
import com.tortenex.server.util.Version;
import com.tortenex.server.util.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Service servlet that sends out deployment packages over HTTP protocol
 */
public class DeploymentServlet extends HttpServlet {

	/**
	 * Only the deployment-areas.xml branch writes this attribute, so the list used for access
	 * checks stays as it was until the client asks for that XML again.
	 */
	private final static String DEPLOYMENT_AREAS_SESSION_ATTRIBUTE = "deployment-areas";

	private static final String CLASS = DeploymentServlet.class.getName();
	private static final Logger s_log = LogManager.getLogger(CLASS);

	public void init() throws ServletException {
		s_log.debug("Initializing " + CLASS);
	}

	public void destroy() {
		s_log.debug("Destroying " + CLASS);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {

			UserPrincipalImpl principal = (UserPrincipalImpl) request.getUserPrincipal();
			if (principal == null) {
				// Should not ever happen, servlet should be protected
				throw new IllegalStateException("Unauthorized user, servlet should be protected");
			}

			String path = request.getPathInfo();

			if ("/deployment-areas.xml".equalsIgnoreCase(path)) {

				// The same list is cached in the session and reused by later file requests as
				// their access list.
				ArrayList<String> deploymentAreas = getDeploymentAreasForUser(principal);

				request.getSession().setAttribute(DEPLOYMENT_AREAS_SESSION_ATTRIBUTE, deploymentAreas);

				String deploymentAreasXml = createXmlOfDeploymentAreas(deploymentAreas);

				sendDeploymentAreasXml(deploymentAreasXml, response);

			} else {
				// With path "/prod/lib/a.jar" the area is "prod", and substring(5) leaves
				// "/lib/a.jar". A null path or one with no second slash throws here and ends as a
				// 500 through the RuntimeException catch.
				String area = getRequestedDeploymentArea(path);
				String filePath = path.substring(area.length() + 1);

				@SuppressWarnings("unchecked")
				ArrayList<String> deploymentAreas = (ArrayList<String>) request.getSession().getAttribute(DEPLOYMENT_AREAS_SESSION_ATTRIBUTE);

				// A file request that arrives before any areas XML request in this session repeats
				// the database lookup on every call, because nothing is stored here.
				if (deploymentAreas == null) {
					deploymentAreas = getDeploymentAreasForUser(principal);
					if (s_log.isDebugEnabled()) {
						s_log.debug("No deployment areas found in session. Areas fetched from database: " + deploymentAreas.toString());
					}
				}

				DeploymentManager deploymentManager = getDeploymentManager();

				// When this is true, the requested name is replaced: the user's only area if there
				// is exactly one, otherwise the default area.
				if (backwardsCompatibilityHandlingNeeded(area, deploymentAreas)) {
					// Backwards compatibility handling if no production2 or test2 area exists

					// If user only has exactly one area specified, use that
					if (deploymentAreas.size() == 1) {
						area = deploymentAreas.get(0);
						s_log.debug("Only one area '" + area + "' specified for the user '" + principal.getCompositeName()
								+ "' with a pre-5.5-client. Using that.");
					} else {
						// Otherwise use the default area
						area = deploymentManager.getDefaultDeploymentAreaName();
						s_log.debug("Multiple areas specified for the user '" + principal.getCompositeName()
								+ "' with a pre-5.5-client. Using default area '" + area + "'.");
					}
				} else {
					// Make sure requested area exists and is accessible to us
					if (!CollectionUtil.containsIgnoreCase(deploymentAreas, area)) {
						// An area that does not exist and one the user cannot reach give the same
						// 404 response.
						s_log.warn("The area '" + area + "' does not exist or cannot be accessed by user '" + principal.getCompositeName() + "'");
						sendError("File Not Found", HttpServletResponse.SC_NOT_FOUND, response);
						return;
					}
				}

				File areaDirectory = deploymentManager.getAreaDirectory(area);
				File file = FileUtils.getSandboxedFile(areaDirectory, filePath);

				if (s_log.isDebugEnabled()) {
					s_log.debug("Client asked for filepath '" + filePath + "' that got mapped to file '" + file.getAbsolutePath() + "' on the server.");
				}

				sendContent(file, area, deploymentManager, request, response);
			}
		} catch (FileNotFoundException | NoSuchFileException e) {
			s_log.debug("Unexpected error occurred, sending error response", e);
			sendError("File Not Found", HttpServletResponse.SC_NOT_FOUND, response);
		} catch (DeploymentException | IOException | RuntimeException | InterruptedException e) {
			s_log.error("Unexpected error occurred, sending error response", e);
			sendError("Internal Server Error", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
		}
	}

	/**
	 * Returns true only when the area is absent from the user's list (ignoring case), the client
	 * version is unknown or below 5.5.0, and the name is exactly "production2" or "test2"
	 * (case-sensitive). Example: a 5.4 client asking for "test2" with list [prod] gets true, and
	 * doGet serves "prod".
	 */
	protected static boolean backwardsCompatibilityHandlingNeeded(String area, ArrayList<String> deploymentAreas) {

		if (CollectionUtil.containsIgnoreCase(deploymentAreas, area)) {
			return false;
		}

		// Only clients older than 5.5 (or of unknown version) need compatibility handling
		ConnectedClient client = RequestContext.getCurrent().getConnectedClient();
		Version clientVersion = client.getTechnicalVersion();

		// A client that reports no technical version is handled as an old client.
		boolean pre55Client = clientVersion == null || clientVersion.compareTo(ConnectedClient.VERSION_5_5_0) < 0;

		if (!pre55Client) {
			s_log.debug("No compatibility handling needed");
			return false;
		}

		if (!"production2".equals(area) && !"test2".equals(area)) {
			s_log.debug("Unexpected area ('" + area + "') requested from client claiming to be older than 5.5");
			return false;
		}

		s_log.debug("A non-existing or non-accessible area ('" + area + "') was requested by an older client.");
		return true;
	}

	private static String getRequestedDeploymentArea(String path) {
		// The area ends at the first slash after the optional leading slash. indexOf returns -1
		// when there is none, and substring then throws.
		int startIndex = path.startsWith("/") ? 1 : 0;
		int endIndex = path.indexOf("/", startIndex);
		String requestedArea = path.substring(startIndex, endIndex);
		s_log.debug("The requested deployment area is '" + requestedArea + "'.");
		return requestedArea;
	}

	/**
	 * Deployment administrators and system accounts get every listed area. Everyone else gets the
	 * group-based lookup with showOnlyAreasWithPackages false, so empty areas are included. In the
	 * Oracle manager that lookup returns the default area when no group grants any.
	 */
	protected ArrayList<String> getDeploymentAreasForUser(UserPrincipalImpl principal) throws DeploymentException {

		RoleManager roleManager = getRoleManager();
		if (roleManager.isDeploymentAdministrator(principal) || roleManager.isSystemAccount(principal)) {
			// Deployment administrators and system accounts get all areas
			Collection<DeploymentArea> depAreas = getDeploymentManager().listDeploymentAreas();
			Collection<String> areas = depAreas.stream().map(a->a.getName()).collect(Collectors.toList());
			return new ArrayList<String>(areas);
		}

		return getDeploymentManager().getDeploymentAreasForUser(principal, false);
	}

	private static void sendDeploymentAreasXml(String deploymentAreasXml, HttpServletResponse response) throws IOException {
		if (response.containsHeader("Pragma")) {
			response.setHeader("Pragma", "");
		}
		if (response.containsHeader("Cache-Control")) {
			response.setHeader("Cache-Control", "");
		}
		response.setDateHeader("Expires", 0);
		response.setContentType("text/xml; charset=utf-8");
		response.setHeader("Content-Disposition", "attachment; filename=deployment-areas.xml");
		// Content-Length counts UTF-8 bytes, not characters; an area name containing "ä" adds two
		// bytes for that letter.
		byte[] deploymentAreasBytes = deploymentAreasXml.getBytes("UTF-8");
		response.setHeader("Content-Length", Long.toString(deploymentAreasBytes.length));
		response.getOutputStream().write(deploymentAreasBytes);
	}

	private static String createXmlOfDeploymentAreas(List<String> deploymentAreas) {
		// Produces a deployment-areas root with one area child per name. An empty list yields only
		// the root element.
		Document document = new Document(new Element("deployment-areas"));
		for (String area : deploymentAreas) {
			document.getRootElement().addContent(new Element("area").setText(area));
		}
		String xmlDeploymentAreas = XMLUtil.toString(document);
		if (s_log.isTraceEnabled()) {
			s_log.trace("XML for deployment areas: " + xmlDeploymentAreas);
		}
		return xmlDeploymentAreas;
	}

	protected DeploymentManager getDeploymentManager() {
		ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		return (DeploymentManager) context.getBean("deploymentManager");
	}

	protected RoleManager getRoleManager() {
		ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		return (RoleManager) context.getBean("roleManager");
	}

	private static void sendContent(File file, String areaName, DeploymentManager deploymentManager, HttpServletRequest request,
			HttpServletResponse response) throws InterruptedException, IOException, DeploymentException {
		
		// The MIME type comes from the requested file's name, before any .gz substitution. The
		// gzip variant of "app.js" therefore keeps the JavaScript type, and Content-Encoding tells
		// the client to decompress.
		String contentType = request.getServletContext().getMimeType(file.getName());
		if (contentType == null) {
			contentType = "application/octet-stream";
		}

		// For example, "text/plain" becomes "text/plain; charset=utf-8"; binary types are left
		// unchanged.
		if (contentType.startsWith("text/")) {
			contentType += "; charset=utf-8";
		}
		
		response.setContentType(contentType);

		if (response.containsHeader("Pragma")) {
			response.setHeader("Pragma", "");
		}
		if (response.containsHeader("Cache-Control")) {
			response.setHeader("Cache-Control", "");
		}
		response.setDateHeader("Expires", 0);

		// Every download carries the same fixed attachment filename, whatever file is served.
		response.setHeader("Content-Disposition", "attachment; filename=dummy.txt");

		// Serve a pre-compressed variant when the client accepts gzip
		File f = file;
		if (HttpUtils.isGzipSupported(request)) {
			// The variant is a sibling file with ".gz" appended, so lib/a.jar looks for
			// lib/a.jar.gz. The original file is used when that variant is absent or gzip is not
			// accepted.
			File fileGz = new File(file.getAbsolutePath() + ".gz");
			if (fileGz.exists()) {
				s_log.debug("User agent supports gzip and a gzip variant exists, returning " + fileGz.getName());
				f = fileGz;
				response.setHeader("Content-Encoding", "gzip");
			}
		}
		// The manager writes the body of the chosen file and sets Content-Length itself; the area
		// name is passed through with the file.
		deploymentManager.writeFileContentToOutputStreamAndSetContentLength(f, areaName, request, response);
	}

	/**
	 * Failures while sending the error are only logged at debug. An example is a response already
	 * committed by a partial write, where sendError throws IllegalStateException, so doGet never
	 * rethrows from its error path.
	 */
	private static void sendError(String msg, int statusCode, HttpServletResponse response) {
		try {
			response.sendError(statusCode, msg);
		} catch (Exception e) {
			s_log.debug("Failed to send HTTP status code " + statusCode + " with message '" + msg + "'", e);
		}
	}
}
