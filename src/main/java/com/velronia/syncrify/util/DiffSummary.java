package com.velronia.syncrify.util;

/**
 * Counts of a file-diff report by state ("left" is the client, "right" the server), and
 * its error messages as HTML list items.
 */
public class DiffSummary {
	/**
	 * "Left" is the client, so getNewOnClient and getNewerOnClient return leftOnly and leftNewer.
	 */
	private long leftOnly;
	private long notFoundOnClient;
	private long leftNewer;
	private long rightNewer;
	private long sizeMismatched;
	private long matched;
	/**
	 * Holds only the list items; getErrorMessages returns them without an enclosing list element.
	 */
	private StringBuilder errors = new StringBuilder();

	public void countLeftOnly() {
		leftOnly++;
	}

	public void countNotFoundOnClient() {
		notFoundOnClient++;
	}

	public void countLeftNewer() {
		leftNewer++;
	}

	public void countRightNewer() {
		rightNewer++;
	}

	public void countSizeMismatched() {
		sizeMismatched++;
	}

	public void countMatched() {
		matched++;
	}

	public void addError(String message) {
		errors.append("<li>").append(message).append("</li>");
	}

	public long getNewOnClient() {
		return leftOnly;
	}

	public long getNotFoundOnClient() {
		return notFoundOnClient;
	}

	public long getNewerOnClient() {
		return leftNewer;
	}

	public long getNewerOnServer() {
		return rightNewer;
	}

	public long getMatchedFiles() {
		return matched;
	}

	/**
	 * The total includes size mismatches, which have no getter of their own; e.g. 2 new, 1
	 * mismatched and 5 matched give 8.
	 */
	public long getGrandTotal() {
		return leftOnly + notFoundOnClient + leftNewer + rightNewer + sizeMismatched + matched;
	}

	public String getErrorMessages() {
		return errors.toString();
	}
}
