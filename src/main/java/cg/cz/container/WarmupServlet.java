/*
 * Lets an HTTP client trigger warmup work over GET or POST and get back a JSON body. init must run
 * first: it stores the web application's filesystem root in the shared warPathResolver field, and
 * each request then wraps that field in a new CgmserverPathResolver. Both handlers log request and
 * client-certificate details, then call WarmupServer.processRequest with the servlet path, a
 * memory buffer, that resolver and, for POST only, the request body. The returned number becomes
 * the HTTP status, and the buffered bytes become the response body.
 */
package cg.cz.container;

import cg.cz.Auth2.CgmserverPathResolver;
import cg.cz.ICgmserverPathResolver;
import cg.cz.support.WarPathResolver;
import cg.cz.warmup.WarmupServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Warmup Server in Servlet 
 *
 */
public class WarmupServlet extends HttpServlet {

	private static final Logger logger = LoggerFactory.getLogger(WarmupServlet.class);

	/**
	 * One instance is shared by every request thread. It is written once in init and then only
	 * wrapped by each request's CgmserverPathResolver.
	 */
	private final WarPathResolver warPathResolver = new WarPathResolver();

	public WarmupServlet() {
	}

	/**
	 * Handles GET in the same way as doPost, except that null is passed where doPost passes the
	 * request input stream.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("+doGet");
		logger.info(String.format("getServletPath:%s", request.getServletPath()));
		logger.info(String.format("getRequestURI:%s", request.getRequestURI()));
		logger.info(String.format("getContextPath:%s", request.getContextPath()));
		logger.info(String.format("getPathInfo:%s", request.getPathInfo()));
		logger.info(String.format("getRequestURL:%s", request.getRequestURL()));

		// The servlet container puts the client's certificate chain under this attribute when TLS
		// client authentication took place. Element 0 is the client's own certificate.
		X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
    	// The attribute is absent on plain HTTP or without a client certificate, so null, an empty
    	// array and a null first entry are all skipped.
    	if ( (null != certs) && (certs.length > 0) && (null != certs[0]) )
    	{
			X509Certificate cert = certs[0];
			logger.info("*** Client Certificate ***");
			logger.info(String.format("SubjectDN:%s", cert.getSubjectDN()));
			logger.info(String.format("IssuerDN:%s", cert.getIssuerDN()));
			logger.info(String.format("SerialNumber:%s", cert.getSerialNumber()));
			logger.info(String.format("NotAfter:%s", cert.getNotAfter()));
			logger.info(String.format("NotBefore:%s", cert.getNotBefore()));
    	}

		String soapAction = request.getHeader("SOAPAction");
		logger.info(String.format("soapAction:%s", soapAction));

		// The output is buffered so its exact size is known before anything is sent. For example,
		// 42 written bytes give a Content-Length of 42.
		ByteArrayOutputStream outputDataStream = new ByteArrayOutputStream();

		ICgmserverPathResolver cgmserverPathResolver = new CgmserverPathResolver(warPathResolver);
		// The int returned is used directly as the HTTP status code.
		int status = WarmupServer.processRequest(request.getServletPath(), outputDataStream, cgmserverPathResolver, null);
		
		// response
		response.setStatus(status);
		response.setContentType("application/json; charset=utf-8");
		// The length and headers have to be set before the body is written, because once the
		// output stream is committed, header changes are ignored.
		response.setContentLength(outputDataStream.size());
		response.getOutputStream().write(outputDataStream.toByteArray());
		logger.info("-doGet");
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// getRealPath("") maps the application root to a directory on disk. Under the Servlet
			// API it may be null when the application is not unpacked.
			String warPath = config.getServletContext().getRealPath("");
			logger.debug(String.format("REALPATH|%s", warPath));
			warPathResolver.setWarPath(warPath);
		} catch (Exception e) {
			// A ServletException from init keeps the container from putting this servlet into
			// service.
			throw new ServletException("Selhalo získání servercore", e);
		}
	}

	/**
	 * The request body is streamed to processRequest. IOException from reading it or writing the
	 * response is wrapped, because this override declares only ServletException.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		logger.info("+doPost");
		logger.info(String.format("getServletPath:%s", request.getServletPath()));
		logger.info(String.format("getRequestURI:%s", request.getRequestURI()));
		logger.info(String.format("getContextPath:%s", request.getContextPath()));
		logger.info(String.format("getPathInfo:%s", request.getPathInfo()));
		logger.info(String.format("getRequestURL:%s", request.getRequestURL()));

		X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
    	if ( (null != certs) && (certs.length > 0) && (null != certs[0]) )
    	{
			X509Certificate cert = certs[0];
			logger.info("*** Client Certificate ***");
			logger.info(String.format("SubjectDN:%s", cert.getSubjectDN()));
			logger.info(String.format("IssuerDN:%s", cert.getIssuerDN()));
			logger.info(String.format("SerialNumber:%s", cert.getSerialNumber()));
			logger.info(String.format("NotAfter:%s", cert.getNotAfter()));
			logger.info(String.format("NotBefore:%s", cert.getNotBefore()));
    	}

		String soapAction = request.getHeader("SOAPAction");
		logger.info(String.format("soapAction:%s", soapAction));

		ByteArrayOutputStream outputDataStream = new ByteArrayOutputStream();

		ICgmserverPathResolver cgmserverPathResolver = new CgmserverPathResolver(warPathResolver);
		try {
			int status = WarmupServer.processRequest(request.getServletPath(), outputDataStream, cgmserverPathResolver,
					request.getInputStream());
			// response
			response.setStatus(status);
			response.setContentType("application/json; charset=utf-8");
			response.setContentLength(outputDataStream.size());
			response.getOutputStream().write(outputDataStream.toByteArray());
		} catch (IOException e) {
			throw new ServletException(e);
		}
		logger.info("-doPost");
	}
}
