/*
 * Maps operation names to handler classes read from an XML mappings file, and builds one
 * configured WorkerHandler for each request. The private constructor loads WorkerMappings.xml once
 * through readConfig, fills workerList with HiddenOperation entries, and passes that map to
 * HandlerRegistry and OperationDirectory. createHandler looks up the operation, instantiates its
 * class, and sets the security level, worker, request and response. It then applies the port
 * binding check and parameter validation. A failure along that path is turned into a GenericError
 * handler with authorization level 0 rather than thrown.
 */
package com.velronia.sradef.servlet.helper;

import xml.XmlConfigAdapter;

import config.ServerProperties;
import config.AppSettings;

import mapping.HiddenOperation;

import util.RegexHelper;

import registry.HandlerRegistry;
import registry.OperationDirectory;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.GenericError;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.FileUtils;
import util.CommandTokenizer;
import util.ActivityTracker;

public class WorkerFactory extends XmlConfigAdapter {
	private static final String LOG_STR = "WorkerFactory";
	private static final String CONFIG_FILE_NAME = "WorkerMappings.xml";

	private static WorkerFactory singleton = null;

	/**
	 * Keyed by operation name, so a later entry with the same name replaces the earlier one, both
	 * in readConfig and in addHiddenOperation.
	 */
	private HashMap<String, HiddenOperation> workerList = new HashMap<String, HiddenOperation>(100);

	public static final String INVALID_OPERATION = "Invalid Operation";

	private WorkerFactory() {
		readConfig();
	}
	
	public void addHiddenOperation(HiddenOperation hiddenHolder) {
		workerList.put(hiddenHolder.getOperation(), hiddenHolder);
	}

	public static WorkerFactory getInstance() {
		if (singleton == null) {
			singleton = new WorkerFactory();
		}
		return singleton;
	}
	
	/**
	 * Reads the system property on every call, so it can change at runtime; any value other than
	 * "true" (any case) gives false.
	 */
	public boolean blockInvalidOperations() {
		return System.getProperty("block.ip.for.too.many.invalid.operations", "false").equalsIgnoreCase("true") ? true : false;
	}

	/**
	 * Lookup order is the exact operation, then an entry named "NoOperationFound", then a
	 * GenericError. A found class is loaded with the holder's own class loader when it has one,
	 * otherwise with Class.forName. The port binding is checked before the parameters, and only a
	 * handler that passes validation gets its request wrapped in FilteredHttpRequest.
	 */
	public WorkerHandler createHandler(AdminWorker worker, String operation, HttpServletRequest request, HttpServletResponse response) {
		HiddenOperation holder = workerList.get(operation);
		if (holder == null) {
			holder = workerList.get("NoOperationFound");
		}

		// Neither the operation nor the fallback entry exists; when blocking is enabled, the
		// client's remote address is recorded with ActivityTracker as an invalid operation.
		if (holder == null) {

			WorkerHandler candidate = new GenericError(worker, INVALID_OPERATION, "An invalid operation was specified");
			candidate.setAuthorizationLevel(0);
			candidate.setWorker(worker);
			candidate.setRequest(request);
			candidate.setResponse(response);

			if (blockInvalidOperations()) {
				ActivityTracker.getInstance().recordActivity(request.getRemoteAddr(), ActivityTracker.ActivityType.atInvalidOperation, "Operation: " + operation);
			}
			return candidate;
		}
		
		WorkerHandler candidate = null;
		String errorMessage;
		try {
			if (holder.getClassLoader() == null) {
				candidate = (WorkerHandler) Class.forName(holder.getClassName()).newInstance();
			} else {
				Class<?> c = holder.getClassLoader().loadClass(holder.getClassName(), true);
				candidate = (WorkerHandler) c.newInstance();
			}

			candidate.setAuthorizationLevel(holder.getSecLevel());
			candidate.setWorker(worker);
			candidate.setRequest(request);
			candidate.setResponse(response);
			
			// The freshly built handler is thrown away when the request came in on a port the
			// operation is not bound to.
			if (!isOperatingBindedCorrectly(holder, request)) {
				candidate = new GenericError(worker, INVALID_OPERATION, "An invalid operation was specified");
				candidate.setAuthorizationLevel(0);
				candidate.setWorker(worker);
				candidate.setRequest(request);
				candidate.setResponse(response);
				return candidate;
			}

			// Validated operations get their parameters checked and receive a filtered request
			if (!holder.isSkipValidation()) {
				
				if (!candidate.validateRequestParameters(holder.isStrict())) {
					candidate = new GenericError(worker, "Bad request", "You sent a request that the server could not understand.");
					candidate.setAuthorizationLevel(0);
					candidate.setWorker(worker);
					candidate.setRequest(request);
					candidate.setResponse(response);
					return candidate;
				}
				
				// Replaces the raw request that was set on the handler before validation.
				candidate.setRequest(new FilteredHttpRequest(request));
				return candidate;
			} 
			
			// Validation is skipped; the original request is kept
			
			if (LoggingFW.isDebugEnabled(LOG_STR)) {
				LoggingFW.log(10000, LOG_STR, "Skipping validation for " + candidate.getClass().getName());
			}
			return candidate;

		} catch (ClassNotFoundException ex) {
			// Each catch only fills errorMessage, and the single GenericError built below serves
			// all of them.
			errorMessage = "Handler class not found. " + holder.getClassName();
		} catch (IllegalAccessException ex) {
			errorMessage = "Illegal access exception. " + ex.getMessage();
		} catch (InstantiationException ex) {
			errorMessage = "Instantiation exception. " + ex.getMessage();
		} catch (Exception ex) {
			errorMessage = "Generic error: " + ex.getMessage();
		} catch (Throwable t) {
			errorMessage = "Generic exception " + t.getClass().getName() + ". error: " + t.getMessage();
		}

		// Default page to display the error
		candidate = new GenericError(worker, "Internal application error", errorMessage);
		candidate.setAuthorizationLevel(0);
		candidate.setWorker(worker);
		candidate.setRequest(request);
		candidate.setResponse(response);
		return candidate;
	}
	
	/**
	 * Each ';'-separated rule in the operatingBinding server property holds a binding type, an '='
	 * and a comma-separated list of server property names that hold ports. For example, take rule
	 * "2=httpPort,httpsPort" with ports 80 and 443 and an operation of type 2. A request on 8080
	 * lowers the count from 2 to 0 and fails, while a request on 443 leaves it at 1 and passes.
	 */
	private boolean isOperatingBindedCorrectly(HiddenOperation holder, HttpServletRequest request) {
		String operationBinding = ServerProperties.getInstance().getValue("operatingBinding");
		// Binding is enforced only when the property is set and the operation's bindingType is
		// non-zero; 0 is the default readConfig uses for that attribute.
		if (operationBinding == null || operationBinding.isEmpty() || holder.getBindingType() == 0) {
			return true; // Return true if no binding at all by default
		}
		
		// Binding is set. Check if the current port is bound correctly with the operation
		try {
			CommandTokenizer rules = new CommandTokenizer(operationBinding, ";");
			for (int i = 0; i < rules.getTokenCount(); i++) {
				String oneRule = rules.getToken(i);
				int equalPos = oneRule.indexOf('=');
				if (equalPos == -1) {
					LoggingFW.log(40000, this, "Binding rule: " 
						+ oneRule
						+ " is incorrect. Will ignore it");
					continue;
				}
				
				// Binding type the rule applies to
				int bindingType = Integer.parseInt(RegexHelper.findMatch(oneRule,  "[\\d]*"));
				
				// Each listed property names a port; see whether the current port is among them
				String[] paramNames = oneRule.substring(equalPos + 1).split(",");
				
				// Drops only for a valid port that differs from the request's port. Names skipped
				// for a missing or non-positive port, or for another binding type, keep the count
				// above zero, so a rule of another type never rejects.
				int successCount = paramNames.length;
				for (String oneParam : paramNames) {
					int desiredPort = ServerProperties.getInstance().getInt(oneParam.trim(), -1);
					if (desiredPort <= 0) {
						continue;
					}
					
					if (bindingType != holder.getBindingType()) {
						continue;
					}

					if (request.getServerPort() != desiredPort) {
						successCount--;
					}
				}
				
				if (successCount == 0)
					return false;
			}
		} catch (Throwable t) {
			// A rule type that Integer.parseInt cannot read also lands here and lets the request
			// through.
			LoggingFW.log(40000, this, "Unable to check operation binding: " + t.getMessage());
			return true; // Return true in case of error
		}
		return true;
	}
	
	/**
	 * Returns -1 if the operation is not found. 
	 * Returns 0 if the operation is available and validation is not skipped 
	 * Returns 1 if the operation is available and validation is skipped
	 * 
	 * */
	public int isSkipValidation(String operation) {
		HiddenOperation holder = workerList.get(operation);
		if (holder == null) {
			return -1;
		}
		
		if (holder.isSkipValidation()) {
			return 1;
		}
		return 0;
	}

	public boolean isStrictValidation(String operation) {
		if (operation == null) {
			return false;
		}
		HiddenOperation holder = workerList.get(operation);
		if (holder == null) {
			return false;
		}
		
		return holder.isStrict();
	}

	/*
	 * Reads the requestMap elements of the mappings file.
	 */
	private boolean readConfig() {

		// When the file is missing or cannot be read, workerList stays empty and neither registry
		// is told about it.
		File theConfigFile = new File(AppSettings.getInstance().getConfigDirectory(), CONFIG_FILE_NAME);
		if (!theConfigFile.exists()) {
			return false; // Since the mappings file does not exist, there is no
							// need to proceed.
		}

		if (!readConfigFile(theConfigFile)) {
			return false;
		}
		
		try {
			// Only direct children of the root element named requestMap are read; other nodes and
			// nested elements are ignored.
			NodeList children = document.getDocumentElement().getChildNodes();

			for (int i = 0; i < children.getLength(); i++) {
				Node candidate = children.item(i);
				if (candidate.getNodeType() == Node.ELEMENT_NODE) {

					Element aRequest = (Element) candidate;
					if (candidate.getNodeName().equals("requestMap")) {
						HiddenOperation aHolder = new HiddenOperation();
						
						aHolder.setClassName(aRequest.getAttribute("class"));
						aHolder.setOperation(aRequest.getAttribute("operation"));
						aHolder.setSecLevel(aRequest.getAttribute("secLevel"));
						aHolder.setBindingType(FileUtils.parseInt(aRequest.getAttribute("bindingType"), 0));
						
						// Only the value "true", in any case, turns the flag on.
						aHolder.setSkipValidation(aRequest.getAttribute("skipValidation") != null 
								&& aRequest.getAttribute("skipValidation").equalsIgnoreCase("true") ? true : false);
						aHolder.setStrict(aRequest.getAttribute("strict") != null
								&& aRequest.getAttribute("strict").equalsIgnoreCase("true") ? true : false);

						workerList.put(aHolder.getOperation(), aHolder);
					}
				}
			}
		} catch (Exception e) {
			// A failure part-way keeps the entries parsed so far in workerList but skips
			// registration.
			LoggingFW.log(40000, "WorkerFactory", e.getMessage());
			return false;
		}
		
		HandlerRegistry.getInstance().registerOperations(workerList);
		OperationDirectory.getInstance().registerOperations(workerList);
		return true;
	}
}
