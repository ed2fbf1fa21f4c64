package util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Splits a text at any of the given delimiter characters into an indexed list of tokens.
 */
public class CommandTokenizer {

	private final List<String> tokens = new ArrayList<>();

	public CommandTokenizer(String text, String delimiters) {
		if (text != null) {
			// Runs of delimiters count as one and no empty tokens are made, e.g. "a,,b" with ","
			// gives "a" and "b". Null text gives no tokens.
			StringTokenizer st = new StringTokenizer(text, delimiters);
			while (st.hasMoreTokens()) {
				tokens.add(st.nextToken());
			}
		}
	}

	public int getTokenCount() {
		return tokens.size();
	}

	/** The token at the index, or null when there is none. */
	public String getToken(int index) {
		return index >= 0 && index < tokens.size() ? tokens.get(index) : null;
	}

	public String[] getTokens(boolean trim) {
		String[] answer = new String[tokens.size()];
		for (int i = 0; i < answer.length; i++) {
			answer[i] = tokens.get(i).trim();
		}
		return answer;
	}
}
