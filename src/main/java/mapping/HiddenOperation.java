package mapping;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * One operation of WorkerMappings.xml (a requestMap element): the operation name, the handler
 * class, the security level (a bit mask, 0 = public) and the validation and port-binding rules.
 */
public class HiddenOperation {

	/** A class loader whose loadClass(String, boolean) may be called from outside. */
	public static class HandlerClassLoader extends ClassLoader {
		public HandlerClassLoader(ClassLoader parent) {
			super(parent);
		}

		/**
		 * Widens the protected loadClass to public; loading still asks the parent first.
		 */
		@Override
		public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			return super.loadClass(name, resolve);
		}
	}

	private String operation;
	private String className;
	private int secLevel;
	private int bindingType;
	private boolean skipValidation;
	private boolean strict;

	public String getOperation() { return operation; }
	public void setOperation(String operation) { this.operation = operation; }

	public String getClassName() { return className; }
	public void setClassName(String className) { this.className = className; }

	public int getSecLevel() { return secLevel; }
	public void setSecLevel(int secLevel) { this.secLevel = secLevel; }
	/**
	 * Set the operation first, since the log message names it. The value is trimmed, so " 3 "
	 * gives 3, and null gives 0.
	 */
	public void setSecLevel(String secLevel) {
		try {
			this.secLevel = Integer.parseInt(secLevel.trim());
		} catch (Exception e) {
			// A missing level is public; one that is not a number closes the operation to every user
			this.secLevel = secLevel == null || secLevel.trim().isEmpty() ? 0 : Integer.MIN_VALUE;
			if (this.secLevel != 0) {
				LoggingFW.log(40000, this, "Security level " + secLevel + " of operation " + operation + " is not a number. The operation is closed.");
			}
		}
	}

	public int getBindingType() { return bindingType; }
	public void setBindingType(int bindingType) { this.bindingType = bindingType; }

	public boolean isSkipValidation() { return skipValidation; }
	public void setSkipValidation(boolean skipValidation) { this.skipValidation = skipValidation; }

	public boolean isStrict() { return strict; }
	public void setStrict(boolean strict) { this.strict = strict; }

	/** Always null: the handlers are on the class path. */
	public HandlerClassLoader getClassLoader() { return null; }
}
