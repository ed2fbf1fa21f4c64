package csrf;

import org.apache.catalina.filters.CsrfPreventionFilter;

/**
 * The CSRF prevention filter put on the controller path: Tomcat's CsrfPreventionFilter, configured
 * through its init parameters (entryPoints).
 */
public class CsrfFilterImpl extends CsrfPreventionFilter {
}
